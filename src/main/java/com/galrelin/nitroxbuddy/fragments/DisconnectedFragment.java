/*
 * Shows the download screen's disconnected state, driven entirely by the saved device type, name
 * and address in AppPreferences. updateConnectionStatus fills the layout: a settings button, a
 * reconnect button shown only when a device type is saved, a label with the last paired device's
 * name and an icon chosen from its type, and a message that depends on whether anything was
 * paired. The reconnect listener picks the communication manager from the same saved type and
 * connects to the saved address.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoDevice;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.StringUtils;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;

public class DisconnectedFragment extends Fragment {
	
	/**
	 * Null until onCreateView inflates the layout, so updateConnectionStatus does nothing if it is
	 * called earlier.
	 */
	private View rootView;
			
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_download_disconnected, container, false);
		updateConnectionStatus();
		return rootView;
	}	
		
	/**
	 * Rebuilds every dynamic part of the view from saved preferences; being protected, it can be
	 * called again to refresh the screen after a pairing changes.
	 */
	protected void updateConnectionStatus() {
		if (rootView != null) {
			final String deviceType = AppPreferences.getDeviceType(getActivity());
			
			rootView.findViewById(R.id.btn_settings).setOnClickListener(settingsClickListener);

			final View reconnectButton = rootView.findViewById(R.id.btn_reconnect);
			reconnectButton.setOnClickListener(reconnectClickListener);
			// A non-empty saved type is the only signal that a device was paired before, so it
			// alone decides whether reconnecting is offered.
			if (!StringUtils.isEmpty(deviceType)) {
				reconnectButton.setVisibility(View.VISIBLE);		
			} else {
				reconnectButton.setVisibility(View.GONE);
			}
			
			final View lastLabel = rootView.findViewById(R.id.lbl_last);
			if (lastLabel != null && lastLabel instanceof TextView) {
				final TextView lastLabelView = (TextView) lastLabel;
				if (!StringUtils.isEmpty(deviceType)) {
					// Each known type string maps to its own drawable on the label's left side;
					// types are compared exactly, case included.
					if (deviceType.equals("GalreLin-bluebuddy")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_bluebuddy_128, 0, 0, 0);
					} else if (deviceType.equals("GalreLin-techbuddy")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_techbuddy_128, 0, 0, 0);
					} else if (deviceType.equals("GalreLinNitroxbuddy")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_nitroxbuddy_128, 0, 0, 0);
					} else if (deviceType.equals("GalreLin-cootwo")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_cootwo_128, 0, 0, 0);
					} else if (deviceType.equals("maxtec dive buddy")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_maxtec_128, 0, 0, 0);
					} else if (deviceType.equals("GalreLin-DCbuddy")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_dcbuddy_128, 0, 0, 0);
					} else if (deviceType.equals("GalreLin-SmartBuddy") || deviceType.equals("SmartDiveBuddy")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_sdb_128, 0, 0, 0);
					} else if (deviceType.equals("GalreLin-blueWave")) {
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_help_light, 0, 0, 0);
					} else if (deviceType.equals("GalreLin-GasAnalyzer")) {	
						// The analyzer model is read from the saved device record rather than from
						// the type string.
						final DeviceRecord record = AppPreferences.getCommunicationDevice(getActivity());
						CooTwoDevice device = null;
						if (record != null) {
							// A record of another class makes the cast throw, which is caught and
							// leaves device null, so the fallback icon below is used.
							try {
								device = (CooTwoDevice) record;
							} catch (Exception e) {
								device = null;
							}
						}

						// The first byte of the manufacturer data tells which analyzer model was paired
						if (device != null && device.manufacturerData != null) {
							// Values other than 1, 2 and 3 match no case, so the label keeps
							// whatever drawable it already had.
							switch (device.manufacturerData.getField(0)) {
							case 1:
								lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_cootwo_128, 0, 0, 0);
								break;
							case 2:
								lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_monox_128, 0, 0, 0);		
								break;
							case 3:
								lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_nitroxbuddy2_128, 0, 0, 0);
								break;
							}
						} else {
							// Without a usable record or manufacturer data, this icon is the
							// default for this type.
							lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computer_nitroxbuddy2_128, 0, 0, 0);							
						}
					} else {
						// Any unrecognised type still shows the device name, with a generic help
						// icon.
						lastLabelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_help_light, 0, 0, 0);
					}
					lastLabelView.setText(AppPreferences.getDeviceName(getActivity()));
				} else {
					// Passing 0 for all four positions removes any icon left from an earlier call.
					lastLabelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);		
					lastLabelView.setText(R.string.lbl_paired_none);
				}
			}
			
			final TextView messageView = (TextView) rootView.findViewById(R.id.lbl_message);
			if (messageView != null) {
				if (!StringUtils.isEmpty(deviceType)) {
					messageView.setText(R.string.lbl_download_connect_re);
				} else {
					messageView.setText(R.string.lbl_download_connect_new);
				}
			}
		}		
	}
	
	/**
	 * Opens the settings screen.
	 */
	protected View.OnClickListener settingsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);		
		}
	};
	
	/**
	 * Reconnects to the last saved device when the manager for its type is not already connected.
	 */
	protected View.OnClickListener reconnectClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final String deviceType = AppPreferences.getDeviceType(getActivity());
			
			final BaseCommunicationManager manager;
			// A null type or any type other than these two falls through to the Nitrox manager.
			if (deviceType != null && (deviceType.equals("GalreLin-cootwo") || deviceType.equals("GalreLin-GasAnalyzer"))) {
				manager = CooTwoCommunicationManager.getInstance();			
			} else {
				manager = NitroxBuddyCommunicationManager.getInstance();
			}
			
			if (manager != null && !manager.isConnected()) {
				final String address = AppPreferences.getDeviceAddress(getActivity());
				// With no saved address there is nothing to connect to, so the click does nothing.
				if (!StringUtils.isEmpty(address)) {
					manager.connect(address);
				}
			}
		}
	};
}
