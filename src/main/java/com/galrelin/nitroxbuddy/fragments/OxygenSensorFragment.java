/*
 * Lets the user record a new oxygen sensor's lifetime on the connected device. A button opens a
 * number picker; the picked month count becomes an expiry time that is sent, together with the
 * current time, through whichever communication manager is connected. Both managers are looked up
 * again in each onResume, so the listener uses the instances current when the screen was last
 * shown.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.ui.dialogs.NumberPickerDialog;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;

import java.util.Calendar;

public class OxygenSensorFragment extends Fragment {

	private View rootView;
	private Button enterLifetimeButton;
	
	/**
	 * Refreshed in onResume; either may be null, which the listener checks before use.
	 */
	private NitroxBuddyCommunicationManager nitroxBuddyManager;
	private CooTwoCommunicationManager cooTwoManager;
			
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_oxygen_sensor_instructions, container, false);
		enterLifetimeButton = (Button) rootView.findViewById(R.id.btn_enter_lifetime);
		// The button is the only way into the picker; its result arrives in oxygenResetListener.
		enterLifetimeButton.setOnClickListener(enterLifetimeClickListener);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetched here rather than in onCreateView so a connection made while the screen was
		// hidden is seen on return.
		nitroxBuddyManager = NitroxBuddyCommunicationManager.getInstance();
		cooTwoManager = CooTwoCommunicationManager.getInstance();
	}
	
	private View.OnClickListener enterLifetimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final NumberPickerDialog picker = new NumberPickerDialog(getActivity(), oxygenResetListener, 12, 1, 24);
			picker.show();
		}	
	};
	
	private NumberPickerDialog.OnNumberSetListener oxygenResetListener = new NumberPickerDialog.OnNumberSetListener() {
		@Override
		public void onNumberSet(final NumberPicker picker, final int months) {
			// Writes the current time and the time shifted by the picked number of months to whichever device is connected
			if (nitroxBuddyManager != null && nitroxBuddyManager.isConnected()) {
				final Clock activation = new Clock();
				final Clock expiry = new Clock();
				// The expiry date lies the picked number of months after activation. Picking
				// 6 now gives a date six months ahead.
				expiry.add(Calendar.MONTH, months);
				nitroxBuddyManager.setOxygenSensorLifetime(activation, expiry);
				ActivityHelper.showToast(getActivity(), R.string.toast_oxygen_sensor_reset);
				// Leaves this screen once the lifetime has been sent.
				getActivity().onBackPressed();
			} else if (cooTwoManager != null && cooTwoManager.isConnected()) {
				final Clock activation = new Clock();
				final Clock expiry = new Clock();
				expiry.add(Calendar.MONTH, months);
				cooTwoManager.setOxygenSensorLifetime(activation, expiry);
				ActivityHelper.showToast(getActivity(), R.string.toast_oxygen_sensor_reset);
				getActivity().onBackPressed();
			}	
		}
	};
}
