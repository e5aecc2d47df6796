/*
 * Edits default gear settings: tank, starting pressure, elevation, pO2 and water type. Pressure
 * and elevation are stored as floats in bars and meters under the gear_default_* keys. The seek
 * bars instead work on separate "_"-prefixed integer keys in the unit system chosen by
 * AppPreferences.isMetricUnits. onCreate seeds those integer keys from the stored values, fills
 * the tank list for the unit system and wires the listeners. The pressure, elevation and pO2
 * listeners write the stored value and then let unitsChangeListener post a refresh of every
 * summary to the handler.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galrelin.common.simulation.tank.TankType;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.common.math.UnitConversions;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.AppPreferences;

public class GearSettingsFragment extends PreferenceFragment {
	private Preference waterTypePref;
	
	private Preference po2Pref;
	
	private SeekBarPreference elevationPref;
	
	private SeekBarPreference pressurePref;
	
	private ListPreference tankPref;
	
	/**
	 * Created in onCreate before any listener is attached or invoked; unitsChangeListener posts to
	 * it.
	 */
	private Handler handler;
	
	/**
	 * Read once in onCreate. The listeners use it to convert seek-bar values back to bars and
	 * meters.
	 */
	private boolean useMetric;
	
	/**
	 * Summaries are refreshed in a posted runnable rather than directly, because the new value is
	 * not yet persisted while onPreferenceChange runs. The runnable reads AppPreferences
	 * afterwards. Both arguments are ignored, which is why onCreate can call this with nulls.
	 * Returning true lets the change be saved.
	 */
	private OnPreferenceChangeListener unitsChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(final Preference preference, Object newValue) {
			handler.post(new Runnable() {
				public void run() {
					tankPref.setSummary(AppPreferences.getDefaultTank(getActivity()).displayName);
					po2Pref.setSummary(String.format("%.2f", AppPreferences.getDefaultPo2(getActivity())));
					waterTypePref.setSummary(AppPreferences.getDefaultWaterType(getActivity()).name());
					
					// Metric mode shows the stored bars and meters directly; imperial mode
					// converts them to PSI and feet first.
					if (useMetric) {
						pressurePref.setSummary(String.format(getString(R.string.lbl_format_bars), AppPreferences.getDefaultPressure(getActivity())));
						elevationPref.setSummary(String.format(getString(R.string.lbl_format_meters_large), AppPreferences.getDefaultElevation(getActivity())));
					}
					else {
						pressurePref.setSummary(String.format(getString(R.string.lbl_format_psi), UnitConversions.barToPsi(AppPreferences.getDefaultPressure(getActivity()))));
						elevationPref.setSummary(String.format(getString(R.string.lbl_format_feet), UnitConversions.metersToFeet(AppPreferences.getDefaultElevation(getActivity()))));
					}
				}
			});
		
			return true;
		}
	};
	
	private OnPreferenceChangeListener pressureChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			unitsChangeListener.onPreferenceChange(preference, newValue);
			
			int pressure = (Integer)newValue;
			// The seek bar holds display units. For example, an imperial value of 3000 PSI is
			// converted by psiToBar to roughly 207 bar before storing.
			float pressureBar = useMetric ? pressure : UnitConversions.psiToBar(pressure);
			
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("gear_default_pressure", pressureBar).commit();
			
			return true;
		}
	};
	
	private OnPreferenceChangeListener elevationChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			unitsChangeListener.onPreferenceChange(preference, newValue);
			
			int elevation = (Integer)newValue;
			// For example, an imperial value of 1000 feet becomes about 304.8 meters before it is
			// stored.
			float elevationMeters = useMetric ? elevation : UnitConversions.feetToMeters(elevation);
			
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("gear_default_elevation", elevationMeters).commit();
			
			return true;
		}
		
	};
	
	private OnPreferenceChangeListener po2ChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// AppPreferences.getDefaultPo2 reads a float, so the picked text is stored as one
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("gear_default_po2", Float.parseFloat(newValue.toString())).commit();
			return unitsChangeListener.onPreferenceChange(preference, newValue);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		
		// Must run before findPreference, which looks up keys defined in this resource.
		addPreferencesFromResource(R.xml.prefs_gear);
		
		useMetric = AppPreferences.isMetricUnits(getActivity());
		
		TankType[] defaultTanks = null;
		
		tankPref = (ListPreference)findPreference("gear_default_tank");
		pressurePref = (SeekBarPreference)findPreference("_gear_default_pressure");
		elevationPref = (SeekBarPreference)findPreference("_gear_default_elevation");
		po2Pref = findPreference("gear_default_po2");
		waterTypePref = findPreference("gear_default_water_type");
		
		//These values are stored in bars/meters, but displayed in PSI/FEET
		if (useMetric) {
			// Limits depend on the unit system. Metric uses a 300 bar maximum with a 200 bar
			// default and a 2000 m elevation limit. Imperial uses 4500 PSI with a 3000 PSI default
			// and a 6000 ft limit.
			defaultTanks = TankType.getMetricTanks();
			pressurePref.setMaxValue(300); 
			pressurePref.setDefaultValue(200);
			elevationPref.setMaxValue(2000);
			// Seeds the seek-bar keys from the stored values, truncated by the int cast; for
			// example, 206.8 bar shows as 206.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putInt(pressurePref.getKey(), (int)AppPreferences.getDefaultPressure(getActivity()))
				.putInt(elevationPref.getKey(), (int)AppPreferences.getDefaultElevation(getActivity()))
				.commit();
		}
		else {
			defaultTanks = TankType.getImperialTanks();
			pressurePref.setMaxValue(4500); 
			pressurePref.setDefaultValue(3000);
			elevationPref.setMaxValue(6000);
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putInt(pressurePref.getKey(), (int)UnitConversions.barToPsi(AppPreferences.getDefaultPressure(getActivity())))
				.putInt(elevationPref.getKey(), (int)UnitConversions.metersToFeet(AppPreferences.getDefaultElevation(getActivity())))
				.commit();
		}
		
		// Entries show each tank's displayName, while entry values hold the name of its key, which
		// is what the list preference saves.
		String[] tankDisplayNames = new String[defaultTanks.length];
		String[] tankKeys = new String[defaultTanks.length];
		
		for (int i=0; i<defaultTanks.length; i++) {
			tankDisplayNames[i] = defaultTanks[i].displayName;
			tankKeys[i] = defaultTanks[i].key.name();
		}
		
		tankPref.setEntries(tankDisplayNames);
		tankPref.setEntryValues(tankKeys);

		elevationPref.setOnPreferenceChangeListener(elevationChangeListener);
		po2Pref.setOnPreferenceChangeListener(po2ChangeListener);
		pressurePref.setOnPreferenceChangeListener(pressureChangeListener);
		tankPref.setOnPreferenceChangeListener(unitsChangeListener);
		waterTypePref.setOnPreferenceChangeListener(unitsChangeListener);
		
		// Fills every summary once at startup, with no preference change involved.
		unitsChangeListener.onPreferenceChange(null, null);
	}
}
