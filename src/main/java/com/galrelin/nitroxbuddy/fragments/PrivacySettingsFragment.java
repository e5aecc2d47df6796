/*
 * Builds the sensor settings screen: it links each entry to its fragment class, chooses a
 * communication manager, reconnects to the saved device address if needed, and drives the private
 * mode switch. The manager is NitroxBuddyCommunicationManager or CooTwoCommunicationManager,
 * whichever is connected, or else the one matching the stored device type. When
 * NitroxBuddyCommunicationManager is used, the display, logging and diagnostic entries are
 * removed. Turning private mode on asks for a password in a dialog. Cancelling, dismissing or
 * giving an empty password puts the switch and privateModeEnabled back to what the manager
 * reports. Turning it off calls disablePrivateMode at once.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.StringUtils;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;

public class PrivacySettingsFragment extends PreferenceFragment {

    private SwitchPreference privateModePref;

    /**
     * The private mode state the switch last acted on. It is compared with each new value, so a
     * repeated value changes nothing.
     */
    private boolean privateModeEnabled;

    /**
     * Set once in onCreate and used by every private mode action afterwards.
     */
    private BaseCommunicationManager commManager;

    private Preference.OnPreferenceChangeListener privateModeListener =
            new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean value = (boolean) newValue;

                    // The exclusive-or is true only when the new value differs from the tracked
                    // state.
                    if (privateModeEnabled ^ value) {
                        // Updated before the dialog is shown; cancelling restores it.
                        privateModeEnabled = value;
                        if (value) {

                            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            // The password field is the dialog's only view. okClick reads its text
                            // when the positive button is pressed.
                            final EditText input = new EditText(getActivity());

                            DialogInterface.OnClickListener cancelClick =
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The switch and the tracked flag are restored to what
                                            // the manager reports, so the next toggle acts again.
                                            privateModeEnabled = commManager.isPrivateModeEnabled();
                                            privateModePref.setChecked(privateModeEnabled);
                                            dialog.cancel();
                                        }
                                    };
                            DialogInterface.OnClickListener okClick =
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int which) {
                                            String password = input.getText().toString();
                                            // An empty password shows an error toast and then
                                            // takes the cancel path, so the switch returns to the
                                            // manager's reported state.
                                            if (StringUtils.isEmpty(password)) {
                                                String error = getActivity().getResources().getString(R.string.toast_error_invalid_password);
                                                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                                                cancelClick.onClick(dialog, which);
                                            }
                                            else {
                                                // The tracked flag was already set to true above, so
                                                // the switch stays on after the dialog closes.
                                                commManager.enablePrivateMode(password);
                                                dialog.dismiss();
                                            }
                                        }
                                    };

                            // Cancel, OK and the cancel listener all refer to the same
                            // cancelClick, so each way of leaving without a password restores the
                            // switch identically.
                            alert.setNegativeButton(android.R.string.cancel, cancelClick);
                            alert.setPositiveButton(android.R.string.ok, okClick);
                            alert.setMessage(R.string.dialog_privacy_message);
                            alert.setTitle(R.string.dialog_privacy_title);
                            alert.setView(input);
                            // Back or a tap outside cancels as the cancel button does.
                            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancelClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                            alert.show();
                        }
                        else {
                            // Turning private mode off needs no password and no confirmation.
                            commManager.disablePrivateMode();
                        }
                    }
                    // The new switch value is always accepted. Any restore from the dialog happens
                    // afterwards through setChecked.
                    return true;
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_sensor);

        privateModePref = (SwitchPreference) findPreference("pref_private_mode");

        // Each entry opens its fragment by class name. Entries removed below for
        // NitroxBuddyCommunicationManager keep their links but are no longer shown.
        findPreference("act_pref_device_info")
                .setFragment(DeviceInfoFragment.class.getName());
        findPreference("act_pref_monitor")
                .setFragment(MonitorSettingsFragment.class.getName());
        findPreference("act_pref_date")
                .setFragment(SensorDateFragment.class.getName());
        findPreference("act_pref_register")
                .setFragment(ProductRegistrationFragment.class.getName());
        findPreference("act_pref_display")
                .setFragment(DisplaySettingsFragment.class.getName());
        findPreference("act_pref_logging")
                .setFragment(SensorLoggingFragment.class.getName());
        findPreference("act_sensor_status")
                .setFragment(SensorStatusFragment.class.getName());
        findPreference("act_sensor_diagnostic")
                .setFragment(CooTwoDiagnosticFragment.class.getName());

        // NitroxBuddyCommunicationManager is checked first, so when both managers report a
        // connection it is the one used.
        if (NitroxBuddyCommunicationManager.getInstance() != null &&
                NitroxBuddyCommunicationManager.getInstance().isConnected()) {
            commManager = NitroxBuddyCommunicationManager.getInstance();
            getPreferenceScreen().removePreference(findPreference("act_pref_display"));
            getPreferenceScreen().removePreference(findPreference("act_pref_logging"));
            getPreferenceScreen().removePreference(findPreference("act_sensor_diagnostic"));
        }
        else if (CooTwoCommunicationManager.getInstance() != null &&
                CooTwoCommunicationManager.getInstance().isConnected()) {
            commManager = CooTwoCommunicationManager.getInstance();
        }
        else {
            // Nothing connected (e.g. the screen rebuilt after a drop): the manager of the last
            // device, which the lines below reconnect.
            commManager = AppPreferences.getDeviceType(getActivity()).equals("GalreLinNitroxbuddy") ?
                    NitroxBuddyCommunicationManager.getInstance() : CooTwoCommunicationManager.getInstance();
        }

        // A reconnect is tried only when an address was saved. With an empty one, the manager
        // stays disconnected and the screen still shows.
        if (!commManager.isConnected()) {
            String address = AppPreferences.getDeviceAddress(getActivity());
            if (!StringUtils.isEmpty(address))
                commManager.connect(address);
        }
        // The switch is forced on only when private mode is already enabled. Otherwise it keeps
        // the state it was given when the preferences were loaded.
        if (commManager.isPrivateModeEnabled())
            privateModePref.setChecked(true);
        // The tracked flag starts from the manager, not from the switch, so the first toggle is
        // compared with the device's real state.
        privateModeEnabled = commManager.isPrivateModeEnabled();

        privateModePref.setOnPreferenceChangeListener(privateModeListener);
    }
}
