/*
 * Runs an oxygen sensor calibration screen: the user picks single-point or two-point calibration
 * and the reference gases through a chain of dialogs, then starts a sampling task on whichever
 * sensor connection is running. The dialog listeners fill the shared fields calibrationType,
 * gasOneFraction and gasTwoFraction, and updateUi turns them into labels and the start button's
 * state. While the task runs, calibrationCallback redraws the chart on each sample. On a stable
 * result it stores the point, sends the curve points to the device and writes a calibration log
 * entry. onResume must pick the communication manager and register the connection listener before
 * start can be enabled; onPause cancels any running task and unregisters the listener.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.ui.dialogs.ValuePickerDialog;
import com.galrelin.common.ui.dialogs.ValuePickerDialog.ValuePickerListener;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.nitroxbuddy.chart.ChartRenderer;
import com.galrelin.nitroxbuddy.device.CalibrationTask;
import com.galrelin.nitroxbuddy.device.NitroxBuddyCalibrationTask;
import com.galrelin.nitroxbuddy.device.SampleTask;
import com.galrelin.nitroxbuddy.device.SampleTask.SampleListener;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.OxygenSensorModel;
import com.galrelin.nitroxbuddy.device.values.SensorResult;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog.MeasureType;
import com.galrelin.nitroxbuddy.ui.SensorWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fields below declare each anonymous listener before the fields it reads, which is legal
 * because the listener bodies only run after construction. Progress is reset by updateUi, so any
 * new gas selection or a reconnect discards points already recorded.
 */
public class CalibrationFragment extends Fragment
{
	/**
	 * Builds the reference gas array from the current selection, wraps it in an OxygenSensorModel
	 * and starts the device-specific task. It then swaps the setup controls for the recording
	 * controls until onResult restores them.
	 */
	private View.OnClickListener startListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// An expired-sensor dialog stops the start here. showSensorWarning is passed along with it.
			if (SensorWarnings.showExpiredSensorDialog(getActivity(), showSensorWarning))
				return;

			// A non-null task means a calibration is already running, so a second tap does
			// nothing.
			if (calibrationTask != null)
				return;

			// With calibrationType still -1 no branch matches, so refGases stays null and the
			// model is built without reference gases.
			float[] refGases = null;

			if (calibrationType == 1)
				refGases = new float[] { gasOneFraction };
			else if (calibrationType == 2)
				refGases = new float[] { gasOneFraction, gasTwoFraction };


			OxygenSensorModel settings = null;

			// For the second point of a two-point run, the last recorded CalibrationResult is
			// handed to the model together with both reference gases.
			if (recordedSamples.size() == 0)
				settings = new OxygenSensorModel(getActivity(), refGases);
			else
				settings = new OxygenSensorModel(getActivity(), refGases, recordedSamples.get(recordedSamples.size() - 1));

			if (!settings.isValid())
			{
				android.widget.Toast.makeText(getActivity(), R.string.toast_error_calibration_reference_value_unset, android.widget.Toast.LENGTH_LONG).show();
				return;
			}

			// The NitroxBuddy connection is checked before the CooTwo one, so it wins if both
			// report running.
			if (NitroxBuddyCommunicationManager.isRunning())
				calibrationTask = new NitroxBuddyCalibrationTask();
			else if (CooTwoCommunicationManager.isRunning())
				calibrationTask = new CalibrationTask();

			// The listener must be set before execute so that no sample or result callback is
			// lost.
			calibrationTask.setListener(calibrationCallback);
			calibrationTask.execute(settings);

			buttonStart.setVisibility(View.GONE);
			buttonSettings.setVisibility(View.GONE);
			layoutRefGas.setVisibility(View.GONE);
			labelGasOne.setVisibility(View.GONE);
			labelGasTwo.setVisibility(View.GONE);

			buttonStop.setVisibility(View.VISIBLE);
			layoutRecording.setVisibility(View.VISIBLE);

