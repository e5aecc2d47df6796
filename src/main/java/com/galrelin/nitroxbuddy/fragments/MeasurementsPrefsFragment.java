/*
 * Shows the measurement settings from an XML resource and keeps each numeric preference's summary
 * showing its value: seconds for the three time settings and a percent for the auto-estimate
 * error. Both listeners rewrite the summary and accept every change. onCreate also calls them once
 * with the stored values, so the summaries are correct before any edit.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;

public class
        MeasurementsPrefsFragment extends PreferenceFragment {

    private Preference.OnPreferenceChangeListener secondsSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // %d needs newValue to be an integer type; a value of 45 gives "45 seconds".
            preference.setSummary(String.format("%d seconds", newValue));
            return true;
        }
    };
    private Preference.OnPreferenceChangeListener percentSummaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // %% prints a literal percent sign, so 5 gives "5%".
            preference.setSummary(String.format("%d%%", newValue));
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_measurements);

        findPreference("measurement_maxtime").setOnPreferenceChangeListener(secondsSummaryListener);
        findPreference("measurement_warmup").setOnPreferenceChangeListener(secondsSummaryListener);
        findPreference("measurement_autoestimate_time").setOnPreferenceChangeListener(secondsSummaryListener);
        findPreference("measurement_autoestimate_error").setOnPreferenceChangeListener(percentSummaryListener);

        // Calling the listeners directly only sets the initial summaries; the returned true is
        // ignored.
        secondsSummaryListener.onPreferenceChange(findPreference("measurement_maxtime"), AppPreferences.getMeasurementMaxTime(getActivity()));
        secondsSummaryListener.onPreferenceChange(findPreference("measurement_warmup"), AppPreferences.getMeasurementWarmup(getActivity()));
        secondsSummaryListener.onPreferenceChange(findPreference("measurement_autoestimate_time"), AppPreferences.getMeasurementAutoEstimateTime(getActivity()));
        percentSummaryListener.onPreferenceChange(findPreference("measurement_autoestimate_error"), AppPreferences.getMeasurementAutoEstimateError(getActivity()));
    }
}
