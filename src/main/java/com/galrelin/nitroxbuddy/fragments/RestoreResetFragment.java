/*
 * Lets the user pick a scanned device and run a restore on it with a password. The ScanFragment
 * declared in the layout receives a listener in onCreateView. Selecting a device opens a password
 * dialog, and OK sends the restore to the NitroxBuddy or CooTwo manager according to the device's
 * name. When the view is destroyed, the scan fragment is removed and its reference is cleared.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.util.StringUtils;
import com.galrelin.nitroxbuddy.R;

public class RestoreResetFragment extends Fragment
{
    private View rootView;
    private ScanFragment scanFragment;

    /**
     * Each selection builds its own dialog and password field; the device is captured as final so
     * the OK handler can use it after this method returns.
     */
    private ScanFragment.ScanListener scanCallback = new ScanFragment.ScanListener()
    {
        @Override
        public void onDeviceSelected(final ScannedDevice device)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText passwordField = new EditText(getActivity());

            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String password = passwordField.getText().toString();
                    // An empty password only shows a toast. Names must match exactly, case
                    // included, and any other name sends nothing and shows no message. The dialog
                    // is dismissed in every case, so a retry begins with a new selection.
                    if(StringUtils.isEmpty(password))
                        Toast.makeText(getActivity(),R.string.toast_error_invalid_password,Toast.LENGTH_LONG).show();
                    else if(device.device.getName().equals("GalreLinNitroxbuddy"))
                        NitroxBuddyCommunicationManager.getInstance().restore(device.device,password);
                    else if(device.device.getName().equals("GalreLin-cootwo") ||
                            device.device.getName().equals("GalreLin-GasAnalyzer"))
                        CooTwoCommunicationManager.getInstance().restore(device.device,password);
                    dialog.dismiss();
                }
            };

            // Cancel has no listener and only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, confirmListener);
            builder.setMessage(R.string.dialog_reset_restore_message);
            builder.setView(passwordField);
            builder.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_reset_restore, container, false);
        // The scan list is declared in the inflated layout with this id and is looked up through
        // the child fragment manager.
        scanFragment = (ScanFragment) getChildFragmentManager().findFragmentById(R.id.fragment_scan);
        // The layout must contain the scan fragment; otherwise scanFragment is null here.
        scanFragment.setListener(scanCallback);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(scanFragment != null){
            // Removed when the view goes, so inflating the layout again does not meet a leftover
            // fragment with the same id. The state may already be saved (rotation), so the loss of
            // this removal from it is allowed.
            getChildFragmentManager().beginTransaction().remove(scanFragment).commitAllowingStateLoss();
            scanFragment = null;
        }
    }
}
