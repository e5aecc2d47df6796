package com.galrelin.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (!ensurePermission(context, permission)) {
				return false;
			}
		}
		return true;
	}

	/** Without an activity to ask from, this only checks the grant. */
	public static boolean ensurePermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when all are granted. Otherwise asks for them, first explaining why with the rationale
	 * text when the user declined before, and returns false: the caller runs again once granted.
	 */
	public static boolean ensurePermission(final Activity activity, int rationaleRes, final String[] permissions) {
		if (hasPermissions(activity, permissions)) {
			return true;
		}

		boolean explain = false;
		for (String permission : permissions) {
			explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		}

		if (explain) {
			new AlertDialog.Builder(activity)
					.setMessage(rationaleRes)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(activity, permissions, 0);
						}
					})
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, 0);
		}
		return false;
	}
}
