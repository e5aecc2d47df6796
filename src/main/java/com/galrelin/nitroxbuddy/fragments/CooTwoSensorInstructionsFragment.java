/*
 * Shows how to replace the CO sensor, and lets the user record a new sensor lifetime on the
 * connected cootwo device. The instruction labels get HTML-formatted text with clickable links.
 * The button writes a 24-month lifetime through the manager fetched in onResume, shows a toast and
 * navigates back.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;

import java.util.Calendar;

public class CooTwoSensorInstructionsFragment extends Fragment {

    // Communication
    private CooTwoCommunicationManager cooTwoManager;

    /**
     * Kept so the instruction labels can be found after inflation.
     */
    private View rootView;
    private Button enterLifetimeButton;

    /**
     * Creates the view hierarchy, and populates UI elements.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_co_sensor_instructions, container, false);

        // The click handler depends on cooTwoManager, which is only set in onResume, after this
        // view exists.
        enterLifetimeButton = (Button) rootView.findViewById(R.id.btn_enter_lifetime);
        enterLifetimeButton.setOnClickListener(enterLifetimeClickListener);

        ((TextView)rootView.findViewById(R.id.lbl_sensor_replace_howto_1)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)rootView.findViewById(R.id.lbl_sensor_replace_howto_1)).setText(Html.fromHtml(getResources().getString(R.string.lbl_replace_sensor_co_howto_1)));

        ((TextView)rootView.findViewById(R.id.lbl_sensor_replace_howto_3)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)rootView.findViewById(R.id.lbl_sensor_replace_howto_3)).setText(Html.fromHtml(getResources().getString(R.string.lbl_replace_sensor_co_howto_3)));

        return rootView;
    }

    @Override
    public void onResume() {
        // The manager is fetched again on each resume, so the click handler uses the current
        // singleton, which may be null.
        super.onResume();

        // Collect references
        cooTwoManager = CooTwoCommunicationManager.getInstance();

    }

    /**
     * Send the command to reset the sensor lifetime.
     */
    private final View.OnClickListener enterLifetimeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // With no manager or no connection the click does nothing: no toast, no write and no
            // navigation.
            if(cooTwoManager != null && cooTwoManager.isConnected()) {

                Clock startDate = new Clock();
                Clock endDate = new Clock();
                // endDate is a second fresh Clock moved 24 calendar months forward, so the
                // lifetime spans two years from its start value.
                endDate.add(Calendar.MONTH, 24);

                // Store sensor information
                cooTwoManager.setCoSensorLifetime(startDate, endDate);
                // The toast and the back navigation follow the lifetime call right away, without
                // waiting for any reply from the device.
                ActivityHelper.showToast(getActivity(), R.string.toast_co_sensor_reset);

                // Go back
                getActivity().onBackPressed();


            }

        }

    };



}
