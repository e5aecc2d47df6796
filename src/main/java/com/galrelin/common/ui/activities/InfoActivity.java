/*
 * Fills the info screen's text with the app label and its version name.
 */
package com.galrelin.common.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.R;

/**
 * Shows the app's name and version.
 */
public class InfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_activity_info);

		// Stays empty if the package lookup throws, so the text still shows, with a blank version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always installed
		}
		TextView text = (TextView) findViewById(R.id.ui_info_text);
		text.setText(getString(R.string.ui_info_text, getApplicationInfo().loadLabel(getPackageManager()), version));
	}
}
