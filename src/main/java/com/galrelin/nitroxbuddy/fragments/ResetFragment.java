/*
 * Offers two buttons that open the restore screen and the master-reset screen, each by passing the
 * target fragment's class name to the hosting SettingsActivity.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;

public class ResetFragment extends Fragment
{
    private View rootView;
    private Button recoverButton;
    private Button masterResetButton;

    /**
     * The cast requires this fragment to be hosted by SettingsActivity; any other host throws
     * ClassCastException on click.
     */
    private View.OnClickListener recoverClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            ((SettingsActivity)getActivity()).showFragment(RestoreResetFragment.class.getName());
        }
    };

    private View.OnClickListener masterResetClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            ((SettingsActivity)getActivity()).showFragment(MasterResetFragment.class.getName());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_reset, container, false);

        // Both ids must exist in fragment_reset, or the listener calls below fail on null.
        recoverButton = (Button) rootView.findViewById(R.id.btn_recover);
        masterResetButton = (Button) rootView.findViewById(R.id.btn_master_reset);

        recoverButton.setOnClickListener(recoverClickListener);
        masterResetButton.setOnClickListener(masterResetClickListener);

        return rootView;
    }
}
