/*
 * Shows a connected device's identity in a preference screen and lets the user rename it. On each
 * resume it picks a communication manager, registers as device-info and serial-number listener,
 * and requests both values. The answers arrive through the two callbacks and fill the matching
 * rows. The name row is edited locally and is also written to the device while connected.
 * Listeners are removed on pause, so the callbacks only update the screen between resume and
 * pause.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.bluebuddy.model.DeviceInfo;
import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands.ProfileField;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.nitroxbuddy.R;

public class DeviceInfoFragment extends PreferenceFragment implements BaseCommunicationManager.DeviceInfoListener, BaseCommunicationManager.SerialNumberListener
{

    /**
     * Chosen in onResume and kept so onPause unregisters from the same instance it registered
     * with; null before the first resume, or if the chosen singleton is null.
     */
    private BaseCommunicationManager communicationManager;
    private EditTextPreference deviceNamePreference;

    /**
     * Copies each DeviceInfo field into the summary of the row with the matching key; each key
     * must exist in prefs_device_info or findPreference returns null.
     */
    @Override
    public void onDeviceInfoUpdated(DeviceInfo deviceInfo)
    {
        findPreference("info_manufacturer").setSummary(deviceInfo.manufacturer);
        findPreference("info_model").setSummary(deviceInfo.model);
        findPreference("info_uid").setSummary(deviceInfo.uid);
        findPreference("info_firmware").setSummary(deviceInfo.firmware);
        findPreference("info_hardware").setSummary(deviceInfo.hardware);
        findPreference("info_software").setSummary(deviceInfo.software);
    }

    /**
     * The same listener can deliver other profile fields; only SerialNumber fills the serial row
     * and any other field is ignored.
     */
    @Override
    public void onSerialNumberUpdate(String serialNumber, ProfileField field) {
        if (field == ProfileField.SerialNumber) {
            findPreference("info_serial").setSummary(serialNumber);
        }
    }

    /**
     * Returning true lets the preference store the new name even when disconnected; the name is
     * sent to the device as DeviceName only while a manager is connected.
     */
    private Preference.OnPreferenceChangeListener deviceNameChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            String value = newValue.toString();
            deviceNamePreference.setSummary(value);
            if(communicationManager != null && communicationManager.isConnected())
                communicationManager.setStringField(ProfileField.DeviceName,value);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_device_info);

        // The cast relies on pref_info_name being an EditTextPreference in the XML resource.
        deviceNamePreference = (EditTextPreference) findPreference("pref_info_name");
        deviceNamePreference.setOnPreferenceChangeListener(deviceNameChangeListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(communicationManager != null) {
            communicationManager.unregisterDeviceInfoListener(this);
            communicationManager.unregisterSerialNumberListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        {
            // CooTwo is chosen only when it exists and is connected; otherwise NitroxBuddy is
            // taken even if it is disconnected, and the check below then skips all registration.
            if(CooTwoCommunicationManager.getInstance() != null && CooTwoCommunicationManager.getInstance().isConnected())
                communicationManager = CooTwoCommunicationManager.getInstance();
            else
                communicationManager = NitroxBuddyCommunicationManager.getInstance();
            if(communicationManager != null && communicationManager.isConnected()) {
                communicationManager.registerDeviceInfoListener(this);
                communicationManager.registerSerialNumberListener(this);
                communicationManager.requestDeviceInfo();
                // The name row shows the device name, the one written back as DeviceName; the
                // serial row is filled when the requested field comes back.
                String deviceName = communicationManager.getDeviceName();
                communicationManager.setField(ProfileField.SerialNumber);
                deviceNamePreference.setSummary(deviceName);
                // Text is set as well as the summary, so the edit dialog opens on the device's
                // current name rather than the last stored value.
                deviceNamePreference.setDefaultValue(deviceName);
                deviceNamePreference.setText(deviceName);
            }
        }
    }
}
