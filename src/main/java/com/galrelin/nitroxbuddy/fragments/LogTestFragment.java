/*
 * Provides a manual test panel for the CooTwo log protocol. It can ask the device for its log
 * count, which fills a spinner with log ids, or switch to diagnostic mode with a spinner of powers
 * of two. The header and data buttons then send requests for the selected value. Replies arrive
 * through the DownloadListener callbacks and are appended as text lines to one list. The mode
 * field (0 none, 1 log ids, 2 diagnostic) decides which requests the buttons send. Listener
 * registration follows onResume and onPause, so replies are only shown while the fragment is
 * resumed.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.bluebuddy.codec.Triple;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.nitroxbuddy.R;

import java.util.ArrayList;

public class LogTestFragment extends Fragment implements CooTwoCommunicationManager.DownloadListener {

	private View rootView;
	
	private Button getCountButton;
	private Button diagButton;
	private Button getHeaderButton;
	private Button getDataButton;

	private Spinner logIdSpinner;
	
	private ListView dataList;
	private ArrayAdapter<String> outputAdapter;

	private int selectedValue;
	int mode;
	
	private View.OnClickListener getCountClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The reply arrives later in onLogCountReceived, which fills the spinner and sets mode
			// 1.
			CooTwoCommunicationManager.getInstance().requestLogCount();
		}
	};

	private View.OnClickListener diagClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The ten values are 2 to the power 0 through 9, that is 1, 2, 4 and so on up to 512.
			Integer values [] = new Integer[10];
			for (int i = 0; i < 10; ++i)
				values[i] = (int)Math.pow(2, i);
			
			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_dropdown_item, values);
			logIdSpinner.setAdapter(adapter);
			logIdSpinner.setEnabled(true);
			mode = 2;
		}
	};
	
	private AdapterView.OnItemSelectedListener logIdSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			getDataButton.setEnabled(true);
			// Header requests only make sense for log ids, so the button stays off in diagnostic
			// mode.
			getHeaderButton.setEnabled(mode == 1);
			dataList.setEnabled(true);
			
			// Both modes fill the spinner with Integers, so the cast holds; earlier output is
			// cleared for each new selection.
			selectedValue = (Integer)logIdSpinner.getAdapter().getItem(position);
			outputAdapter.clear();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			getDataButton.setEnabled(false);
			getHeaderButton.setEnabled(false);
			dataList.setEnabled(false);
		}
	};
	
	private View.OnClickListener getHeaderClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The button stays disabled until the spinner selection changes, which prevents
			// repeated requests.
			getHeaderButton.setEnabled(false);
			CooTwoCommunicationManager.getInstance().requestLogHeader(selectedValue);
		}
	};

	private View.OnClickListener getDataClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getDataButton.setEnabled(false);
			// In mode 1 the value is a log id to download; in mode 2 it is the second argument of
			// the diagnostic request, with 0 as the first.
			if (mode == 1)
				CooTwoCommunicationManager.getInstance().startLogDownload(selectedValue);
			else if (mode == 2)
				CooTwoCommunicationManager.getInstance().startDiagnosticData(0, selectedValue);
		}
	};
	
	@Override
	public void onLogHeaderReceived(DiveData hdr) {
		outputAdapter.add(String.format("#%d - %d Samples - %d Seconds - Start Time: %s", hdr.logNumber, hdr.sampleCount, hdr.duration, 
				hdr.dateTime.format("yyyy-MM-dd HH:mm:ss")));
	}

	@Override
	public void onLogCountReceived(Triple info) {
		// Fills ids upward from info.second and stops after info.first values or once info.third
		// is passed; for example, 3, 5 and 9 give 5, 6 and 7.
		Integer values[] = new Integer[info.first];
		int logId = info.second;
		for (int i = 0; i < info.first && logId <= info.third; ++i, ++logId) {
			values[i] = logId;
		}

		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_dropdown_item, values);
		logIdSpinner.setAdapter(adapter);
		logIdSpinner.setEnabled(true);
		mode = 1;
	}

	
	@Override
	public void onLogSampleReceived(Sample s) {
		outputAdapter.add(String.format("%.0fs - %.1f%% (%.2fmV) - %.1f ppm (%.0f) - %.1f\ufffdC - %.1f mbars", 
				s.time, s.oxygen, s.millivolts, s.carbonMonoxide, s.coAdc, s.temperature, s.ambientPressure));
	}

	@Override
	public void onLogDataReceived(byte[] d, int i) {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("%d: ", i));
		
		// Each byte prints as two lowercase hex digits, with negative bytes shown unsigned; for
		// example, bytes 26 and -1 at offset 16 give "16: 1aff".
		for (byte c : d)
			builder.append(String.format("%02x", c));
		
		outputAdapter.add(builder.toString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_log_download_test, container, false);

        // The mode is reset with each new view, so the buttons stay inert until the count or
        // diagnostic button fills the spinner.
        mode = 0;
		getCountButton = (Button)rootView.findViewById(R.id.btn_getCount);
		getHeaderButton = (Button)rootView.findViewById(R.id.btn_getHeader);
		getDataButton = (Button)rootView.findViewById(R.id.btn_getData);
		diagButton = (Button)rootView.findViewById(R.id.btn_diag);
		logIdSpinner = (Spinner)rootView.findViewById(R.id.spnr_logId);
		dataList = (ListView)rootView.findViewById(R.id.lst_data);

		getCountButton.setOnClickListener(getCountClickListener);
		diagButton.setOnClickListener(diagClickListener);
		getDataButton.setOnClickListener(getDataClickListener);
		getHeaderButton.setOnClickListener(getHeaderClickListener);
		logIdSpinner.setOnItemSelectedListener(logIdSelectedListener);
		
		getDataButton.setEnabled(false);
		getHeaderButton.setEnabled(false);
		logIdSpinner.setEnabled(false);
		dataList.setEnabled(false);
		outputAdapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		dataList.setAdapter(outputAdapter);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		CooTwoCommunicationManager.getInstance().unregisterDownloadListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		CooTwoCommunicationManager.getInstance().registerDownloadListener(this);
	}
}
