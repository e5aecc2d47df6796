/*
 * Edits the log sort and filter settings and keeps each preference's summary in step with the
 * LogQuery from AppPreferences.getLogFilter. onCreate keeps either the fill-station or the diver
 * variant of the sort-field and name-filter preferences and removes the other. It then fills the
 * summaries and listens to the default SharedPreferences, so any change rebuilds every summary
 * from a freshly read query. The listener is removed in onDestroy.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.log.LogQuery;

public class SortFilterPrefsFragment extends PreferenceFragment {

    /**
     * Ignores which key changed and refreshes all summaries, since one query read covers them all.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateSummaries();
        }
    };

    /**
     * sortFieldPref and customerNamePref are chosen in onCreate; the other four are found directly
     * by key.
     */
    private Preference sortFieldPref;
    private Preference sortDirectionPref;
    private Preference customerNamePref;
    private Preference logTypePref;
    private Preference dateAfterPref;
    private Preference dateBeforePref;

    private void updateSummaries() {
        // A change can arrive while the fragment is detached and getActivity is null, so summaries
        // update only while it is added.
        if(isAdded()) {
            LogQuery query = AppPreferences.getLogFilter(getActivity());

            // A sort field with no case here leaves the previous summary in place.
            switch(query.sortField) {
                case Date:
                    sortFieldPref.setSummary(R.string.array_order_by_date);
                    break;
                case Title:
                    sortFieldPref.setSummary(R.string.array_order_by_name);
                    break;
                case Operator:
                    sortFieldPref.setSummary(R.string.array_order_by_operator);
                    break;
                case Customer:
                    sortFieldPref.setSummary(R.string.array_order_by_customer);
                    break;
            }

            switch (query.sortOrder) {
                case Ascending:
                    sortDirectionPref.setSummary(R.string.array_order_method_asc);
                    break;
                case Descending:
                    sortDirectionPref.setSummary(R.string.array_order_method_desc);
                    break;
            }

            // Each flag records whether a filter set its summary, so defaults are applied
            // afterwards only to untouched preferences.
            boolean customerNameAssigned = false;
            boolean dateStartAssigned = false;
            boolean dateEndAssigned = false;
            boolean logTypeAssigned = false;
            if (query.getFilters() != null) {
                for (Pair p : query.getFilters()) {
                    // Customer and operator filters share customerNamePref, so a later pair of
                    // either kind overwrites the summary set by an earlier one.
                    if (p.first == LogQuery.FilterField.CustomerName) {
                        customerNameAssigned = true;
                        customerNamePref.setSummary((String) p.second);
                    } else if(p.first == LogQuery.FilterField.OperatorName) {
                        customerNameAssigned = true;
                        customerNamePref.setSummary((String) p.second);
                    } else if(p.first == LogQuery.FilterField.LogType) {
                        logTypeAssigned = true;
                        // An unrecognised type value still marks the type as assigned but leaves
                        // the summary as it was.
                        if(((String)p.second).equals("all")) {
                            logTypePref.setSummary(R.string.array_filter_log_types_all);
                        } else if(((String)p.second).equals("analysis")) {
                            logTypePref.setSummary(R.string.array_filter_log_types_analysis);
                        } else if(((String)p.second).equals("calibration")) {
                            logTypePref.setSummary(R.string.array_filter_log_types_calibration);
                        }
                    } else if(p.first == LogQuery.FilterField.DateEnd) {
                        dateEndAssigned = true;
                        // Date filters show their stored string as it is.
                        dateBeforePref.setSummary((String)p.second);
                    } else if(p.first == LogQuery.FilterField.DateStart) {
                        dateStartAssigned = true;
                        dateAfterPref.setSummary((String)p.second);
                    }
                }
            }

            // Defaults for unset filters: any date, all log types, and an empty name.
            if (!dateStartAssigned) {
                dateAfterPref.setSummary(R.string.pref_filter_date_any);
            }
            if(!dateEndAssigned) {
                dateBeforePref.setSummary(R.string.pref_filter_date_any);
            }
            if(!logTypeAssigned) {
                logTypePref.setSummary(R.string.array_filter_log_types_all);
            }
            if(!customerNameAssigned) {
                customerNamePref.setSummary("");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs_search_sort);

        Preference pref_sort_fs = findPreference("pref_log_sort_orderby_fs");
        Preference pref_sort_diver = findPreference("pref_log_sort_orderby_diver");
        sortDirectionPref = findPreference("pref_log_sort_direction");
        Preference pref_filter_customer = findPreference("pref_log_filter_customer_name");
        Preference pref_filter_operator = findPreference("pref_log_filter_operator_name");
        logTypePref = findPreference("pref_log_filter_type");
        dateAfterPref = findPreference("pref_log_filter_date_after");
        dateBeforePref = findPreference("pref_log_filter_date_before");

        // The unused variants are removed from these two groups below.
        PreferenceGroup pref_sort_group = (PreferenceGroup) findPreference("pref_group_sort");
        PreferenceGroup pref_filter_group = (PreferenceGroup) findPreference("pref_group_filter");

        // Fill-station mode keeps the customer sort and filter; otherwise the diver/operator ones
        // are kept, and the others are removed from their groups. This must run before
        // updateSummaries, which uses sortFieldPref and customerNamePref.
        if(AppPreferences.isFillStationEnabled(getActivity())) {
            sortFieldPref = pref_sort_fs;
            pref_sort_group.removePreference(pref_sort_diver);
            customerNamePref = pref_filter_customer;
            pref_filter_group.removePreference(pref_filter_operator);
        } else {
            sortFieldPref = pref_sort_diver;
            pref_sort_group.removePreference(pref_sort_fs);
            customerNamePref = pref_filter_operator;
            pref_filter_group.removePreference(pref_filter_customer);
        }

        // Runs once here, before the listener exists, so the first summaries come from this call.
        updateSummaries();

        // Registration keeps the summaries current for the fragment's lifetime.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener from the same default preferences it was added to in onCreate.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
    }
}
