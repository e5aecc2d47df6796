/*
 * Shows when the connected sensor was last calibrated, when that calibration expires, and whether
 * it is still valid, expiring soon or expired. On resume it uses NitroxBuddyCommunicationManager
 * if that one is connected, and otherwise CooTwoCommunicationManager. It registers that manager's
 * listener and asks for calibration data. For CooTwoCommunicationManager, sensorType picks either
 * the general calibration request or the CoSensor calibration period request. Both listeners pass
 * their dates to updateStatus, which fills and enables the three preferences. Listeners are
 * removed on pause, so each resume registers again and sends a fresh request.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.GasReading;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalibrationCheckFragment extends PreferenceFragment {

    private Preference statusPref;
    private Preference lastCalPref;
    private Preference expiresPref;

    private CooTwoCommunicationManager cooTwoManager;
    private NitroxBuddyCommunicationManager nitroxManager;

    /**
     * Read only on the CooTwoCommunicationManager path in onResume, so setSensorType must be
     * called before the fragment resumes to change which request is sent.
     */
    private GasReading.GasType sensorType = GasReading.GasType.Oxygen;

    /**
     * Only the two calibration-period callbacks act here, and both return false. Every other
     * device report is ignored by this screen.
     */
    private CooTwoCommunicationManager.CalibrationDataListener cooTwoListener =
            new CooTwoCommunicationManager.CalibrationDataListener() {
                @Override
                public boolean onCoCalibrationPeriod(Clock lastCalibration,  Clock expires) {
                    updateStatus(lastCalibration, expires);
                    return false;
                }

                @Override
                public boolean onCalibrationInfoValidated(Clock lastCalibration, Clock previousCalibrationTime, Clock expires, int gasCount) {
                    updateStatus(lastCalibration, expires);
                    return false;
                }

                @Override public void onLoggingSettings(int interval, int duration) {}
                @Override public void onSleepTimerSetting(int minutes) {}
                @Override public void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas) {}
                @Override public void onBacklightSetting(int intensity, int timeout, boolean pressToOn) {}
                @Override public void onAutoCalibrationSetting(boolean enabled) {}
                @Override public void onPpmResolutionSetting(boolean enabled) {}
                @Override public void onLoggingStatus(int status) {}
                @Override public void onCalibrationPoint(int gasId, float mix, int voltage) {}
                @Override public void onOxygenRefSetting(boolean enabled, float value) {}
                @Override public void onCoSensorLifetimeUpdated(Clock installed, Clock replace) {}
                @Override public void onLifetimeUpdated(Clock installed, Clock replace) {}
            };

    private NitroxBuddyCommunicationManager.CalibrationListener nitroxListener =
            new NitroxBuddyCommunicationManager.CalibrationListener() {

                @Override
                public boolean onCalibrationValidate(Clock lastCalibration, Clock previousCalibrationTime, int validityPeriod) {
                    Context context = getActivity();
                    // The validity period passed in by the manager is overwritten with the app's
                    // configured value. That value is read with the hosting activity as context
                    // and is counted in hours by the add below.
                    validityPeriod = AppPreferences.getCalibrationValidityPeriod(context);
                    // Expiry is the last calibration shifted by the configured validity period
                    Clock expires = new Clock(lastCalibration.getMillis());
                    expires.add(Calendar.HOUR, validityPeriod);
                    updateStatus(lastCalibration, expires);
                    return false;
                }

                @Override public void onCalibrationPoint(int gasId, float mix, int voltage) {}
                @Override public void onLifetimeUpdated(Clock installed, Clock replace) {}
            };

    /**
     * Fills both date summaries and picks one of three status texts. The pick compares the expiry
     * with the current time and with a tenth of the whole validity span. For example, last
     * calibration at hour 0 and expiry at hour 100 gives a span of 100 h and a threshold of 10 h.
     * At hour 80, 20 h are left, so the status is ok. At hour 95, 5 h are left, so it is soon. At
     * hour 101 it is nok.
     */
    private void updateStatus(Clock lastCal, Clock expires) {

        Clock now = new Clock();
        // The platform's default date-time format for the locale, passed through
        // Clock.adjustFormat, is used for both dates.
        SimpleDateFormat datef =
                Clock.adjustFormat((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance());

        lastCalPref.setSummary(datef.format(lastCal.getTime()));
        expiresPref.setSummary(datef.format(expires.getTime()));

        if (expires.getTimeInMillis() < now.getTimeInMillis())
            statusPref.setSummary(R.string.pref_cal_check_status_nok);
        else {
            // Both spans are in milliseconds, so the integer division by 10 below drops less than
            // a millisecond.
            long lifetime = expires.getTimeInMillis() - lastCal.getTimeInMillis();
            long lifetimeLeft = expires.getTimeInMillis() - now.getTimeInMillis();
            // If exactly a tenth of the span is left, the test fails and the status is soon.
            if (lifetime / 10 < lifetimeLeft)
                statusPref.setSummary(R.string.pref_cal_check_status_ok);
            else
                statusPref.setSummary(R.string.pref_cal_check_status_soon);
        }
        // Enabling happens only here, so the preferences stay greyed out until a manager has
        // answered with calibration dates.
        expiresPref.setEnabled(true);
        lastCalPref.setEnabled(true);
        statusPref.setEnabled(true);
    }

    /**
     * Only stores the type; it takes effect at the next onResume.
     */
    public void setSensorType(GasReading.GasType type) { sensorType = type; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These references are fetched again in onResume, so both fields can be null if
        // getInstance returns null.
        nitroxManager = NitroxBuddyCommunicationManager.getInstance();
        cooTwoManager = CooTwoCommunicationManager.getInstance();

        addPreferencesFromResource(R.xml.prefs_calibration_check);

        expiresPref = findPreference("cal_check_expires");
        lastCalPref = findPreference("cal_check_last_cal");
        statusPref  = findPreference("cal_check_status");

        // Disabled until calibration data arrives
        expiresPref.setEnabled(false);
        lastCalPref.setEnabled(false);
        statusPref.setEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each listener is removed only from a manager that was obtained, so a missing instance
        // does not stop the pause.
        if (nitroxManager != null)
            nitroxManager.unregisterCalibrationListener(nitroxListener);
        if (cooTwoManager != null)
            cooTwoManager.unregisterCalibrationDataListener(cooTwoListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        nitroxManager = NitroxBuddyCommunicationManager.getInstance();
        cooTwoManager = CooTwoCommunicationManager.getInstance();

        // NitroxBuddyCommunicationManager takes precedence. If neither manager is connected,
        // nothing is registered or requested, and the preferences stay disabled.
        if (nitroxManager != null && nitroxManager.isConnected()) {
            nitroxManager.registerCalibrationListener(nitroxListener);
            nitroxManager.requestCalibrationInfo();
        }
        else if (cooTwoManager != null && cooTwoManager.isConnected()) {
            cooTwoManager.registerCalibrationDataListener(cooTwoListener);
            // Oxygen, the default, asks for the general calibration info. Any other type asks for
            // the CoSensor calibration period, and both answers arrive through cooTwoListener.
            if (sensorType == GasReading.GasType.Oxygen)
                cooTwoManager.requestCalibrationInfo();
            else
                cooTwoManager.requestCoSensorCalibrationPeriod();

        }
    }
}
