/*
 * Builds and shows, in a single call, an alert with fixed title and message resources whose OK
 * button only closes it.
 */
package com.galrelin.common.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.galrelin.nitroxbuddy.R;

/**
 * Lists what changed in this version.
 */
public class WhatsNewDialog {

	public static void show(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.ui_whats_new_title)
				.setMessage(R.string.ui_whats_new_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
