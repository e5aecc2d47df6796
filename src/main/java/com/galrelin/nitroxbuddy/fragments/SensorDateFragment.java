/*
 * Reads and sets the device clock through whichever communication manager is connected, checking
 * NitroxBuddy before CooTwo. onCreate registers dateCallback and requests the date, with both date
 * items inactive until a reply arrives. The callback then shows the formatted date, closes any
 * progress dialog and re-enables the items. Tapping the set item sends the phone's current clock
 * and shows a progress dialog, which the next date reply dismisses. onDestroy removes the
 * callback.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;

import java.text.SimpleDateFormat;

public class SensorDateFragment extends PreferenceFragment {
	/**
	 * Stays null when neither manager is connected. In that case dateCallback is never registered,
	 * so the date items are never re-enabled.
	 */
	private BaseCommunicationManager activeManager;
	
	private Preference.OnPreferenceClickListener syncClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			activeManager.setDeviceDate(new Clock());
			ProgressDialogHelper.show(getActivity());
			// Returning false leaves the click to the default preference handling.
			return false;
		}
	};
	
	private Preference.OnPreferenceClickListener readDateClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			activeManager.requestDeviceDate();
			return false;
		}
	};
	
	private BaseCommunicationManager.DateListener dateCallback = new BaseCommunicationManager.DateListener() {
		@Override
		public void onDateReceived(Clock date) {
			// The date is formatted with the locale's default date-time pattern after passing it
			// through Clock.adjustFormat.
			findPreference("device_date_from").setSummary(
					Clock.adjustFormat((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance()).format(date.getTime()));
			
			if (ProgressDialogHelper.isShowing()) {
				ProgressDialogHelper.dismiss();
			}
			findPreference("device_date_from").setSelectable(true);
			findPreference("device_date_set").setEnabled(true);
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs_sensor_date);
		
		if (NitroxBuddyCommunicationManager.getInstance() != null && NitroxBuddyCommunicationManager.getInstance().isConnected()) {
			activeManager = NitroxBuddyCommunicationManager.getInstance();
		}
		else if (CooTwoCommunicationManager.getInstance() != null && CooTwoCommunicationManager.getInstance().isConnected()) {
			activeManager = CooTwoCommunicationManager.getInstance();
		}
		
		if (activeManager != null) {
			activeManager.registerDateListener(dateCallback);
			activeManager.requestDeviceDate();
		}

		// Both items start inactive and are enabled only by the first date reply.
		findPreference("device_date_from").setSelectable(false);
		findPreference("device_date_set").setEnabled(false);

		findPreference("device_date_from").setOnPreferenceClickListener(readDateClickListener);
		findPreference("device_date_set").setOnPreferenceClickListener(syncClickListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (activeManager != null) {
			activeManager.unregisterDateListener(dateCallback);
		}
	}
}
