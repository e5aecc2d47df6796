/*
 * Opens the analysis fragment full screen with analysis already started, and while resumed the
 * activity is the application's current activity.
 */
package com.galrelin.nitroxbuddy.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.nitroxbuddy.NitroxBuddyApplication;
import com.galrelin.nitroxbuddy.fragments.AnalyzeFragment;

public class QuickLogActivity extends AppCompatActivity {

	@SuppressWarnings("WeakerAccess")
	protected NitroxBuddyApplication app;
	@SuppressWarnings("WeakerAccess")
	protected AnalyzeFragment quickLogFragment;

	/**
	 * Call whenever this activity is no longer active
	 */
	private void clearCurrentActivity() {
		// Clears the slot only if it still holds this instance, so a newer activity that set
		// itself is left alone.
		Activity current = app.getCurrentActivity();
		if (current != null && current.equals(this)) {
			app.setCurrentActivity(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (NitroxBuddyApplication) getApplicationContext();

		// Take quick log sample
		quickLogFragment = new AnalyzeFragment();
		// Analysis is started before the fragment is attached to the activity.
		quickLogFragment.startAnalysis();
		FragmentManager fmgr = getFragmentManager();
		FragmentTransaction transaction = fmgr.beginTransaction();

		// android.R.id.content lets the fragment fill the screen without a layout file.
		transaction.replace(android.R.id.content, quickLogFragment);
		transaction.commit();
	}

	@Override
	protected void onDestroy() {
		clearCurrentActivity();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		clearCurrentActivity();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setCurrentActivity(this);
	}
}
