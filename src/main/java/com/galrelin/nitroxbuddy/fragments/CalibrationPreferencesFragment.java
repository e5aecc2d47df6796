package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;

/**
 * Calibration settings screen. It keeps each summary in step with the stored value, and it adapts
 * the device ref value switch to whichever device manager is running.
 */
public class CalibrationPreferencesFragment extends PreferenceFragment {

    private SwitchPreference deviceRefValuePref;
    /**
     * True only while refreshPreferences sets the switch from the device state. During that time
     * deviceRefValueToggleListener refuses any change instead of acting on it.
     */
    private boolean suppressListenerCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_calibrations);

        suppressListenerCallbacks = false;

        // Cache reference to the device ref value setting
        deviceRefValuePref = (SwitchPreference)findPreference("calibrations_device_ref_value");

        // Preference change listeners...
        findPreference("calibrations_validitiy_range_use").setOnPreferenceChangeListener(validityRangeToggleListener);
        findPreference("calibrations_ref_value").setOnPreferenceChangeListener(refValueListener);
        findPreference("calibrations_validity_period").setOnPreferenceChangeListener(validityPeriodListener);
        findPreference("calibrations_validity_range_air").setOnPreferenceChangeListener(validityRangePercentListener);
        findPreference("calibrations_validity_range_o2").setOnPreferenceChangeListener(validityRangePercentListener);

        deviceRefValuePref.setOnPreferenceChangeListener(deviceRefValueToggleListener);


        // Trigger summary refresh
        validityPeriodListener.onPreferenceChange(findPreference("calibrations_validity_period"), AppPreferences.getCalibrationValidityPeriod(getActivity()));
        // Validity ranges are stored as fractions, but the summary listener expects whole percent,
        // e.g. 0.05 becomes 5. The int cast truncates toward zero.
        validityRangePercentListener.onPreferenceChange(findPreference("calibrations_validity_range_air"), (int)(AppPreferences.getCalibrationValidityRangeAir(getActivity())*100.0f));
        validityRangePercentListener.onPreferenceChange(findPreference("calibrations_validity_range_o2"), (int)(AppPreferences.getCalibrationValidityRangeO2(getActivity())*100.0f));

        // This must come after deviceRefValuePref is cached, because refreshPreferences
        // dereferences it.
        refreshPreferences();

        // Register to get callbacks on connection state changes
        if(CooTwoCommunicationManager.getInstance() != null) {
            // The calibration data listener is not registered here. refreshPreferences registers
            // it, and only while CooTwo is running.
            CooTwoCommunicationManager.getInstance().registerConnectionListener(cooTwoConnectionListener);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(CooTwoCommunicationManager.getInstance() != null) {
            // This unregisters the calibration data listener even if it was never registered,
            // since that registration depends on CooTwo having been running.
            CooTwoCommunicationManager.getInstance().unregisterCalibrationDataListener(cooTwoStateListener);
            CooTwoCommunicationManager.getInstance().unregisterConnectionListener(cooTwoConnectionListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check ref value based on device
        refreshPreferences();

    }

    /**
     * Update the preferences based on the connected device.  This depends
     * on whether the app is in the starting/running state or the
     * standby (scanning) state.
     */
    private void refreshPreferences() {

        // Ref value should be enabled, unless we're changing it in
        // the device ref value section.
        Preference refValuePref = findPreference("calibrations_ref_value");
        // The stored value is divided by 1000 before display, e.g. 12345 shows as 12.345. A
        // negative stored value stays negative, so it still reads as unset.
        refValueListener.onPreferenceChange(refValuePref, AppPreferences.getCalibrationRefValue(getActivity()) / 1000.0f);
        // Enabled first. The CooTwo branch below may disable it again when the device holds its
        // own ref value.
        refValuePref.setEnabled(true);
        // A switch removed below while no device ran is put back once one runs (adding it twice does nothing).
        if(NitroxBuddyCommunicationManager.isRunning() || CooTwoCommunicationManager.isRunning())
            getPreferenceScreen().addPreference(deviceRefValuePref);

        // NitroxBuddy is checked first, so it wins if both managers report running.
        if(NitroxBuddyCommunicationManager.isRunning()) {

            // Device ref value is not supported
            deviceRefValuePref.setEnabled(false);
            deviceRefValuePref.setChecked(false);
            deviceRefValuePref.setSummary(R.string.pref_calib_device_ref_value_sum_nxb);

        } else if(CooTwoCommunicationManager.isRunning()) {

            // While the switch is set from the device state, don't respond to
            // changes in its checked state
            deviceRefValuePref.setEnabled(true);
            // Set only around these setChecked calls. Any change callback in this window is
            // refused by the toggle listener.
            suppressListenerCallbacks = true;
            // A positive device ref value locks the manual ref value. Zero or negative counts as
            // no device value.
            if(AppPreferences.getCooTwoRefValue(getActivity()) > 0.0f) {
                refValuePref.setEnabled(false);
                deviceRefValuePref.setChecked(true);
            } else {
                deviceRefValuePref.setChecked(false);
            }
            suppressListenerCallbacks = false;
            deviceRefValuePref.setSummary(R.string.pref_calib_device_ref_value_sum_cootwo);

            // Register for data callbacks
            CooTwoCommunicationManager.getInstance().registerCalibrationDataListener(cooTwoStateListener);

        } else {

            // No device connected, so can't support device ref value
            getPreferenceScreen().removePreference(deviceRefValuePref);
            // Leave enabled

        }

    }

    /**
     * Refresh the settings when the cootwo device reports its oxygen
     * reference setting.
     */
    private CooTwoCommunicationManager.CalibrationDataListener cooTwoStateListener = new CooTwoCommunicationManager.CalibrationDataListener() {

        // The arguments are unused. The refresh re-reads the stored preferences instead.
        @Override
        public void onOxygenRefSetting(boolean enabled, float value) {

            // Refresh shortly afterwards through a handler on the current thread.
            final Handler mainHandler = new Handler();
            // The delay is 2 ms. new Handler() binds to the thread that delivered this callback,
            // so that thread must have a Looper.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshPreferences();
                }
            }, 2);

        }
        // Only the oxygen ref callback is used. The rest do nothing, and the two boolean ones
        // return true.
        @Override public void onSleepTimerSetting(int minutes) {}
        @Override public void onCalibrationPoint(int gasId, float mix, int voltage) {}
        @Override public void onLoggingSettings(int interval, int duration) {}
        @Override public void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas) {}
        @Override public void onBacklightSetting(int intensity, int timeout, boolean pressToOn) {}
        @Override public void onPpmResolutionSetting(boolean enabled) {}
        @Override public boolean onCoCalibrationPeriod(Clock calibrated, Clock expires) { return true; }
        @Override public boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount) { return true; }
        @Override public void onLoggingStatus(int status) {}
        @Override public void onLifetimeUpdated(Clock installed, Clock replace) {}
        @Override public void onAutoCalibrationSetting(boolean enabled) {}
        @Override public void onCoSensorLifetimeUpdated(Clock installed, Clock replace) {}
    };

    /**
     * Update settings based on a connection state change.
     */
    private BaseCommunicationManager.ConnectionListener cooTwoConnectionListener = new BaseCommunicationManager.ConnectionListener() {

        @Override
        public void onSignalChanged(int rssi) {}

        // Every state change, whatever the new state, re-runs the full refresh.
        @Override
        public void onStateChanged(BaseCommunicationManager.ConnectionState newState) {
            refreshPreferences();
        }

    };


    /**
     * Listen for changes to the use-validity-range setting.
     *
     * If the user enables the use-validity-range setting, and no
     * reference value has been set, bring up a dialog explaining the setting,
     * and links to more information.
     */
    private Preference.OnPreferenceChangeListener validityRangeToggleListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Only switching on is checked. Switching off passes straight through.
            if(newValue.equals(true)) {

                // A negative stored ref value means unset, the same convention refValueListener
                // uses.
                if (AppPreferences.getCalibrationRefValue(getActivity()) < 0.0f) {
                    // This setting requires a calibration reference value.  If it's not set,
                    // tell the user, and show a link to instructions for use.

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dialog_validity_range_ref_value_title);
                    builder.setMessage(R.string.dialog_validity_range_ref_value_message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNeutralButton(R.string.dialog_validity_range_ref_value_help, new AlertDialog.OnClickListener() {

                        public void onClick(DialogInterface dialog, int i) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dialog_validity_range_ref_value_help_url)));
                            startActivity(intent);

                        }

                    });
                    builder.setCancelable(true);
                    builder.show();

                    // The dialog is just informational; the change is still allowed.


                }

            }

            // Always true, so the change is saved even when the dialog is shown.
            return true;

        }

    };


    /**
     * Update the ref value summary.
     */
    private Preference.OnPreferenceChangeListener refValueListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // newValue must be a Float, or this cast throws. refreshPreferences passes a float for
            // that reason.
            if( ((float)newValue) < 0.0f ) {
                // If ref value is unset, show as such, regardless of whether it's editable
                preference.setSummary(R.string.lbl_mV_unset);
            } else {
                // Ref value set, so we show it as the summary
                preference.setSummary(String.format(getString(R.string.lbl_format_mV_1), newValue));
            }

            return true;

        }

    };

    /**
     * Update the validity period summary.
     */
    private Preference.OnPreferenceChangeListener validityPeriodListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // newValue is formatted as given: the stored period on the first call, then the
            // editor's raw value.
            preference.setSummary(String.format(getString(R.string.lbl_format_hours), newValue));
            return true;

        }

    };

    /**
     * Update validity range summary.
     */
    private Preference.OnPreferenceChangeListener validityRangePercentListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // This one listener serves both the air and the O2 ranges. onCreate passes whole
            // percent.
            preference.setSummary(String.format(getString(R.string.lbl_format_percent), newValue));
            return true;

        }

    };


    /**
     * If the device ref value option is set, show the UI for setting the cootwo
     * reference value.  If it is cleared, disable the reference value on the device.
     *
     * This listener captures attempts to toggle the setting in the settings UI.
     */
    private Preference.OnPreferenceChangeListener deviceRefValueToggleListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Returning false rejects the change, so the switch keeps its stored state.
            boolean allow_toggle = true;

            // While the setting is being updated from the device state,
            // don't act on its toggling.
            if(!suppressListenerCallbacks) {

                boolean enableSetting = (boolean) newValue;
                // Any user toggle disables the switch. Only the CooTwo branch of
                // refreshPreferences enables it again, e.g. on resume or after a device callback.
                deviceRefValuePref.setEnabled(false);
                if (enableSetting) {

                    // Show the UI for setting this value
                    ((SettingsActivity) getActivity()).showFragment(SetReferenceValueFragment.class.getName());

                } else {

                    // Just set it to disabled
                    if (CooTwoCommunicationManager.isRunning())
                        CooTwoCommunicationManager.getInstance().setOxygenRefEnabled(false);

                }

            } else {

                allow_toggle = false;

            }

            return allow_toggle;

        }

    };


}
