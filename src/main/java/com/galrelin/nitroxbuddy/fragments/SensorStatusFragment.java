/*
 * Builds the sensor status screen, linking each entry to the fragment it opens. It then trims the
 * screen to fit the connected device. With NitroxBuddyCommunicationManager, the CO category and
 * both operating-mode preferences are removed. With CooTwoCommunicationManager, the stored device
 * type decides whether no operating-mode control, a switch or a list is kept. The stored mode
 * decides its initial state, and each change sends setOxygenRefLevel. If neither manager is
 * connected, nothing is removed and no change listeners are attached.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;

public class SensorStatusFragment extends PreferenceFragment {

    private ListPreference opModeListPref;

    /**
     * Switch on means mode 0 and off means mode 1, matching how onCreate checks the switch when
     * the stored mode is 0.
     */
    private Preference.OnPreferenceChangeListener opModeSwitchListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean airMode = (boolean) newValue;
                    int opMode = airMode ? 0 : 1;
                    CooTwoCommunicationManager.getInstance().setOxygenRefLevel(opMode);
                    return true;
                }
            };

    private Preference.OnPreferenceChangeListener opModeListListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // The chosen entry value is parsed to a number and also used as an index into
                    // the entries. The entry values must therefore be 0, 1, 2, ... in the same
                    // order as the entries. For example, value "2" sends mode 2 and shows the
                    // third entry as the summary.
                    int opMode = Integer.valueOf(value.toString());
                    CooTwoCommunicationManager.getInstance().setOxygenRefLevel(opMode);
                    opModeListPref.setSummary(opModeListPref.getEntries()[opMode]);
                    return true;
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_sensor_status);

        findPreference("act_pref_status_check")
                .setFragment(SensorStatusCheckFragment.class.getName());
        findPreference("act_pref_calibrate_co")
                .setFragment(CalibrateCoSettingsFragment.class.getName());
        // Both sensor entries and both calibration entries name the same fragment class. The pairs
        // differ only in the suffix after the colon.
        findPreference("act_pref_o2_sensor")
                .setFragment(SensorReplaceFragment.class.getName() + ":" + "o2");
        findPreference("act_pref_co_sensor")
                .setFragment(SensorReplaceFragment.class.getName() + ":" + "co");
        findPreference("act_pref_calibrate_o2")
                .setFragment(CalibrationCheckFragment.class.getName() + ":" + "o2");
        findPreference("act_pref_calib_check_co")
                .setFragment(CalibrationCheckFragment.class.getName() + ":" + "co");

        if (NitroxBuddyCommunicationManager.getInstance() != null &&
                NitroxBuddyCommunicationManager.getInstance().isConnected()) {
            getPreferenceScreen().removePreference(findPreference("cat_pref_co_sensor"));
            getPreferenceScreen().removePreference(findPreference("pref_status_op_mode"));
            getPreferenceScreen().removePreference(findPreference("pref_status_op_mode_2"));
        }
        else if (CooTwoCommunicationManager.getInstance() != null &&
                CooTwoCommunicationManager.getInstance().isConnected()) {
            SwitchPreference opModeSwitch = (SwitchPreference) findPreference("pref_status_op_mode");
            opModeListPref = (ListPreference) findPreference("pref_status_op_mode_2");
            int opMode = AppPreferences.getCooTwoOpMode(getActivity());
            int coVersion = AppPreferences.getCooTwoDeviceType(getActivity());
            // A device type of zero or below keeps neither operating-mode control. Type 1 gets the
            // on/off switch, and any higher type gets the list.
            if (coVersion <= 0) {
                getPreferenceScreen().removePreference(opModeSwitch);
                getPreferenceScreen().removePreference(opModeListPref);
            }
            else if (coVersion == 1) {
                opModeSwitch.setChecked(opMode == 0);
                getPreferenceScreen().removePreference(opModeListPref);
                opModeSwitch.setOnPreferenceChangeListener(opModeSwitchListener);
            }
            else {
                getPreferenceScreen().removePreference(opModeSwitch);
                // The stored mode indexes both the entry values and the entries. It must lie
                // within the list's range, or the lookup throws.
                opModeListPref.setValue(opModeListPref.getEntryValues()[opMode].toString());
                opModeListPref.setSummary(opModeListPref.getEntries()[opMode]);
                opModeListPref.setOnPreferenceChangeListener(opModeListListener);
            }
        }
    }
}
