/*
 * Shows the log sort and filter preferences fragment, sliding up on open and sliding down on
 * close.
 */
package com.galrelin.nitroxbuddy.activities;

import android.app.Fragment;
import android.os.Bundle;

import com.galrelin.common.ui.activities.SingleFragmentActivity;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.fragments.SortFilterPrefsFragment;

public class LogSearchActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return createSortFilterFragment();
	}

	/**
	 * Create the sort filter fragment
	 */
	protected SortFilterPrefsFragment createSortFilterFragment() {
		return new SortFilterPrefsFragment();
	}

	@Override
	public void onBackPressed() {
		finish();
		// The exit pair mirrors the entry in onCreate: the underlying screen stays put while this
		// one slides down.
		overridePendingTransition(R.anim.activity_transition_static, R.anim.activity_transition_slide_down_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called right after super so the slide-up entry replaces the default transition.
		overridePendingTransition(R.anim.activity_transition_slide_up_in, R.anim.activity_transition_static);
	}
}
