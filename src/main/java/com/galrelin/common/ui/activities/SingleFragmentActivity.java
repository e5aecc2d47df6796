package com.galrelin.common.ui.activities;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Activity showing the one fragment that createFragment returns.
 */
public abstract class SingleFragmentActivity extends BaseActivity {

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After a restart the fragment manager restores the fragment itself
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, createFragment()).commit();
		}
	}
}
