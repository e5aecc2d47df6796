/*
 * Mirrors the ppm resolution, sleep timer and backlight settings of a CooTwoCommunicationManager
 * device in preferences. Each preference starts disabled and is enabled only when the device
 * reports its current value through cooTwoListener. A user change is sent to the device only if
 * the manager is connected, and then the preference is disabled again until the next report for it
 * arrives. The three backlight preferences share one change listener and the intensity and
 * duration fields, because the device takes all three values in a single call. The listener is
 * registered in onCreate only when the manager is running, and removed in onDestroy.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;

public class DisplaySettingsFragment extends PreferenceFragment {

    /**
     * Stays null when the manager was not running in onCreate. Every later use checks for that, or
     * depends on isRunning again.
     */
    private CooTwoCommunicationManager cooTwoManager;

    private SwitchPreference ppmAccuracyPref;
    private SeekBarPreference sleepTimerPref;
    private SeekBarPreference backlightIntensityPref;
    private SeekBarPreference backlightDurationPref;
    private SwitchPreference pressToLightPref;

    /**
     * The last backlight intensity and duration, from either the device report or the user. They
     * are kept so a change to one backlight preference can resend the other two unchanged values.
     */
    private int intensity;
    private int duration;

    private Preference.OnPreferenceChangeListener backlightListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // Only the preference that changed gets its new value stored. The other field
                    // keeps what the device last reported or what the user last set.
                    if (preference == backlightIntensityPref)
                        intensity = (int) value;
                    else if (preference == backlightDurationPref)
                        duration = (int) value;

                    // The change listener runs before the new value is stored. isChecked would
                    // still return the old state for the switch that was just toggled, so its
                    // value is taken from the argument instead.
                    boolean pressToOn = (preference == pressToLightPref) ? (boolean) value :
                            pressToLightPref.isChecked();

                    // Without a connection nothing is sent, but the change is still accepted
                    // locally and the preferences stay enabled.
                    if (cooTwoManager != null && cooTwoManager.isConnected()) {
                        cooTwoManager.setBacklightSetting(intensity, duration, pressToOn);
                        // Disabling all three keeps further changes from being sent until
                        // onBacklightSetting reports values and enables them again.
                        backlightIntensityPref.setEnabled(false);
                        backlightDurationPref.setEnabled(false);
                        pressToLightPref.setEnabled(false);
                    }
                    return true;
                }
            };

    private Preference.OnPreferenceChangeListener ppmAccuracyListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // A change made while the preference is disabled is accepted but not sent, so
                    // the device is asked only after it has reported its current value.
                    if (preference.isEnabled()) {
                        boolean enabled = (boolean) value;
                        if (cooTwoManager != null && cooTwoManager.isConnected()) {
                            cooTwoManager.setPpmResolutionSetting(enabled);
                            ppmAccuracyPref.setEnabled(false);
                        }
                    }
                    return true;
                }
            };

    private Preference.OnPreferenceChangeListener sleepTimerListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // The seek bar value is sent unchanged as the timeout and is shown in seconds
                    // by onSleepTimerSetting.
                    if (preference.isEnabled()) {
                        int timeoutSec = (int) value;
                        if (cooTwoManager != null && cooTwoManager.isConnected()) {
                            cooTwoManager.setSleepTimer(timeoutSec);
                            sleepTimerPref.setEnabled(false);
                        }
                    }
                    return true;
                }
            };

    private CooTwoCommunicationManager.CalibrationDataListener cooTwoListener =
            new CooTwoCommunicationManager.CalibrationDataListener() {

                @Override
                public void onPpmResolutionSetting(boolean highResolution) {
                    // The switch is set to the device's state first and enabled afterwards.
                    ppmAccuracyPref.setChecked(highResolution);
                    ppmAccuracyPref.setEnabled(true);
                }

                @Override
                public void onSleepTimerSetting(int sleepTimerValue) {
                    // The summary shows the reported value in seconds. setDefaultValue passes the
                    // same number to the seek bar preference.
                    sleepTimerPref.setSummary(String.format(getString(R.string.lbl_format_seconds),
                            sleepTimerValue));
                    sleepTimerPref.setDefaultValue(sleepTimerValue);
                    sleepTimerPref.setEnabled(true);
                }

                @Override
                public void onBacklightSetting(int intensitySetting, int timeoutSetting, boolean pressToOn) {
                    // The device reports intensity in steps of ten percent. For example, a setting
                    // of 7 is shown as 70 percent, while the raw 7 is what the seek bar and the
                    // intensity field keep.
                    backlightIntensityPref.setSummary(String.format(getString(R.string.lbl_format_percent),
                            intensitySetting * 10));
                    backlightDurationPref.setSummary(String.format(getString(R.string.lbl_format_seconds),
                            timeoutSetting));
                    backlightIntensityPref.setDefaultValue(intensitySetting);
                    backlightDurationPref.setDefaultValue(timeoutSetting);
                    pressToLightPref.setChecked(pressToOn);
                    backlightIntensityPref.setEnabled(true);
                    backlightDurationPref.setEnabled(true);
                    pressToLightPref.setEnabled(true);
                    // Saved so the next backlight change resends these values alongside whatever
                    // the user altered.
                    intensity = intensitySetting;
                    duration = timeoutSetting;
                }

                @Override public void onLoggingSettings(int interval, int duration) {}
                @Override public void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas) {}
                @Override public void onAutoCalibrationSetting(boolean enabled) {}
                @Override public void onLoggingStatus(int status) {}
                @Override public void onCalibrationPoint(int gasId, float mix, int voltage) {}
                @Override public void onOxygenRefSetting(boolean enabled, float value) {}
                // Calibration callbacks return true without acting, because this screen uses only
                // the setting reports.
                @Override public boolean onCoCalibrationPeriod(Clock calibrated, Clock expires) { return true; }
                @Override public boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount) { return true; }
                @Override public void onCoSensorLifetimeUpdated(Clock installed, Clock replace) {}
                @Override public void onLifetimeUpdated(Clock installed, Clock replace) {}
            };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_sensor_display);

        // The listener is registered before the prefs are looked up, and the first two settings
        // are requested here. The backlight request waits until the backlight preferences are
        // known to exist.
        if (CooTwoCommunicationManager.isRunning()) {
            cooTwoManager = CooTwoCommunicationManager.getInstance();
            cooTwoManager.registerCalibrationDataListener(cooTwoListener);
            cooTwoManager.requestPpmResolutionSetting();
            cooTwoManager.requestSleepTimerSetting();
        }

        ppmAccuracyPref = (SwitchPreference) findPreference("device_ppm_accuracy");
        sleepTimerPref = (SeekBarPreference) findPreference("device_sleep_timer");
        backlightIntensityPref = (SeekBarPreference) findPreference("device_backlight_intensity");
        backlightDurationPref = (SeekBarPreference) findPreference("device_backlight_duration");
        pressToLightPref = (SwitchPreference) findPreference("device_backlight_press_to_light");

        ppmAccuracyPref.setEnabled(false);
        ppmAccuracyPref.setOnPreferenceChangeListener(ppmAccuracyListener);
        sleepTimerPref.setEnabled(false);
        sleepTimerPref.setOnPreferenceChangeListener(sleepTimerListener);

        // The backlight preferences may be absent from the XML. Only intensity is checked, so the
        // duration and press-to-light preferences are expected to be present or absent together
        // with it.
        if (backlightIntensityPref != null) {
            backlightIntensityPref.setEnabled(false);
            backlightDurationPref.setEnabled(false);
            pressToLightPref.setEnabled(false);
            backlightIntensityPref.setOnPreferenceChangeListener(backlightListener);
            backlightDurationPref.setOnPreferenceChangeListener(backlightListener);
            pressToLightPref.setOnPreferenceChangeListener(backlightListener);

            // cooTwoManager was set above under the same isRunning check.
            if (CooTwoCommunicationManager.isRunning())
                cooTwoManager.requestBacklightSetting();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the listener in onDestroy rather than onPause keeps reports arriving while the
        // screen is merely paused.
        if (cooTwoManager != null)
            cooTwoManager.unregisterCalibrationDataListener(cooTwoListener);
    }
}
