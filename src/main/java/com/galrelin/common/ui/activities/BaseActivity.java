package com.galrelin.common.ui.activities;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. Hosts framework fragments; preference screens that name a fragment
 * report to onPreferenceStartFragment, which subclasses override.
 */
public class BaseActivity extends AppCompatActivity implements
		PreferenceFragment.OnPreferenceStartFragmentCallback {

	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		return false;
	}
}
