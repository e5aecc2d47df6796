/*
 * Shows live readings from the connected NitroxBuddy device and, while the record toggle is on,
 * collects them in an in-memory text buffer. When the toggle is turned off, the buffer is written
 * to a temporary file and offered through a share chooser. onResume registers dataListener and
 * starts sample monitoring, and onPause stops monitoring and unregisters, so samples arrive only
 * while the screen is visible. recordWriter doubles as the recording flag: it is non-null only
 * between toggling on and a finished export. If no connected manager exists, onCreate posts a back
 * press that leaves the screen.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.codec.LogRecord;
import com.galrelin.common.util.PermissionChecker;
import com.galrelin.nitroxbuddy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

public class DataRecorderFragment extends Fragment {
	private TextView statusValueView;
	private TextView svalValueView;
	private TextView rvalValueView;
	private TextView rangeValueView;
	private TextView adcRawValueView;
	private TextView adcMinValueView;
	private TextView adcMaxValueView;
	private TextView mInvValueView;
	private ToggleButton recordButton;
	/**
	 * Non-null only while recording. It is created when the toggle turns on and set to null after
	 * an export attempt.
	 */
	private StringWriter recordWriter;
	/**
	 * First column of each recorded line, reset to 0 each time recording starts.
	 */
	private int sampleCount;
	
	private NitroxBuddyCommunicationManager nitroxBuddyManager;
	
	private View rootView;
	
	/**
	 * Called for each sample and refreshes all eight labels. mInv is a floating value and is
	 * printed with %f; the other fields are printed as integers.
	 */
	private NitroxBuddyCommunicationManager.SampleListener dataListener = new NitroxBuddyCommunicationManager.SampleListener() {
		@Override
		public void onSample(LogRecord record) {
			statusValueView.setText(String.format("%d", record.statusValue));
			svalValueView.setText(String.format("%d", record.sensorValue));
			rvalValueView.setText(String.format("%d", record.millivolts));
			rangeValueView.setText(String.format("%d", record.range));
			adcRawValueView.setText(String.format("%d", record.adcRaw));
			adcMinValueView.setText(String.format("%d", record.adcMin));
			adcMaxValueView.setText(String.format("%d", record.adcMax));
			mInvValueView.setText(String.format("%f", record.mInv));			
			
			// Appends one line per sample only while a recording buffer exists. For example, the
			// third sample with status 0 and sensor value 512 becomes "2, 0, 512" followed by
			// CRLF.
			if (recordWriter != null) {
				String sampleStr = String.format("%d, %d, %d", sampleCount++, record.statusValue, record.sensorValue);
				recordWriter.append(sampleStr);
				recordWriter.append("\r\n");
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener recordToggleListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				recordWriter = new StringWriter();
				sampleCount = 0;
			}
			else {
				// Export runs only when ensurePermission returns true. Otherwise the buffer is
				// left in place and nothing is written.
				boolean permissionsAllowed = PermissionChecker.ensurePermission(getActivity(), R.string.dialog_rationale_disk_access_export,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

				if (permissionsAllowed) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
	
					try {
						// createTempFile picks a unique name in the external cache directory, so
						// repeated exports do not overwrite one another.
						File tmpFile = File.createTempFile("dr_log_", ".txt", getActivity().getExternalCacheDir());
						FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
						OutputStreamWriter fileWriter = new OutputStreamWriter(fileOutputStream);
						// The finally block closes the writer even when the write throws, and the
						// IOException still reaches the toast below.
						try {
							fileWriter.write(recordWriter.toString());
						} finally {
							fileWriter.close();
						}
	
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Nitroxbuddy Data Recorder");
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tmpFile));
						startActivity(Intent.createChooser(sendIntent, "Send Recorded Data..."));
					} catch (IOException e) {
						Toast oToast = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
						oToast.setGravity(Gravity.CENTER, 0, 0);
						oToast.show();
					}
	
					// Clearing the buffer after either outcome stops dataListener from appending
					// further lines.
					recordWriter = null;
				}
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		nitroxBuddyManager = NitroxBuddyCommunicationManager.getInstance();
		if (nitroxBuddyManager == null || !nitroxBuddyManager.isConnected()) {
			Toast.makeText(getActivity(), R.string.toast_error_not_connected, Toast.LENGTH_LONG).show();
			(new Handler()).post(new Runnable() {
				@Override
				public void run() {
					getActivity().onBackPressed();
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_data_recorder, container, false);
		
		statusValueView = (TextView) rootView.findViewById(R.id.label_status_value);
		svalValueView = (TextView) rootView.findViewById(R.id.label_sval_value);
		rvalValueView = (TextView) rootView.findViewById(R.id.label_rval_value);
		rangeValueView = (TextView) rootView.findViewById(R.id.label_range_value);
		adcRawValueView = (TextView) rootView.findViewById(R.id.label_adc_raw_value);
		adcMinValueView = (TextView) rootView.findViewById(R.id.label_adc_min_value);
		adcMaxValueView = (TextView) rootView.findViewById(R.id.label_adc_max_value);
		mInvValueView = (TextView) rootView.findViewById(R.id.label_m_inv_value);
		
		recordButton = (ToggleButton) rootView.findViewById(R.id.button_record);
		// The listener is attached only after every label has been looked up, because samples and
		// toggles both use those views.
		recordButton.setOnCheckedChangeListener(recordToggleListener);
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Without a manager onCreate has already posted the way back, and nothing was started.
		if (nitroxBuddyManager == null) {
			return;
		}
		// stopSampleMonitor is sent only to a connected device, but the listener is removed in
		// every case to match the registration in onResume.
		if (nitroxBuddyManager.isConnected()) {
			nitroxBuddyManager.stopSampleMonitor();
		}
		nitroxBuddyManager.unregisterSampleListener(dataListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The singleton is fetched again on each resume, so a manager created after onCreate is
		// picked up.
		nitroxBuddyManager = NitroxBuddyCommunicationManager.getInstance();
		if (nitroxBuddyManager == null) {
			return;
		}
		nitroxBuddyManager.registerSampleListener(dataListener);

		if(nitroxBuddyManager.isConnected()) {
			nitroxBuddyManager.startSampleMonitor();
		}
		
	}
}
