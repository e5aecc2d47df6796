/*
 * Shows live device readings as preference summaries. onCreate loads the preference screen and
 * finds its entries. With a NitroxBuddy connected, it shows the battery and points the CooTwo-only
 * entries at the promo screen. With a CooTwo connected instead, it removes entries according to
 * the op mode. onResume registers listeners on the connected manager, checking NitroxBuddy first,
 * and starts its signal and sample monitors. The sample and connection listeners write each value
 * into the matching summary, and onPause stops the monitors and unregisters from both managers.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.codec.LogRecord;
import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.math.UnitConversions;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.CooTwoPromoActivity;

import java.util.Locale;

public class MonitorSettingsFragment extends PreferenceFragment {

	/**
	 * Each entry is found by key in onCreate from prefs_monitor, and the listeners write its
	 * summary.
	 */
	private Preference signalPref;
	private Preference batteryPref;
	private Preference mvPref;
	private Preference o2MixPref;
	private Preference coMixPref;
	private Preference airPressPref;
	private Preference airTempPref;
	private Preference statusPref;
	/**
	 * Fetched in onCreate and again in onResume. onPause and updateBatterySummary call both
	 * managers directly, so both must be non-null by then.
	 */
	private NitroxBuddyCommunicationManager communicationManager;
	private CooTwoCommunicationManager cooTwoManager;
	
	/**
	 * Millivolts are divided by 1000 before formatting, as in the monitor screen.
	 */
	private NitroxBuddyCommunicationManager.SampleListener nitroxListener = new NitroxBuddyCommunicationManager.SampleListener() {
		@Override
		public void onSample(LogRecord record) {
			mvPref.setSummary(String.format(getString(R.string.lbl_format_mV_2), record.millivolts / 1000f));
		}
	};
	
	private CooTwoCommunicationManager.SampleListener cooTwoListener = new CooTwoCommunicationManager.SampleListener() {
		@Override
		public void onSampleReceived(Telemetry sample) {

			// Each reading is shown only when its masked status bits equal NONE. Otherwise
			// the preference shows the not-OK text.
			if ((sample.flags & Telemetry.TelemetryFlags.MILLIVOLTS) == Telemetry.TelemetryFlags.NONE)
				mvPref.setSummary(String.format(getString(R.string.lbl_format_mV_2), sample.millivolts));
			else
				mvPref.setSummary(R.string.lbl_sensor_status_nok);				
			
			if ((sample.flags & Telemetry.TelemetryFlags.OXYGEN) == Telemetry.TelemetryFlags.NONE)
				o2MixPref.setSummary(String.format(getString(R.string.lbl_format_airmix), sample.oxygen));
			else
				o2MixPref.setSummary(R.string.lbl_sensor_status_nok);				
			
			if ((sample.flags & Telemetry.TelemetryFlags.CARBON_MONOXIDE) == Telemetry.TelemetryFlags.NONE) {
				if (AppPreferences.isCooTwoPpmResolution(getActivity())) {
					coMixPref.setSummary(String.format(getString(R.string.lbl_format_airmix_ppm_highres), sample.carbonMonoxide));
				} else {
					coMixPref.setSummary(String.format(getString(R.string.lbl_format_airmix_ppm_lowres), sample.carbonMonoxide));
				}
			} else {
				coMixPref.setSummary(R.string.lbl_sensor_status_nok);				
			}
			
			// Pressure and temperature have no status check. Temperature arrives in Celsius and is
			// converted to Fahrenheit when metric units are off.
			airPressPref.setSummary(String.format(getString(R.string.lbl_format_mbars), sample.airPressure));
			if (AppPreferences.isMetricUnits(getActivity())) {
				airTempPref.setSummary(String.format(getString(R.string.lbl_format_deg_cels), sample.airTemperature));
			} else {
				airTempPref.setSummary(String.format(getString(R.string.lbl_format_deg_faren), UnitConversions.celsiusToFahrenheit(sample.airTemperature)));
			}
			
			// Zero flags means every reading is fine. Otherwise each set flag adds its label in
			// fixed order. For example, BATTERY plus O2_LIFE gives the battery text, a comma, then
			// the O2 life text.
			if (sample.flags == 0) {
				statusPref.setSummary(R.string.lbl_sensor_status_ok);
			} else {
				// Flags that are non-zero but match none of the bits below leave the builder
				// empty, so the summary becomes empty.
				StringBuilder builder = new StringBuilder();

				if ((sample.flags & Telemetry.TelemetryFlags.BATTERY) != 0) {
					builder.append(getString(R.string.lbl_sensor_status_battery));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.CO_CALIBRATION) != 0) {
					// The separator is added only when text is already present, so the list never
					// starts with a comma.
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_co_calibration));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.CO_LIFE) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_co_life));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.CO_RANGE) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_co_range));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.O2_AUTORANGING) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_o2_autoranging));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.O2_FACTORY_CAL) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_o2_factory_cal));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.O2_LIFE) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_o2_life));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.O2_USER_CAL) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_o2_user_cal));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.O2_RANGE) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_o2_range));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.BATTERY_CAL) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_battery_cal));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.CO_AUTORANGING) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_co_autoranging));
				}
				if ((sample.flags & Telemetry.TelemetryFlags.TEMPERATURE_RANGE) != 0) {
					if (builder.length() > 0) { builder.append(", "); }
					builder.append(getString(R.string.lbl_sensor_status_temperature_range));
				}

				statusPref.setSummary(builder);
			}
		}

		// Status changes are not shown; this screen relies on the flags inside each sample.
		@Override
		public void onStatusChanged(int statusFlags) {
			// do nothing
		}
	};
	
	/**
	 * Only signal strength is shown, formatted as a whole number for the default locale. State
	 * changes are ignored.
	 */
	private ConnectionListener commonListener = new ConnectionListener() {
		
		@Override
		public void onStateChanged(ConnectionState state) { }
		
		@Override
		public void onSignalChanged(int dbms) {
			signalPref.setSummary(String.format(Locale.getDefault(), "%d db", dbms));
		}
	};

	/**
	 * The NitroxBuddy check comes first, so when both managers are connected the NitroxBuddy
	 * layout wins. Tapping a CooTwo-only entry opens the promo screen through its intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		communicationManager = NitroxBuddyCommunicationManager.getInstance();
		cooTwoManager = CooTwoCommunicationManager.getInstance();
		addPreferencesFromResource(R.xml.prefs_monitor);
		mvPref = findPreference("monitor_sensor_mv");
		o2MixPref = findPreference("monitor_sensor_o2mix");
		coMixPref = findPreference("monitor_sensor_comix");
		airPressPref = findPreference("monitor_sensor_airPress");
		airTempPref = findPreference("monitor_sensor_airTemp");
		statusPref = findPreference("monitor_sensor_status");
		batteryPref = findPreference("monitor_battery");
		signalPref = findPreference("monitor_signal");
		
		if (communicationManager != null && communicationManager.isConnected()) {
			
			updateBatterySummary();
			
			Intent intent = new Intent(getActivity(), CooTwoPromoActivity.class);
			o2MixPref.setIntent(intent);
			coMixPref.setIntent(intent);
			airPressPref.setIntent(intent);
			airTempPref.setIntent(intent);
			statusPref.setIntent(intent);
			
			o2MixPref.setSummary(R.string.pref_monitor_cootwo_only);
			coMixPref.setSummary(R.string.pref_monitor_cootwo_only);
			airPressPref.setSummary(R.string.pref_monitor_cootwo_only);
			airTempPref.setSummary(R.string.pref_monitor_cootwo_only);
			statusPref.setSummary(R.string.pref_monitor_cootwo_only);
			
		} else if (cooTwoManager != null && cooTwoManager.isConnected()) {
			
			updateBatterySummary();
			
			int option = AppPreferences.getCooTwoOpMode(getActivity());
			PreferenceGroup group = (PreferenceGroup)findPreference("monitor_sensor");
			// All three entries are removed from the group keyed monitor_sensor. Op mode 2 drops
			// the CO entry, op mode 1 drops the O2 and millivolt entries, and other values keep
			// all of them.
			switch (option) {
			case 2:
				group.removePreference(coMixPref);
				break;
			case 1:
				group.removePreference(o2MixPref);
				group.removePreference(mvPref);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Stops the monitors on whichever manager is connected, checking NitroxBuddy first. It
	 * unregisters from both managers whichever one was used.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (communicationManager.isConnected()) {
			communicationManager.stopSignalMonitor();
			communicationManager.stopSampleMonitor();
		} else if (cooTwoManager.isConnected()) {
			cooTwoManager.stopSignalMonitor();
			cooTwoManager.stopSampleMonitor();
		}
		communicationManager.unregisterSampleListener(nitroxListener);
		communicationManager.unregisterConnectionListener(commonListener);

		cooTwoManager.unregisterSampleListener(cooTwoListener);
		cooTwoManager.unregisterConnectionListener(commonListener);
	}
	
	/**
	 * Listeners are registered before the monitors start, so the first signal and sample events
	 * have somewhere to go.
	 */
	@Override
	public void onResume() {
		super.onResume();
		communicationManager = NitroxBuddyCommunicationManager.getInstance();
		cooTwoManager = CooTwoCommunicationManager.getInstance();
		if (communicationManager != null && communicationManager.isConnected()) {
			communicationManager.registerSampleListener(nitroxListener);
			communicationManager.registerConnectionListener(commonListener);
			communicationManager.startSignalMonitor();
			communicationManager.startSampleMonitor();
		} else if (cooTwoManager != null && cooTwoManager.isConnected()) {
			cooTwoManager.registerSampleListener(cooTwoListener);
			cooTwoManager.registerConnectionListener(commonListener);
			cooTwoManager.startSignalMonitor();
			cooTwoManager.startSampleMonitor();
		}
	}
	
	/**
	 * NitroxBuddy reports volts, shown to two decimals. CooTwo reports a fraction, shown as a
	 * rounded percent, so 0.856 gives 86%.
	 */
	private void updateBatterySummary() {
		if (communicationManager.isConnected()) {
			batteryPref.setSummary(String.format(Locale.getDefault(), "%.2f V", communicationManager.getBatteryLevel()));
		} else if(cooTwoManager.isConnected()) {
			batteryPref.setSummary(String.format(Locale.getDefault(), "%.0f%%", cooTwoManager.getBatteryLevel() * 100.0f));
		}
	}	
}
