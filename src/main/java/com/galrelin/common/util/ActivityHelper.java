/*
 * Static helpers for activities and contexts: long toasts, opening a URL in whatever app handles
 * ACTION_VIEW, checking that an intent resolves to an activity, and a paired beginBusy/endBusy.
 * beginBusy sets the keep-screen-on flag and locks the orientation, and endBusy clears both, so it
 * belongs after the work ends. The window and orientation helpers do nothing when given a null
 * activity.
 */
package com.galrelin.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

public class ActivityHelper {

	/** Common window setup: the soft keyboard stays hidden until a text field is tapped. */
	public static void configure(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public static void showToast(Context context, int stringRes) {
		Toast.makeText(context, stringRes, Toast.LENGTH_LONG).show();
	}

	public static void showToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// With no app to handle the URL, startActivity throws ActivityNotFoundException;
		// isIntentAvailable can check first.
		context.startActivity(intent);
	}

	public static List<ResolveInfo> queryActivities(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an
		// implicit startActivity can reach.
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !queryActivities(context, intent).isEmpty();
	}

	/** Keeps a long operation from being cut short by the screen going off or a rotation. */
	public static void beginBusy(Activity activity) {
		keepScreenOn(activity);
		lockOrientation(activity);
	}

	public static void endBusy(Activity activity) {
		clearKeepScreenOn(activity);
		unlockOrientation(activity);
	}

	public static void keepScreenOn(Activity activity) {
		if (activity != null) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static void clearKeepScreenOn(Activity activity) {
		if (activity != null) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public static void lockOrientation(Activity activity) {
		if (activity != null) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	public static void unlockOrientation(Activity activity) {
		if (activity != null) {
			// UNSPECIFIED lets the system choose the orientation again; an orientation the
			// activity requested before locking is not restored.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
