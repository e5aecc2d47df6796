package com.galrelin.common.networking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * One shared progress dialog. Set messageRes (and longMessageRes, shown instead after a while if
 * non-zero) before show().
 */
public class ProgressDialogHelper {

	public static int messageRes;
	public static int longMessageRes;
	public static int progress;

	private static final long LONG_MESSAGE_DELAY_MS = 10000;
	private static ProgressDialog dialog;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void show(Context context) {
		show(context, null);
	}

	/** With a cancel listener the user may cancel the dialog. Without a context (no activity in front) nothing is shown. */
	public static void show(Context context, DialogInterface.OnCancelListener cancelListener) {
		dismiss();
		if (context == null) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setProgress(progress);
		if (messageRes != 0) {
			dialog.setMessage(context.getString(messageRes));
		}
		dialog.setCancelable(cancelListener != null);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		if (longMessageRes != 0) {
			final ProgressDialog shown = dialog;
			final int longMessage = longMessageRes;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (shown == dialog && shown.isShowing()) {
						shown.setMessage(appContext.getString(longMessage));
					}
				}
			}, LONG_MESSAGE_DELAY_MS);
		}
	}

	public static void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	public static boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}
}