			// Paired with ActivityHelper.endBusy in onResult, which only runs while the fragment
			// is attached.
			ActivityHelper.beginBusy(getActivity());
		}
	};

	/**
	 * Only asks the task to stop; the task stays assigned until onResult delivers its final result
	 * and clears it.
	 */
	private View.OnClickListener stopListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			calibrationTask.requestCancel();
		}
	};

	/**
	 * First step of the selection chain: the chosen item goes to calibrationTypeListener, and
	 * backing out resets the selection through cancelListener.
	 */
	private View.OnClickListener calibrationTypeButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setItems(R.array.dlg_items_calibration_type, calibrationTypeListener);
			builder.setTitle(R.string.title_calibrate_o2);
			builder.setOnCancelListener(cancelListener);

			builder.show();
		}
	};

	/**
	 * Resets the whole selection to unset. updateUi then shows the not-applicable label, disables
	 * start and clears every recorded sample and series. Also reused for unknown gas items,
	 * duplicate two-point gases and failed results.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			calibrationType = -1;
			gasOneFraction = -1;
			gasTwoFraction = -1;

			updateUi();
		}
	};

	/**
	 * Item 0 chooses single point (type 1) and item 1 chooses two point (type 2); any other index
	 * leaves calibrationType as it was. Both fractions are reset so that onGasValueSelected's -1
	 * test starts a fresh two-point pick.
	 */
	private DialogInterface.OnClickListener calibrationTypeListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setItems(R.array.dlg_items_calibration_gas, gasSelectionListener);

			if (which == 0)
			{
				builder.setTitle(R.string.lbl_calibration_single_point);
				calibrationType = 1;
			}
			else if (which == 1)
			{
				builder.setTitle(R.string.lbl_calibration_two_point_gas1);
				calibrationType = 2;
			}

			gasOneFraction = -1;
			gasTwoFraction = -1;

			builder.show();
		}
	};

	/**
	 * Item 0 is air at 0.209, item 1 is pure oxygen at 1.0, and item 2 opens a picker limited to
	 * 20.9 to 99.9 percent. Any other index resets the selection.
	 */
	private DialogInterface.OnClickListener gasSelectionListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			case 0:
				onGasValueSelected(.209f);
				break;
			case 1:
				onGasValueSelected(1.0f);
				break;
			case 2:
				ValuePickerDialog picker = new ValuePickerDialog(getActivity(), airMixPickerListener, 20.9f, 99.9f, 1);
				// Dismissing the picker resets the selection just like backing out of the dialogs.
				picker.setOnCancelListener(cancelListener);
				picker.show();
				break;
			default:
				cancelListener.onCancel(dialog);
				break;
			}
		}
	};

	private ValuePickerListener airMixPickerListener = new ValuePickerListener()
	{
		@Override
		public void onValuePicked(View v, float value)
		{
			// The picker reports a percentage, so 32.0 is stored as the fraction 0.32.
			onGasValueSelected(value / 100);
		}
	};

	/**
	 * In single-point mode the value becomes gas one at once. In two-point mode the first pick is
	 * stored and the gas dialog reopens for the second gas. A second pick within 0.001 of the
	 * first is rejected: 0.209 then 0.209 shows the duplicate toast and resets everything.
	 */
	private void onGasValueSelected(float gasValue)
	{
		if (calibrationType == 1)//single point
		{
			gasOneFraction = gasValue;
			updateUi();
		}
		else//two point
		{
			if (gasOneFraction == -1)
			{
				gasOneFraction = gasValue;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(R.array.dlg_items_calibration_gas, gasSelectionListener);
				builder.setTitle(R.string.lbl_calibration_two_point_gas2);
				builder.show();
			}
			else if (Math.abs(gasOneFraction - gasValue) > 0.001f)
			{
				gasTwoFraction = gasValue;
				updateUi();
			}
			else
			{
				android.widget.Toast.makeText(getActivity(), R.string.toast_error_calibration_tp_duplicate, android.widget.Toast.LENGTH_LONG).show();
				cancelListener.onCancel(null);
			}
		}
	}

	/**
	 * Receives task progress: onSample for each reading while running, and onResult once with the
	 * final outcome.
	 */
	private SampleListener calibrationCallback = new SampleListener()
	{
		@Override
		public void onSample(GasReading sample)
		{
			// The raw value is divided by 1000 before formatting, so 45000 is shown as 45.0.
			labelSensorValue.setText(String.format(getString(R.string.lbl_format_mV_2), sample.value / 1000.0f));

			//blinky
			if (imgRecording.getVisibility() == View.VISIBLE)
				imgRecording.setVisibility(View.INVISIBLE);
			else
				imgRecording.setVisibility(View.VISIBLE);

			// The chart is redrawn from the task's full reading list on every sample, not just the
			// newest reading. The highlight flag is true only while the second point of a
			// two-point run is recording.
			ArrayList<GasReading> readings = new ArrayList<GasReading>(Arrays.asList(calibrationTask.getResults()));
			Bitmap graph = graphRenderer.renderHighlighted(readings, getActivity(), calibrationType == 2 && recordedSamples.size() > 0);
			imgMainGraph.setImageBitmap(graph);
		}

		@Override
		public void onResult(final SensorResult r)
		{
			buttonStop.setVisibility(View.GONE);
			layoutRecording.setVisibility(View.GONE);

			if (isAdded())
				ActivityHelper.endBusy(getActivity());

			// Only a stable result is treated as a CalibrationResult; every other status goes to
			// the error branch below.
			if (r.isStable())
			{
				final CalibrationResult result = (CalibrationResult)r;

				recordedSamples.add(result);

				// The raw readings are kept in recordedSeries, one list per stable point, so the
				// final two-point chart and log can hold both runs. The filtered readings are only
				// used in the single-point log.
				ArrayList<GasReading> series = new ArrayList<GasReading>(Arrays.asList(calibrationTask.getResults()));
				ArrayList<GasReading> filteredSeries = new ArrayList<GasReading>(Arrays.asList(calibrationTask.getFilteredResults()));
				recordedSeries.add(series);

				int totalTime = 0;

				// One stored sample means either a finished single-point calibration or the first
				// half of a two-point one.
				if (recordedSamples.size() == 1)
				{
					if (calibrationType == 1)//single point
					{
						layoutRefGasFinal.setVisibility(View.VISIBLE);
						layoutCalibrationTime.setVisibility(View.VISIBLE);

						labelComplete.setVisibility(View.VISIBLE);
						labelRefGasFinalSensor.setText(String.format(getString(R.string.lbl_format_mV_2), r.value / 1000.0f));

						// The result's index is shown as the calibration time in seconds and also
						// marks the chart position.
						totalTime = r.index;

						labelCalibrationTimeValue.setText(String.format(getString(R.string.lbl_format_seconds), totalTime));

						graphRenderer.setMarkerPosition(r.index);

						Bitmap graph = graphRenderer.renderWithAmbient(series, result, getActivity());
						imgMainGraph.setImageBitmap(graph);

						// Curve points go to whichever manager type is connected. For CooTwo, the
						// validity period preference is multiplied by 3600, so 24 is sent as
						// 86400.
						if (communicationManager instanceof NitroxBuddyCommunicationManager)
							((NitroxBuddyCommunicationManager)communicationManager).setCalibrationInfo(Arrays.asList(result.curvePoints));
						else if (communicationManager instanceof CooTwoCommunicationManager)
							((CooTwoCommunicationManager)communicationManager).setCalibrationInfo(Arrays.asList(result.curvePoints), AppPreferences.getCalibrationValidityPeriod(getActivity()) * 3600);


						// The first value slot is overwritten with the reference gas fraction
						// before the log is built from this result.
						r.values[0] = gasOneFraction;

						//log this too
						NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(r, getActivity());
						log.setMeasureType(MeasureType.Calibration);

						// Falls back to the current time when the result carries no timestamp.
						if (r.time != null)
							log.setDate(r.time);
						else
							log.setDate(new Clock());

						log.setTitle(getActivity().getString(R.string.lbl_placeholder_logname));
						log.setSensorId(communicationManager.getAddress());
						log.setSensorType(communicationManager.getDeviceType());
						log.getProfile().setSingleData(series, filteredSeries, Arrays.asList(result.curvePoints));

						// insertLog returns the new id, which is stored on the log before
						// updateLog is called with it.
						log.setId(LogManager.getInstance().insertLog(log, getActivity()));

						LogManager.getInstance().updateLog(getActivity(), log);

						LogManager.getInstance().setContext(getActivity());
					}
					else
					{
						// First point of a two-point run: start and the gas layout reappear so the
						// second gas can be measured, and the labels switch to gas two. The
						// settings button stays hidden, so the type cannot change midway.
						String value = null;

						int time = result.index;

						labelGasTwo.setVisibility(View.VISIBLE);
						labelCalibrationTimeValue.setText(String.format(getString(R.string.lbl_format_seconds), time));
						labelRefGasFinalSensor.setText(String.format(getString(R.string.lbl_format_mV_2), r.value / 1000.0f));

						value = String.format(getString(R.string.lbl_format_airmix), gasTwoFraction * 100);
						labelRefGasValue.setText(value);
						labelRefGasTwoFinalValue.setText(value);

						layoutRefGas.setVisibility(View.VISIBLE);
						buttonStart.setVisibility(View.VISIBLE);
						buttonStart.setEnabled(true);
					}
				}
				else if (recordedSamples.size() > 1)
				{
					layoutRefGasFinal.setVisibility(View.VISIBLE);
					layoutRefGasTwoFinal.setVisibility(View.VISIBLE);
					layoutCalibrationTime.setVisibility(View.VISIBLE);
					labelComplete.setVisibility(View.VISIBLE);

					labelRefGasTwoFinalSensor.setText(String.format(getString(R.string.lbl_format_mV_2), r.value / 1000.0f));

					totalTime = 0;

					// The reported times are summed across runs, so indices of 40 and 55 give a
					// total of 95.
					for (int g = 0; g < recordedSamples.size(); g++)
						totalTime += recordedSamples.get(g).index;

					labelCalibrationTimeValue.setText(String.format(getString(R.string.lbl_format_seconds), totalTime));

					graphRenderer.setMarkerPosition(totalTime);


					// All recorded series are drawn together with the marker at the summed time.
					Bitmap graph = graphRenderer.renderAllWithAmbient(recordedSeries, result, getActivity());
					imgMainGraph.setImageBitmap(graph);

					if (communicationManager instanceof NitroxBuddyCommunicationManager)
						((NitroxBuddyCommunicationManager)communicationManager).setCalibrationInfo(Arrays.asList(result.curvePoints));
					else if (communicationManager instanceof CooTwoCommunicationManager)
						((CooTwoCommunicationManager)communicationManager).setCalibrationInfo(Arrays.asList(result.curvePoints), AppPreferences.getCalibrationValidityPeriod(getActivity()) * 3600);


					// For a two-point log the first value slot holds the second gas.
					r.values[0] = gasTwoFraction;

					//log this too
					NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(r, getActivity());
					log.setMeasureType(MeasureType.Calibration);

					// r and result are the same object, so this reads the same timestamp as the
					// test.
					if (r.time != null)
						log.setDate(result.time);
					else
						log.setDate(new Clock());

					log.setTitle(getActivity().getString(R.string.lbl_placeholder_logname));
					log.setSensorId(communicationManager.getAddress());
					log.setSensorType(communicationManager.getDeviceType());
					log.getProfile().setData(recordedSeries, Arrays.asList(result.curvePoints));

					log.setId(LogManager.getInstance().insertLog(log, getActivity()));

					LogManager.getInstance().updateLog(getActivity(), log);

					LogManager.getInstance().setContext(getActivity());
				}

				// Clearing the task lets start run again, either for the second point or for a new
				// calibration.
				calibrationTask = null;
			}
			else
			{
				layoutRefGas.setVisibility(View.VISIBLE);
				buttonStart.setVisibility(View.VISIBLE);
				buttonSettings.setVisibility(View.VISIBLE);

				// A failure resets the selection, and updateUi clears all recorded points, so a
				// failed second point also discards the first.
				cancelListener.onCancel(null);

				calibrationTask = null;

				// Statuses not listed below keep this generic internal-error message.
				int errorMessage = R.string.toast_error_calibration_internal;

				switch (r.status)
				{
				case TimeLimitExceeded:
					errorMessage = R.string.toast_error_calibration_time;
					break;
				case InterruptedError:
					errorMessage = R.string.toast_error_calibration_interupt;
					break;
				case ValidityRangeTooLow:
					errorMessage = R.string.toast_error_calibration_vr_low;
					break;
				case ValidityRangeTooHigh:
					errorMessage = R.string.toast_error_calibration_vr_high;
					break;
				case InvalidSettingsError:
					errorMessage = R.string.toast_error_calibration_settings;
					break;
				case Canceled:
					errorMessage = R.string.toast_error_calibration_cancel;
					break;
				case CootwoInvalidTransientError:
					errorMessage = R.string.toast_error_analysis_cootwo_temporary;
					break;
				case CootwoInvalidFixableError:
					errorMessage = R.string.toast_error_analysis_cootwo_fixable;
					break;
				case CootwoInvalidCriticalError:
					errorMessage = R.string.toast_error_analysis_cootwo_critical;
					break;
				case CootwoInvalidManufacturerError:
					errorMessage = R.string.toast_error_analysis_cootwo_mfr;
					break;
				default:
					break;
				}

				// The toast is skipped if the fragment was detached while the task ran.
				if (isAdded() && getActivity() != null)
				{
					Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	};

	/**
	 * These views exist only in the full layout and stay null in CO-only mode, which is why
	 * updateUi returns early when coOnly is set.
	 */
	private View layoutRefGas;
	private TextView labelRefGasValue;
	private View layoutRecording;
	private TextView labelSensorValue;
	private View layoutRefGasFinal;
	private View layoutRefGasTwoFinal;
	private View layoutCalibrationTime;
	private TextView labelRefGasFinalValue;
	private TextView labelRefGasFinalSensor;
	private TextView labelRefGasTwoFinalValue;
	private TextView labelRefGasTwoFinalSensor;
	private TextView labelCalibrationTimeValue;
	private View labelComplete;
	private View labelGasOne;
	private View labelGasTwo;
	private View imgRecording;
	private Button buttonStart;
	private Button buttonStop;
	private Button buttonSettings;
	private ImageView imgMainGraph;

	/**
	 * Opens settings, asking it through the fragment_to_start_at extra to start at the sensor
	 * status screen.
	 */
	private View.OnClickListener settingsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			intent.putExtra("fragment_to_start_at", SensorStatusFragment.class.getName());
			CalibrationFragment.this.startActivity(intent);
		}
	};

	/**
	 * Polls every millisecond until the image view has been laid out with a width, because the
	 * renderer needs the real pixel size. The chart's time span is the maximum measurement time
	 * plus the warm-up time, and the first render has no data.
	 */
	private Runnable graphSetupRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (imgMainGraph != null && imgMainGraph.getWidth() > 0)
			{
				graphRenderer = new ChartRenderer();
				graphRenderer.configure(imgMainGraph.getWidth(), imgMainGraph.getHeight(), AppPreferences.getMeasurementMaxTime(getActivity()) + AppPreferences.getMeasurementWarmup(getActivity()));
				Bitmap bitmap = graphRenderer.render(null, getActivity());
				imgMainGraph.setImageBitmap(bitmap);
			}
			else
			{
				handler.postDelayed(this, 1);
			}
		}
	};

	/**
	 * On connect, updateUi re-evaluates the start button and also clears recorded points. On
	 * disconnect, a running task is asked to cancel and start is disabled.
	 */
	private ConnectionListener connectionListener = new ConnectionListener()
	{
		@Override
		public void onStateChanged(ConnectionState state)
		{
			if (state == ConnectionState.Connected)
			{
				updateUi();
			}
			else if (state == ConnectionState.Disconnected)
			{
				if (calibrationTask != null)
					calibrationTask.requestCancel();

				// buttonStart is null in CO-only mode.
				if (buttonStart != null)
					buttonStart.setEnabled(false);
			}
		}

		@Override
		public void onSignalChanged(int rssi)
		{
		}

	};

	/**
	 * Parallel lists with one entry per stable calibration point, added in onResult and emptied by
	 * updateUi.
	 */
	private List<CalibrationResult> recordedSamples = new ArrayList<CalibrationResult>();
	private List<List<GasReading>> recordedSeries = new ArrayList<List<GasReading>>();
	/**
	 * Non-null from start until onResult; start uses this as its running guard.
	 */
	private SampleTask calibrationTask;
	private BaseCommunicationManager communicationManager;
	private ChartRenderer graphRenderer;
	/**
	 * Created when the fragment is constructed, so posted runnables run on that thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * calibrationType selects the branch used in start, onGasValueSelected and onResult.
	 */
	private int calibrationType = -1; //-1=unset, 1=single point, 2=two point
	private float gasOneFraction = -1; //single is this, tp is first
	private float gasTwoFraction = -1; //single not used, tp is second
	/**
	 * Starts true so updateUi does nothing until onCreateView has inflated the full layout.
	 */
	private boolean coOnly = true;
	/**
	 * Passed to the expired-sensor dialog together with the start request.
	 */
	private Persisted<Boolean> showSensorWarning = new Persisted<Boolean>(true);

	/**
	 * Rebuilds the setup view from the current selection. Start is enabled only when a type is
	 * chosen and the manager reports connected; otherwise its enabled state is left as it was. In
	 * two-point mode only gas one is shown here.
	 */
	private void updateUi()
	{
		if (!isAdded() || coOnly)
			return;

		recordedSamples.clear();
		recordedSeries.clear();

		if (calibrationType == -1)
		{
			labelRefGasValue.setText(R.string.not_applicable);
			buttonStart.setEnabled(false);

			labelGasOne.setVisibility(View.GONE);
		}
		else
		{
			String value = null;

			if (calibrationType == 1)//single point
			{
				value = String.format(getString(R.string.lbl_format_airmix), gasOneFraction * 100);

				labelRefGasValue.setText(value);
				labelRefGasFinalValue.setText(value);

				labelGasOne.setVisibility(View.GONE);

				if (communicationManager != null && communicationManager.isConnected())
					buttonStart.setEnabled(true);
			}
			else if (calibrationType == 2)//two point
			{
				value = String.format(getString(R.string.lbl_format_airmix), gasOneFraction * 100);

				labelRefGasValue.setText(value);
				labelRefGasFinalValue.setText(value);

				labelGasOne.setVisibility(View.VISIBLE);

				if (communicationManager != null && communicationManager.isConnected())
					buttonStart.setEnabled(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View theView = null;

		//mode 1 shows the CO-only layout
		if (AppPreferences.getCooTwoOpMode(getActivity()) == 1)
		{
			theView = inflater.inflate(R.layout.fragment_calibrate_co_only, container, false);
			coOnly = true;
			theView.findViewById(R.id.btn_settings).setOnClickListener(settingsClickListener);
		}
		else
		{
			theView = inflater.inflate(R.layout.fragment_calibrate, container, false);
			coOnly = false;

			layoutRefGas = theView.findViewById(R.id.layout_ref_gas);
			labelRefGasValue = (TextView)theView.findViewById(R.id.label_ref_gas_value);
			layoutRecording = theView.findViewById(R.id.layout_recording);
			imgRecording = theView.findViewById(R.id.img_recording);
			labelSensorValue = (TextView)theView.findViewById(R.id.label_sensor_value);
			layoutRefGasFinal = theView.findViewById(R.id.layout_ref_gas_final);
			labelRefGasFinalValue = (TextView)theView.findViewById(R.id.label_ref_gas_final_value);
			labelRefGasFinalSensor = (TextView)theView.findViewById(R.id.label_ref_gas_final_sensor);
			layoutRefGasTwoFinal = theView.findViewById(R.id.layout_ref_gas_two_final);
			labelRefGasTwoFinalValue = (TextView)theView.findViewById(R.id.label_ref_gas_two_final_value);
			labelRefGasTwoFinalSensor = (TextView)theView.findViewById(R.id.label_ref_gas_two_final_sensor);
			layoutCalibrationTime = theView.findViewById(R.id.layout_calibration_time);
			labelCalibrationTimeValue = (TextView)theView.findViewById(R.id.label_calibration_time_value);
			labelComplete = theView.findViewById(R.id.label_complete);
			labelGasOne = theView.findViewById(R.id.label_gas_one);
			labelGasTwo = theView.findViewById(R.id.label_gas_two);
			buttonStart = (Button)theView.findViewById(R.id.button_start);
			buttonStop = (Button)theView.findViewById(R.id.button_stop);
			buttonSettings = (Button)theView.findViewById(R.id.button_settings);
			imgMainGraph = (ImageView)theView.findViewById(R.id.img_main_graph);

			buttonStart.setOnClickListener(startListener);
			buttonStop.setOnClickListener(stopListener);
			buttonSettings.setOnClickListener(calibrationTypeButtonListener);

			// Start stays disabled until a type and gases are chosen and a connection exists.
			buttonStart.setEnabled(false);
			buttonStop.setVisibility(View.GONE);
			layoutRecording.setVisibility(View.GONE);

			layoutRefGasFinal.setVisibility(View.GONE);
			layoutRefGasTwoFinal.setVisibility(View.GONE);
			layoutCalibrationTime.setVisibility(View.GONE);
			labelComplete.setVisibility(View.GONE);
			labelGasOne.setVisibility(View.GONE);
			labelGasTwo.setVisibility(View.GONE);

			labelRefGasValue.setText(R.string.not_applicable);

			// Posted instead of run directly because the image view has no size until layout.
			handler.post(graphSetupRunnable);
		}

		return theView;
	}

	@Override
	public void onPause()
	{
		// Cancelling here ends a running calibration when the screen leaves the foreground, and
		// its result then comes back through onResult.
		super.onPause();

		if (calibrationTask != null)
			calibrationTask.requestCancel();

		if (communicationManager != null)
			communicationManager.unregisterConnectionListener(connectionListener);
	}

	@Override
	public void onResume()
	{
		// If neither manager is running, communicationManager keeps its previous value, which is
		// null on first resume.
		super.onResume();

		if (NitroxBuddyCommunicationManager.isRunning())
			communicationManager = NitroxBuddyCommunicationManager.getInstance();
		else if (CooTwoCommunicationManager.isRunning())
			communicationManager = CooTwoCommunicationManager.getInstance();

		if (communicationManager != null)
			communicationManager.registerConnectionListener(connectionListener);
	}
}
