/*
 * Shows live gas readings and a chart from whichever sensor connection is running. onResume picks
 * the communication manager, registering the NitroxBuddy one when it is running and otherwise the
 * CooTwo one, and attaches connectionListener. updateConnectionState then replays the manager's
 * current state into that listener. On Connected with a current calibration, the listener starts a
 * SampleTask that matches the manager type. That task's deviceListener redraws the chart and
 * labels for each sample, and shows a toast when a result is not stable. graphDrawer sizes the
 * chart once the image view has been laid out, and onPause cancels the task and detaches the
 * listener.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.CooTwoPromoActivity;
import com.galrelin.nitroxbuddy.chart.ChartRenderer;
import com.galrelin.nitroxbuddy.device.OxygenTask;
import com.galrelin.nitroxbuddy.device.SampleTask;
import com.galrelin.nitroxbuddy.device.SensorTask;
import com.galrelin.nitroxbuddy.device.values.DiveSettings;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.SensorResult;

import java.util.ArrayList;
import java.util.List;

public class MonitorFragment extends Fragment {
	
	private TextView gasMixLabel;
	private TextView sensorValueLabel;
	private TextView coMixLabel;
	private TextView coPctLabel;
	private View coTwoOnlyButton;
	private ImageView graphImage;
	private View rootView;
	
	/**
	 * Created by graphDrawer once the image view has a size, and reused by onSample to draw each
	 * window of readings.
	 */
	private ChartRenderer graphRenderer;
	/**
	 * The sampling task for the current connection. It is replaced on each Connected that has a
	 * current calibration, and cancelled on Disconnected and in onPause.
	 */
	private SampleTask deviceTask;
	/**
	 * Time span in the same units as GasReading.time. It is set on Connected and read in onSample
	 * to choose which stored readings are drawn.
	 */
	private float chartWindow;
	
	/**
	 * Set in onResume, and never cleared. If neither manager is running on a later resume, the
	 * previous reference is kept.
	 */
	private BaseCommunicationManager communicationManager;
	
	/**
	 * Pushes a made-up state change into connectionListener so the labels and the task match the
	 * manager now, without waiting for a real event. A null manager counts as disconnected.
	 */
	private void updateConnectionState() {
		if(communicationManager != null && communicationManager.isConnected()) {
			connectionListener.onStateChanged(ConnectionState.Connected);
		} else {
			connectionListener.onStateChanged(ConnectionState.Disconnected);
		}
	}
	
	private SampleTask.SampleListener deviceListener = new SampleTask.SampleListener() {

		// Acts only on results that are not stable. It resets the labels to the not-applicable
		// text and shows a centred long toast for the status. A stable result changes nothing
		// here. The getActivity checks skip colours and the toast when the fragment has no
		// activity.
		@Override
		public void onResult(SensorResult result) {
			
			if (!result.isStable()) {
				gasMixLabel.setText(R.string.not_applicable);
				coMixLabel.setText(R.string.not_applicable);
				sensorValueLabel.setText(R.string.not_applicable);
				gasMixLabel.setTextSize(35);
				
				if (getActivity() != null) {
					gasMixLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
					coMixLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tertiary_text_dark));
				}

				int toastId;

				// Each known failure status maps to its own message, and any other status falls to
				// the internal-error message. For example, TimeLimitExceeded gives
				// toast_error_analysis_time.
				switch (result.status) {
				case Canceled:
					toastId = R.string.toast_error_analysis_cancel;
					break;
				case InterruptedError:
					toastId = R.string.toast_error_analysis_interupt;
					break;
				case InvalidSettingsError:
					toastId = R.string.toast_error_analysis_settings;
					break;
				case TimeLimitExceeded:
					toastId = R.string.toast_error_analysis_time;
					break;
				case CootwoInvalidTransientError:
					toastId = R.string.toast_error_analysis_cootwo_temporary;
					break;
				case CootwoInvalidFixableError:
					toastId = R.string.toast_error_analysis_cootwo_fixable;
					break;
				case CootwoInvalidCriticalError:
					toastId = R.string.toast_error_analysis_cootwo_critical;
					break;
				case CootwoInvalidManufacturerError:
					toastId = R.string.toast_error_analysis_cootwo_mfr;
					break;

				default:
					toastId = R.string.toast_error_analysis_internal;
					break;
				}
				
				if (getActivity() != null) {
					Toast toast = Toast.makeText(getActivity(), toastId, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				
			}
		}

		// Returns early when the fragment is detached. Otherwise it first redraws the chart from
		// the task's stored readings, then updates the label for the sample's gas type.
		@Override
		public void onSample(GasReading reading) {
			
			if (!isAdded()) return;
			
			// GRAPH
			
			GasReading[] oldResults = deviceTask.getResults();
			List<GasReading> graphData = new ArrayList<GasReading>();
			
			// Walks from the newest stored reading backwards and keeps those whose time is
			// above reading.time - chartWindow. It stops at the first older one, so the stored
			// readings must be in ascending time order, and graphData ends up newest-first.
			// Example: time 20 and chartWindow 8 give 12, so readings above 12 are drawn.
			if (oldResults != null && oldResults.length > 0) {
				float relativeTime = reading.time - chartWindow;
				
				for (int i=oldResults.length-1; i>=0; i--) {
					if (oldResults[i].time > relativeTime) {
						graphData.add(oldResults[i]);
					} else {
						break;
					}
				}
				
				if (isAdded()) {
					Bitmap graph = graphRenderer.render(graphData, getActivity());

					graphImage.setImageBitmap(graph);
				}
			}

			// Red text on gasMixLabel marks the acquiring state set on Connected. The first oxygen
			// sample restores size 35 and green on both oxygen labels, and later samples skip this
			// step.
			if (reading.type == GasReading.GasType.Oxygen) {
				if (gasMixLabel.getTextColors().getDefaultColor() == Color.RED) {
					gasMixLabel.setTextSize(35);
					gasMixLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
					sensorValueLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
				}
				// mix is a fraction, shown as a percent (0.32 gives 32). value is divided by
				// 1000 before formatting.
				gasMixLabel.setText(String.format(getString(R.string.lbl_format_airmix), reading.mix * 100.0f));
				sensorValueLabel.setText(String.format(getString(R.string.lbl_format_mV_2), reading.value / 1000f));
			} else if (reading.type == GasReading.GasType.CarbonMonoxide) {
				// For carbon monoxide, mix is shown as it is, with no scaling. The resolution
				// preference picks the high- or low-resolution format.
				if (AppPreferences.isCooTwoPpmResolution(getActivity())) {
					coMixLabel.setText(String.format(getString(R.string.lbl_format_airmix_ppm_highres), reading.mix));
				} else {
					coMixLabel.setText(String.format(getString(R.string.lbl_format_airmix_ppm_lowres), reading.mix));
				}
				
				int color = ContextCompat.getColor(getActivity(), android.R.color.white);
				
				// Sets the warning colour. For example, 1.5 stays white, 3.1 turns orange, and 4.0
				// or more turns red.
				if (reading.mix >= 4.0f) {
					color = ContextCompat.getColor(getActivity(), android.R.color.holo_red_light);
				} else if (reading.mix >= 2.0f) {
					color = ContextCompat.getColor(getActivity(), android.R.color.holo_orange_light);
				}
				
				// Both CO labels change together, and only when the colour differs from the one
				// already shown.
				if (coMixLabel.getTextColors().getDefaultColor() != color) {
					coMixLabel.setTextColor(color);
					coPctLabel.setTextColor(color);
				}
			}
		}
		
	};
	
	/**
	 * Re-posts itself on the handler every millisecond until the image view has a width above
	 * zero. It then builds a renderer sized to the view, with a time span of the preference max
	 * measurement time plus warmup. It draws an empty chart by passing null data.
	 */
	private Runnable graphDrawer = new Runnable() {
		@Override
		public void run() {
			if (graphImage != null && graphImage.getWidth() > 0) {
				graphRenderer = new ChartRenderer();
				graphRenderer.configure(graphImage.getWidth(), graphImage.getHeight(), AppPreferences.getMeasurementMaxTime(getActivity()) + AppPreferences.getMeasurementWarmup(getActivity()));
				Bitmap graph = graphRenderer.render(null, getActivity());
				graphImage.setImageBitmap(graph);
			} else {
				handler.postDelayed(this, 1);
			}
		}
		
	};
	
	private ConnectionListener connectionListener = new ConnectionListener() {
		
		// Signal strength is not shown on this screen.
		@Override
		public void onSignalChanged(int rssi) {}
		
		@Override
		public void onStateChanged(ConnectionState state) {
			if (state == ConnectionState.Connected) {
				// A task still running from an earlier Connected is cancelled first, so only one
				// samples at a time. The task type follows the manager type. Without a current
				// calibration no task is created.
				if (deviceTask != null) {
					deviceTask.requestCancel();
				}
				// Stays false for a manager of any other type or with an old calibration, which
				// leads to the calibration-required toast and no new task.
				boolean calibrationIsCurrent = false;
				if (communicationManager instanceof NitroxBuddyCommunicationManager) {
					if (((NitroxBuddyCommunicationManager)communicationManager).isWithinHours(AppPreferences.getCalibrationValidityPeriod(getActivity()))) {
						calibrationIsCurrent = true;
						deviceTask = new OxygenTask();
					}
				} else if (communicationManager instanceof CooTwoCommunicationManager) {
					if (((CooTwoCommunicationManager)communicationManager).isCalibrationCurrent(AppPreferences.getCalibrationValidityPeriod(getActivity()))) {
						calibrationIsCurrent = true;
						deviceTask = new SensorTask();
					}
				}
				
				if (calibrationIsCurrent) {
					DiveSettings settings = new DiveSettings(getActivity());
					// chartWindow is taken before maxMeasurementTime is zeroed. With
					// maxMeasurementTime 5 and warmupTime 2 it is 8, and it sets the chart window in
					// onSample.
					chartWindow = settings.maxMeasurementTime + settings.warmupTime + 1;
					settings.maxMeasurementTime = 0;
					settings.autoEstimateMode = false;
					deviceTask.setListener(deviceListener);
					deviceTask.execute(settings);
					// The red text at size 20 is the marker that onSample checks to restore the
					// normal look.
					gasMixLabel.setText(R.string.acquiring);
					gasMixLabel.setTextSize(20);
					gasMixLabel.setTextColor(Color.RED);
					if (CooTwoCommunicationManager.isRunning()) coMixLabel.setVisibility(View.VISIBLE);
					coPctLabel.setVisibility(View.VISIBLE);
					// Op mode 1 replaces the oxygen label with the no-O2 text in grey. Op mode 2
					// hides both CO labels. Other values keep both.
					if (AppPreferences.getCooTwoOpMode(getActivity()) == 1) {
						gasMixLabel.setText(R.string.lbl_no_o2_short);
						gasMixLabel.setTextSize(20);
						gasMixLabel.setTextColor(Color.GRAY);
						sensorValueLabel.setTextColor(Color.GRAY);
					} else if (AppPreferences.getCooTwoOpMode(getActivity()) == 2) {
						coMixLabel.setVisibility(View.INVISIBLE);
						coPctLabel.setVisibility(View.INVISIBLE);
					}
				} else {
					Toast toast = Toast.makeText(getActivity(), R.string.toast_error_calibration_required, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					gasMixLabel.setText(R.string.not_applicable);
					gasMixLabel.setTextSize(35);
					gasMixLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
				}
				// Runs whether or not calibration is current, so the op-mode layout also applies
				// when no task was started.
				if (AppPreferences.getCooTwoOpMode(getActivity()) == 1) {
					sensorValueLabel.setText(R.string.lbl_no_o2_short);
				} else if (AppPreferences.getCooTwoOpMode(getActivity()) == 2) {
					coMixLabel.setVisibility(View.INVISIBLE);
					coPctLabel.setVisibility(View.INVISIBLE);
				} else {
					sensorValueLabel.setText(R.string.not_applicable);
				}
			} else if (state == ConnectionState.Disconnected) {
				gasMixLabel.setText(R.string.not_applicable);
				gasMixLabel.setTextSize(35);
				gasMixLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_green_light));
				sensorValueLabel.setText(R.string.not_applicable);
				if (deviceTask != null) {
					deviceTask.requestCancel();
				}
			}
		}
	};
	
	/**
	 * Opens the CooTwo promo screen. onCreateView attaches it to the button only when no CooTwo
	 * manager is running.
	 */
	private View.OnClickListener promoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent promoIntent = new Intent(getActivity(), CooTwoPromoActivity.class);
			startActivity(promoIntent);
		}
	};
	
	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructs the
	 * fragment. graphDrawer runs on it.
	 */
	private Handler handler;
	
	public MonitorFragment() {
		handler = new Handler();
	}
	
	/**
	 * graphDrawer is posted here rather than run at once, because the image view has no size until
	 * layout. updateConnectionState runs before onResume registers the listener. On first creation
	 * the manager is null, so the labels start in the disconnected state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_monitor, container, false);
		
		gasMixLabel = (TextView) rootView.findViewById(R.id.label_gas_mix);
		sensorValueLabel = (TextView) rootView.findViewById(R.id.label_sensor_value);
		coMixLabel = (TextView) rootView.findViewById(R.id.label_co_mix);
		coPctLabel = (TextView) rootView.findViewById(R.id.label_copct);
		coTwoOnlyButton = rootView.findViewById(R.id.button_co_mix_c2_only);

		graphImage = (ImageView) rootView.findViewById(R.id.img_main_graph);
		handler.post(graphDrawer);
		
		updateConnectionState();
		
		coPctLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tertiary_text_dark));
		
		if(CooTwoCommunicationManager.isRunning()) {
			//Show the CO percentage
			coMixLabel.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.tertiary_text_dark));
			coMixLabel.setText(R.string.not_applicable);
		} else {
			//Show the CO button linking to the CooTwo promo screen
			coMixLabel.setVisibility(View.GONE);
			coTwoOnlyButton.setVisibility(View.VISIBLE);
			coTwoOnlyButton.setOnClickListener(promoClickListener);
		}
		
		return rootView;
	}
	
	/**
	 * Clears keep-screen-on and cancels any running task. It unregisters the listener but keeps
	 * the manager reference for the next resume.
	 */
	@Override
	public void onPause() {
		ActivityHelper.clearKeepScreenOn(getActivity());
		
		super.onPause();
		
		if (deviceTask != null) {
			deviceTask.requestCancel();
		}
		
		if (communicationManager != null) {
			communicationManager.unregisterConnectionListener(connectionListener);
		}
	}
	
	/**
	 * Picks NitroxBuddy first when both managers are running. It registers the listener before
	 * replaying the current state, and keeps the screen on until onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (NitroxBuddyCommunicationManager.isRunning()) {
			communicationManager = NitroxBuddyCommunicationManager.getInstance();
		} else if (CooTwoCommunicationManager.isRunning()) {
			communicationManager = CooTwoCommunicationManager.getInstance();
		}
		
		if (communicationManager != null) {
			communicationManager.registerConnectionListener(connectionListener);
		}
		
		ActivityHelper.keepScreenOn(getActivity());
		
		updateConnectionState();
	}
}
