/*
 * Lets the user view and change the connected device's logging interval and duration through two
 * seek-bar preferences. If a CooTwo connection exists at creation, the fragment registers a
 * listener and requests the current settings. The two preferences stay disabled until
 * onLoggingSettings fills them in and enables them. A change sends both values to the device and
 * disables the preferences again until the next onLoggingSettings call. The listener is
 * unregistered in onDestroy.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;

public class SensorLoggingFragment extends PreferenceFragment {

    /**
     * Set only when a connected manager exists in onCreate; while null, changes stay local and no
     * device calls are made.
     */
    private CooTwoCommunicationManager communicationManager;

    private SeekBarPreference loggingIntervalPref;
    private SeekBarPreference loggingDurationPref;

    /**
     * Last known values; both are always sent together, so a change to one resends the current
     * value of the other.
     */
    private int loggingInterval;
    private int loggingDuration;

    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if(preference == loggingIntervalPref) {
                // The cast assumes the seek bar reports an Integer.
                loggingInterval = (Integer)newValue;
            } else if (preference == loggingDurationPref) {
                loggingDuration = (Integer)newValue;
            }

            if(communicationManager != null) {
                communicationManager.setLoggingSettings(loggingInterval, loggingDuration);
                // Disabling blocks further edits until onLoggingSettings enables the bars again.
                loggingIntervalPref.setEnabled(false);
                loggingDurationPref.setEnabled(false);
            }
            // Returning true lets the preference keep the new value even with no device.
            return true;
        }
    };

    /**
     * Only onLoggingSettings does work; the two validation callbacks return true and the others
     * ignore their data.
     */
    private CooTwoCommunicationManager.CalibrationDataListener communicationListener = new CooTwoCommunicationManager.CalibrationDataListener() {
        @Override
        public boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount) {
            return true;
        }

        @Override
        public void onCalibrationPoint(int gasId, float mix, int voltage) {

        }

        @Override
        public void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas) {
        }

        @Override
        public void onSleepTimerSetting(int minutes) {
        }

        @Override
        public void onLifetimeUpdated(Clock installed, Clock replace) {
        }

        @Override
        public void onCoSensorLifetimeUpdated(Clock installed, Clock replace) {
        }

        @Override
        public void onLoggingSettings(int interval, int duration) {
            // Both summaries use the same seconds format, and the reported values also become the
            // seek bars' defaults.
            loggingIntervalPref.setSummary(String.format(getString(R.string.lbl_format_seconds), interval));
            loggingDurationPref.setSummary(String.format(getString(R.string.lbl_format_seconds), duration));
            loggingIntervalPref.setDefaultValue(interval);
            loggingDurationPref.setDefaultValue(duration);

            loggingIntervalPref.setEnabled(true);
            loggingDurationPref.setEnabled(true);

            // Storing the reported values means a later single change sends the device's current
            // value for the other setting.
            loggingInterval = interval;
            loggingDuration = duration;
        }

        @Override
        public boolean onCoCalibrationPeriod(Clock calibrated, Clock expires) {
            return true;
        }

        @Override
        public void onLoggingStatus(int status) {

        }

        @Override
        public void onBacklightSetting(int intensity, int timeout, boolean pressToOn) {

        }

        @Override
        public void onAutoCalibrationSetting(boolean enabled) {

        }

        @Override
        public void onOxygenRefSetting(boolean enabled, float value) {

        }

        @Override
        public void onPpmResolutionSetting(boolean enabled) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_sensor_logging);

        // Without a connected manager nothing is registered or requested, and the bars stay
        // disabled.
        if(CooTwoCommunicationManager.getInstance() != null && CooTwoCommunicationManager.getInstance().isConnected()) {
            communicationManager = CooTwoCommunicationManager.getInstance();
            communicationManager.registerCalibrationDataListener(communicationListener);
            communicationManager.requestLoggingSettings();
        }

        loggingIntervalPref = (SeekBarPreference) findPreference("device_logging_interval");
        loggingDurationPref = (SeekBarPreference) findPreference("device_logging_duration");

        // Disabled until the device reports its settings.
        loggingIntervalPref.setEnabled(false);
        loggingDurationPref.setEnabled(false);

        loggingIntervalPref.setOnPreferenceChangeListener(preferenceChangeListener);
        loggingDurationPref.setOnPreferenceChangeListener(preferenceChangeListener);

        // If the XML contains a "cat_testing" preference, it is removed from the screen.
        if(findPreference("cat_testing") != null) {
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(findPreference("cat_testing"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a manager that was registered in onCreate is unregistered.
        if(communicationManager != null) {
            communicationManager.unregisterCalibrationDataListener(communicationListener);
        }
    }
}
