package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager.CalibrationDataListener;
import com.galrelin.common.util.Clock;
import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;

/**
 * Settings screen for CO sensor calibration. The device's auto-calibration switch is kept in step
 * with the device, and calibration runs for the stored exposure time.
 */
public class CalibrateCoSettingsFragment extends PreferenceFragment {
	
	SwitchPreference autoCalibrateSwitch;
	
	/**
	 * Whenever the reference gas setting is changed, update the summary to show the
	 * new value.
	 */
	private OnPreferenceChangeListener refGasChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// If the mV value is set (>= 0), display it in a user-friendly way
			// Otherwise, indicate that it's unset in the prefs
			if (((int) newValue) < 0) {
				preference.setSummary(R.string.lbl_mV_unset);
			} else {
				// Choose the format by the ppm resolution setting
				if (AppPreferences.isCooTwoPpmResolution(getActivity())) {
					// The int is passed as a float because both ppm formats are given a
					// floating-point argument.
					preference.setSummary(String.format(getString(R.string.lbl_format_airmix_ppm_highres), (float) ((int) newValue)));
				} else {
					preference.setSummary(String.format(getString(R.string.lbl_format_airmix_ppm_lowres), (float) ((int) newValue)));
				}
			}
			return true;
		}
	};
	
	/**
	 * Change listener for the "Enable/Disable Auto-Calibration" setting.
	 * The value is sent to the combox and the setting is disabled until the
	 * setting is verified through a callback.
	 */
	private OnPreferenceChangeListener autoCalibrateChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Disable the switch until a new value is read
			boolean isChecked = (boolean) newValue;
			autoCalibrateSwitch.setEnabled(false);
			
			CooTwoCommunicationManager.getInstance().setCoAutoCalibrationSetting(isChecked);		
			// Returning false leaves the switch and its stored value unchanged. Only
			// onAutoCalibrationSetting sets it, from the value the device reports.
			return false;
		}
	};
	
	/**
	 * Whenever the calibration exposure is set, immediately display a summary
	 */
	private OnPreferenceChangeListener exposureChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.setSummary(String.format(getString(R.string.lbl_format_seconds), (int) newValue));
			return true;
		}
	};
	
	/*
	 * Upon click, the app will prompt the user to allow exposure to the provided airmix before
	 * starting the calibration.
	 */
	private OnPreferenceClickListener beginClickListener = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Build a dialog to explain what to do before proceeding with setting calibration
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			
			// Mode 1 is offset calibration, whose message shows only the exposure. Any other mode
			// also shows the reference gas.
			int mode = AppPreferences.getCoCalibrationMode(getActivity());
			int exposure = AppPreferences.getCoCalibrationExposure(getActivity());
			int calGas = AppPreferences.getCoCalibrationRefGas(getActivity());
			
			// Mode 1 is the offset calibration, anything else the scale calibration
			if (mode == 1) {
				dialog.setMessage(String.format(getString(R.string.dialog_co_calibration_prep_offset), exposure));
			} else {
				dialog.setMessage(String.format(getString(R.string.dialog_co_calibration_prep_scale), calGas, exposure));
			}
			
			// Set some OK / Cancel dialog options
			dialog.setPositiveButton(R.string.start, startCalibrationListener)
				  .setNegativeButton(android.R.string.cancel, null)
				  .setCancelable(true)
				  .show();
			
			return false;
		}
	};
	
	private DialogInterface.OnClickListener startCalibrationListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			int mode = AppPreferences.getCoCalibrationMode(getActivity());
			int exposure = AppPreferences.getCoCalibrationExposure(getActivity());
			// Offset mode always sends 0 as the reference gas, which the offset success check
			// below expects back.
			int calGas = mode == 1 ? 
					0 : AppPreferences.getCoCalibrationRefGas(getActivity());

			// The validity setting is scaled by 30 days of 86,400 seconds each, so a stored 6 is
			// sent as 6 × 2,592,000 = 15,552,000 seconds.
			CooTwoCommunicationManager.getInstance().beginCoSensorCalibration(
					mode, 
					calGas,
					AppPreferences.getCoCalibrationValidityPeriod(getActivity()) * 30 * 24 * 60 * 60,
					exposure);
			
			// Now display a progress dialog.
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setTitle(R.string.calibrating);
			dialog.setIndeterminate(false);
			dialog.setMax(exposure);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.show();
			
			// Increment it every second until the exposure duration has elapsed.
			final Handler handler = new Handler();
			// One tick per second up to the maximum of exposure ticks. The loop stops early once
			// the dialog is no longer showing.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Increment progress and continue if proper
					if (dialog.isShowing() && dialog.getProgress() < dialog.getMax()) {
						dialog.incrementProgressBy(1);
						handler.postDelayed(this, 1000);
					}
				}
			}, 1000);
			
			// After the exposure duration has elapsed, hide the progress dialog, show the
			// validation progress and request the calibration results.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// This runs at (exposure + 1) seconds, one second after the last progress tick
					// (61,000 ms for a 60 s exposure). Hiding the dialog also ends the tick loop
					// through its isShowing check.
					dialog.hide();
					// ProgressDialogHelper keeps its state in static fields, so progress and
					// message are set before each show.
					ProgressDialogHelper.progress = 0;
					ProgressDialogHelper.messageRes = R.string.calibrating_validating;
					ProgressDialogHelper.show(getActivity());
					
					CooTwoCommunicationManager.getInstance().requestCoSensorCalibrationData();
				}
			}, (exposure+1) * 1000);
		}
	};
	
	/**
	 * Validates the calibration results once they are received and shows the outcome.
	 * Also tracks the auto-calibration setting read from the device.
	 */
	private CalibrationDataListener calibrationCallback = new CalibrationDataListener() {		
		// Only the auto-calibration setting and the calibration results are used here, so every
		// other callback does nothing.
		@Override public void onCalibrationPoint(int gasId, float mix, int voltage) { }
		@Override public void onOxygenRefSetting(boolean enabled, float value) { }	
		@Override public void onLoggingSettings(int interval, int duration) { }
		@Override public void onLoggingStatus(int status) { }
		@Override public void onSleepTimerSetting(int minutes) { }
		@Override public boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount) { return true; }
		@Override public boolean onCoCalibrationPeriod(Clock calibrated, Clock expires) { return true; }
		@Override public void onLifetimeUpdated(Clock installed, Clock replace) { }
		@Override public void onCoSensorLifetimeUpdated(Clock installed, Clock replace) { }
		@Override public void onPpmResolutionSetting(boolean enabled) { }
		@Override public void onBacklightSetting(int intensity, int timeout, boolean pressToOn) { }
		
		@Override
		public void onAutoCalibrationSetting(boolean isOn) {
			// Re-enable the switch and set its value
			autoCalibrateSwitch.setEnabled(true);
			autoCalibrateSwitch.setChecked(isOn);
		}
		
		@Override
		public void onCoCalibrationData(int offsetAdcValue, int offsetCalibGas, int refGasAdcValue, int refGas) {
			// This handles the results requested after the exposure, and the outcome is judged
			// locally from the values reported.
			boolean isSuccessful = false;
			ProgressDialogHelper.dismiss();
			// Restore the shared default message so later uses of the helper don't show the
			// validating text.
			ProgressDialogHelper.messageRes = R.string.connecting;
			
			int mode = AppPreferences.getCoCalibrationMode(getActivity());
			
			Log.d("CalibrateCoSettingsFrag", "Calibration check:");
			Log.d("CalibrateCoSettingsFrag", " mode = " + mode);
			
			// Offset mode ignores the reference values, and scale mode ignores offsetCalibGas.
			if (mode == 1) {
				// Offset mode passes with zero gas and an ADC value of at least 1000
				isSuccessful = offsetCalibGas == 0 && offsetAdcValue >= 1000;
				
				Log.d("CalibrateCoSettingsFrag", " adc = " + offsetAdcValue);
				Log.d("CalibrateCoSettingsFrag", " gas = " + offsetCalibGas);
			} else {			
				// Scale mode passes when the reference ADC value exceeds the offset ADC
				// value plus 80 units per unit of reference gas.
				int spotCheck = refGas * 80 + offsetAdcValue;
				isSuccessful = spotCheck < refGasAdcValue;
				
				Log.d("CalibrateCoSettingsFrag", " offset adc = " + offsetAdcValue);
				Log.d("CalibrateCoSettingsFrag", " ref gas = " + refGas);
				Log.d("CalibrateCoSettingsFrag", " ref adc = " + refGasAdcValue);
				Log.d("CalibrateCoSettingsFrag", " spot check = " + spotCheck);
			}
			
			Log.d("CalibrateCoSettingsFrag", " passed = " + isSuccessful);
						
			// Display an appropriate message
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			if (isSuccessful) {
				dialog.setMessage(R.string.dialog_co_calibration_success);
			} else {
				dialog.setMessage(R.string.dialog_co_calibration_failure);
			}
			dialog.setCancelable(true)
				  .setPositiveButton(android.R.string.ok, null)
				  .show()
				  .setCanceledOnTouchOutside(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs_calibrations_co);
		
		autoCalibrateSwitch = (SwitchPreference) findPreference("co_calibrations_auto_calibrate");
		findPreference("co_calibrations_ref_gas").setOnPreferenceChangeListener(refGasChangeListener);
		findPreference("co_calibrations_exposure").setOnPreferenceChangeListener(exposureChangeListener);
		autoCalibrateSwitch.setOnPreferenceChangeListener(autoCalibrateChangeListener);
		findPreference("co_calibrations_begin").setOnPreferenceClickListener(beginClickListener);
		
		// Initialize the summaries from the stored values
		refGasChangeListener.onPreferenceChange(findPreference("co_calibrations_ref_gas"), 
				AppPreferences.getCoCalibrationRefGas(getActivity()));
		exposureChangeListener.onPreferenceChange(findPreference("co_calibrations_exposure"),
				AppPreferences.getCoCalibrationExposure(getActivity()));
		
		// Disable the auto-calibration switch until we've read the value from the device
		autoCalibrateSwitch.setEnabled(false);
		
		// Register for calibration callbacks
		CooTwoCommunicationManager.getInstance().registerCalibrationDataListener(calibrationCallback);
		// The listener is registered first so the reply to this request is delivered to it.
		CooTwoCommunicationManager.getInstance().requestCoAutoCalibrationSetting();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CooTwoCommunicationManager.getInstance().unregisterCalibrationDataListener(calibrationCallback);
	}
	
	
}
