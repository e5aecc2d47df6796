/*
 * Lists the CooTwo sensor's status flags as preference rows. onCreate shows a connecting
 * placeholder and, if a device is connected, registers statusListener and requests one sample. On
 * the first sample the listener unregisters itself, clears the screen and adds a row for each set
 * flag, or a single OK row. Each row keeps its detail-text resource and flag in its extras.
 * Tapping a row opens a dialog whose extra button depends on the flag: calibrate, buy or replace a
 * sensor, or contact support. The refresh menu item repeats the request cycle.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.codec.Telemetry.TelemetryFlags;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;

public class SensorStatusCheckFragment extends PreferenceFragment {
	private CooTwoCommunicationManager cooTwoManager;

	/**
	 * Each navigation listener casts the host to SettingsActivity and hands showFragment a
	 * fragment class name.
	 */
	private DialogInterface.OnClickListener coCalibrateListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((SettingsActivity)getActivity()).showFragment(CalibrateCoSettingsFragment.class.getName());
		}
		
	};
	
	private DialogInterface.OnClickListener o2CalibrateListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((SettingsActivity)getActivity()).showFragment(CalibrationFragment.class.getName());
		}
		
	};
	
	/**
	 * The CO and O2 buy listeners open the same store link resource.
	 */
	private DialogInterface.OnClickListener buyCoSensorListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dialog_expired_sensor_warning_store_link)));
			startActivity(intent);
		}
	};
	
	/**
	 * The ":co" suffix is appended to the class name passed to showFragment; the O2 variant uses
	 * ":o2".
	 */
	private DialogInterface.OnClickListener replaceCoSensorListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((SettingsActivity)getActivity()).showFragment(SensorReplaceFragment.class.getName()+":co");
		}
	};
	
	private DialogInterface.OnClickListener buyO2SensorListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.dialog_expired_sensor_warning_store_link)));
			startActivity(intent);
		}
		
	};
	
	private DialogInterface.OnClickListener replaceO2SensorListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((SettingsActivity)getActivity()).showFragment(SensorReplaceFragment.class.getName()+":o2");
		}
	};
	
	/**
	 * Opens a fixed support web page in a browser.
	 */
	private DialogInterface.OnClickListener customerSupportListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent =	new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.vendor.example/"));	
			startActivity(intent);
		}
		
	};
	
	private CooTwoCommunicationManager.SampleListener statusListener = new CooTwoCommunicationManager.SampleListener() {
		@Override
		public void onSampleReceived(Telemetry telemetry) {
			// Only one sample is needed to build the status list
			cooTwoManager.unregisterSampleListener(this);
			getPreferenceScreen().removeAll();
			
			// flags is a bit mask. With no bits set, a single OK row is added with description id
			// 0, which the click handler treats as having no dialog.
			if (telemetry.flags == TelemetryFlags.NONE) {
				addStatusPreference(R.string.lbl_sensor_status_ok, 0, TelemetryFlags.NONE);
			}
			else {
				// Each bit is tested separately, so several rows can appear in the fixed order of
				// these checks. For example, BATTERY and O2_LIFE together give a battery row
				// followed by an O2 life row.
				if ((telemetry.flags & TelemetryFlags.BATTERY) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_battery, R.string.lbl_sensor_status_battery_detail, TelemetryFlags.BATTERY);
				}
				
				if ((telemetry.flags & TelemetryFlags.CO_CALIBRATION) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_co_calibration, R.string.lbl_sensor_status_co_calibration_detail, TelemetryFlags.CO_CALIBRATION);
				}
				
				if ((telemetry.flags & TelemetryFlags.CO_LIFE) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_co_life, R.string.lbl_sensor_status_co_life_detail, TelemetryFlags.CO_LIFE);
				}

				if ((telemetry.flags & TelemetryFlags.CO_RANGE) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_co_range, R.string.lbl_sensor_status_co_range_detail, TelemetryFlags.CO_RANGE);
				}
				
				if ((telemetry.flags & TelemetryFlags.O2_AUTORANGING) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_o2_autoranging, R.string.lbl_sensor_status_o2_autoranging_detail, TelemetryFlags.O2_AUTORANGING);
				}

				if ((telemetry.flags & TelemetryFlags.O2_FACTORY_CAL) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_o2_factory_cal, R.string.lbl_sensor_status_o2_factory_cal_detail, TelemetryFlags.O2_FACTORY_CAL);
				}

				if ((telemetry.flags & TelemetryFlags.O2_LIFE) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_o2_life, R.string.lbl_sensor_status_o2_life_detail, TelemetryFlags.O2_LIFE);
				}

				if ((telemetry.flags & TelemetryFlags.O2_USER_CAL) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_o2_user_cal, R.string.lbl_sensor_status_o2_user_cal_detail, TelemetryFlags.O2_USER_CAL);
				}

				if ((telemetry.flags & TelemetryFlags.O2_RANGE) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_o2_range, R.string.lbl_sensor_status_o2_range_detail, TelemetryFlags.O2_RANGE);
				}

				if ((telemetry.flags & TelemetryFlags.BATTERY_CAL) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_battery_cal, R.string.lbl_sensor_status_battery_cal_detail, TelemetryFlags.BATTERY_CAL);
				}

				if ((telemetry.flags & TelemetryFlags.CO_AUTORANGING) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_co_autoranging, R.string.lbl_sensor_status_co_autoranging_detail, TelemetryFlags.CO_AUTORANGING);
				}

				if ((telemetry.flags & TelemetryFlags.TEMPERATURE_RANGE) != 0) {
					addStatusPreference(R.string.lbl_sensor_status_temperature_range, R.string.lbl_sensor_status_temperature_range_detail, TelemetryFlags.TEMPERATURE_RANGE);
				}
			}
		}

		@Override
		public void onStatusChanged(int statusFlags) {
		}
	};
	
	/**
	 * Stores the detail string id under "diag_res" and the flag under "diag_type";
	 * onPreferenceTreeClick reads both back.
	 */
	private void addStatusPreference(int titleId, int descId, int type) {
		Preference statusPref = new Preference(getActivity());
		statusPref.setTitle(titleId);
		statusPref.getExtras().putInt("diag_res", descId);
		statusPref.getExtras().putInt("diag_type", type);
		getPreferenceScreen().addPreference(statusPref);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The connecting placeholder stays until a sample rebuilds the screen.
		addPreferencesFromResource(R.xml.prefs_connecting);
		
		cooTwoManager = CooTwoCommunicationManager.getInstance();
		if (cooTwoManager != null && cooTwoManager.isConnected()) {
			cooTwoManager.registerSampleListener(statusListener);
			cooTwoManager.requestCurrentSample();
		}
		
		// Without this call, onCreateOptionsMenu is not invoked and the refresh item never
		// appears.
		setHasOptionsMenu(true);
	}

	@Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        super.onCreateOptionsMenu(menu, inflater);  
        inflater.inflate(R.menu.fragment_c2_status_check, menu);  
    } 
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		if (cooTwoManager != null) {
			// Covers the case where no sample arrived before detaching, which leaves the listener
			// still registered.
			cooTwoManager.unregisterSampleListener(statusListener);
		}
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retVal = true; 
	    switch (item.getItemId()){
	    // Refresh registers the listener again, requests a new sample and resets the screen to the
	    // placeholder.
	    case R.id.menuitem_refresh:
	    	if (cooTwoManager != null) {
	    		cooTwoManager.registerSampleListener(statusListener);
	    		cooTwoManager.requestCurrentSample();
	    	}
			getPreferenceScreen().removeAll();
			addPreferencesFromResource(R.xml.prefs_connecting);
            break;
	    default:
	    	retVal = super.onOptionsItemSelected(item);
	    }   
	    return retVal;
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// peekExtras does not create a bundle, so rows without extras, such as placeholder rows,
		// are skipped.
		Bundle prefExtras = preference.peekExtras();
		if (prefExtras != null) {
			int title = preference.getTitleRes();
			int message = prefExtras.getInt("diag_res");
			int type = prefExtras.getInt("diag_type");
			
			// A description id of 0, as used by the OK row, shows no dialog.
			if (message != 0) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(android.R.string.ok, null);
				builder.setCancelable(true);
			
				// The first four branches match a row's single flag exactly. The last one masks
				// with MANUFACTURER, so any flag sharing a bit with it gets a support button.
				// Other flags get only the OK button.
				if (type == TelemetryFlags.CO_CALIBRATION) {
					builder.setPositiveButton(R.string.dialog_sensor_calibrate_now, coCalibrateListener);
				}
				else if (type == TelemetryFlags.O2_USER_CAL) {
					builder.setPositiveButton(R.string.dialog_sensor_calibrate_now, o2CalibrateListener);
				}
				else if (type == TelemetryFlags.CO_LIFE) {
					builder.setPositiveButton(R.string.dialog_sensor_buy_now, buyCoSensorListener);	
					builder.setNeutralButton(R.string.dialog_sensor_replace_now, replaceCoSensorListener);
				}
				else if (type == TelemetryFlags.O2_LIFE) {
					builder.setPositiveButton(R.string.dialog_sensor_buy_now, buyO2SensorListener);	
					builder.setNeutralButton(R.string.dialog_sensor_replace_now, replaceO2SensorListener);
				}
				else if ((type & TelemetryFlags.MANUFACTURER) != TelemetryFlags.NONE) {
					builder.setPositiveButton(R.string.dialog_sensor_customer_support, customerSupportListener);
				}
				
				builder.show();
			}
		}
		
		// The superclass result is returned whether or not a dialog was shown.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
