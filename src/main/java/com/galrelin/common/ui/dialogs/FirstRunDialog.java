/*
 * Shows a one-time welcome dialog and records in the default shared preferences that it has
 * appeared; hasBeenShown reads that flag, which is false before the first show.
 */
package com.galrelin.common.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.galrelin.nitroxbuddy.R;

/**
 * Welcome message shown on the first start; remembers in the preferences that it was shown.
 */
public class FirstRunDialog {

	private static final String PREF_SHOWN = "com.galrelin.common.ui.FirstRunShown";

	public static boolean hasBeenShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_SHOWN, false);
	}

	public static void show(Activity activity) {
		// The flag is set before the dialog opens, so the dialog counts as shown even if it is
		// dismissed at once; apply saves the flag in the background.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREF_SHOWN, true).apply();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.ui_first_run_title)
				.setMessage(R.string.ui_first_run_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
