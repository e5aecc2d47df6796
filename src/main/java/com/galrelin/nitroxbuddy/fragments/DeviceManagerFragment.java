/*
 * Builds the device management screen with scan, disconnect, reset, device-list, proximity and
 * auto-disconnect entries. Scan, reset and list entries open other fragments by class name.
 * Disconnect and the auto-disconnect options act on whichever of the two communication manager
 * singletons exist. Disconnect is enabled on resume only while one manager is connected, and is
 * disabled after a disconnect. The auto-disconnect switch and timer share one listener, which
 * combines the changed value with the stored value of the other option and pushes both to each
 * existing manager.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.DeviceListFragment;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;

public class DeviceManagerFragment extends PreferenceFragment
{

    /**
     * Shows the range as a plain integer; %d needs newValue to be an integer type, as the stored
     * range passed from onCreate is.
     */
    private Preference.OnPreferenceChangeListener byProximityChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(String.format("%d", newValue));
            return true;
        }
    };

    /**
     * NitroxBuddy is checked first, so when both managers are connected one click disconnects only
     * NitroxBuddy; a second click is then blocked because the entry is disabled.
     */
    private Preference.OnPreferenceClickListener disconnectClickListener = new Preference.OnPreferenceClickListener()
    {
        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if(NitroxBuddyCommunicationManager.getInstance() != null && NitroxBuddyCommunicationManager.getInstance().isConnected()) {
                NitroxBuddyCommunicationManager.getInstance().disconnect();
                findPreference("act_device_disconnect").setEnabled(false);
            }
            else if(CooTwoCommunicationManager.getInstance() != null && CooTwoCommunicationManager.getInstance().isConnected()) {
                CooTwoCommunicationManager.getInstance().disconnect();
                findPreference("act_device_disconnect").setEnabled(false);
            }
            else
                Toast.makeText(getActivity(),R.string.toast_error_not_connected,Toast.LENGTH_LONG).show();
            return false;
        }
    };

    private Preference.OnPreferenceChangeListener autoDisconnectChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            int minutes = 3; // defaults for any other key
            boolean enabled = true;
            // While this listener runs the new value is not yet saved, so the changed option comes
            // from newValue and the other option is read from stored preferences.
            if(preference.getKey().equals("device_manage_autodisconnect")) {
                enabled = (Boolean) newValue;
                minutes = AppPreferences.getAutoDisconnectTimer(getActivity());
            }
            else if(preference.getKey().equals("device_manage_autodisconnect_timer")) {
                enabled = AppPreferences.isAutoDisconnect(getActivity());
                // The timer preference must supply an Integer for this cast.
                minutes = (Integer) newValue;
                findPreference("device_manage_autodisconnect_timer").setSummary(
                        String.format(getString(R.string.lbl_format_minutes),minutes));
            }
            // Managers take seconds, e.g. a 3-minute timer becomes 180 seconds.
            int seconds = minutes * 60;
            // Each existing manager gets the setting whether or not it is connected.
            if(NitroxBuddyCommunicationManager.getInstance() != null)
                 NitroxBuddyCommunicationManager.getInstance().setAutoDisconnect(enabled,seconds);
            if(CooTwoCommunicationManager.getInstance() != null)
                CooTwoCommunicationManager.getInstance().setAutoDisconnect(enabled,seconds);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_device_manager);

        // Both scan entries open ScanFragment.
        findPreference("act_device_scan").setFragment(ScanFragment.class.getName());
        findPreference("act_device_scan_rssi").setFragment(ScanFragment.class.getName());
        findPreference("act_device_disconnect").setOnPreferenceClickListener(disconnectClickListener);
        findPreference("act_device_reset").setFragment(ResetFragment.class.getName());
        findPreference("act_device_list").setFragment(DeviceListFragment.class.getName());

        findPreference("device_manage_byproximity_range").setOnPreferenceChangeListener(byProximityChangeListener);
        // Called directly once so the summary shows the stored range before any change; its return
        // value is ignored.
        byProximityChangeListener.onPreferenceChange(
                findPreference("device_manage_byproximity_range"),AppPreferences.getProximityRange(getActivity()));

        findPreference("device_manage_autodisconnect").setOnPreferenceChangeListener(autoDisconnectChangeListener);
        findPreference("device_manage_autodisconnect_timer").setOnPreferenceChangeListener(autoDisconnectChangeListener);
        // The listener sets this summary only on change, so the stored timer is shown here at
        // startup.
        findPreference("device_manage_autodisconnect_timer").setSummary(
                String.format(getString(R.string.lbl_format_minutes),AppPreferences.getAutoDisconnectTimer(getActivity())));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Recomputed on every resume because the connection can change while another screen is
        // shown.
        boolean enabled = ((NitroxBuddyCommunicationManager.getInstance() != null && NitroxBuddyCommunicationManager.getInstance().isConnected()) ||
                (CooTwoCommunicationManager.getInstance() != null && CooTwoCommunicationManager.getInstance().isConnected()));
        findPreference("act_device_disconnect").setEnabled(enabled);
    }
}
