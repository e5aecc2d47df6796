/*
 * Decides whether to warn that the connected sensor has no date or is past its date, and shows the
 * warning dialog. The date comes from whichever device manager reports a connection, the
 * NitroxBuddy one checked first; with neither connected nothing is shown. The persisted flag gates
 * both dialogs and is cleared when the user picks continue, so later calls stay silent.
 */
package com.galrelin.nitroxbuddy.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.Clock;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.nitroxbuddy.fragments.SensorReplaceFragment;

public class SensorWarnings
{
	/**
	 * Returns true only when a dialog was opened; returns false when no device is connected, the
	 * flag is off, or the date has not passed.
	 */
	public static boolean showExpiredSensorDialog(final Context context, final Persisted<Boolean> showWarning)
	{
		Clock today = new Clock(); Clock lifespan = null;
		if (NitroxBuddyCommunicationManager.getInstance().isConnected())
		{
			// The two managers supply different Clock values, a cached lifetime or a sensor
			// timestamp, but both are compared against today in the same way.
			lifespan = NitroxBuddyCommunicationManager.getInstance().getCachedSensorLifetime();
		}
		else if (CooTwoCommunicationManager.getInstance().isConnected())
		{
			lifespan = CooTwoCommunicationManager.getInstance().getSensorTimestamp();
		}
		else
		{
			return false;
		}

		if (showWarning.get())
		{
			// A connected device with no date gets the missing-date dialog; its second button
			// opens settings at the sensor replace screen.
			if (lifespan == null) // no sensor date available
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

				alertDialog.setTitle(R.string.dialog_expired_sensor_warning_title);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

				alertDialog.setMessage(context.getString(R.string.dialog_expired_sensor_warning_title) + "\r\n"
						+ context.getString(R.string.dialog_expired_sensor_warning_missing_1) + "\r\n\r\n"
						+ context.getString(R.string.dialog_expired_sensor_warning_missing_2));

				alertDialog.setCancelable(true);
				alertDialog.setPositiveButton(R.string.dialog_expired_sensor_warning_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the persisted flag stops both dialogs on later calls.
						showWarning.set(false);
					}
				});

				alertDialog.setNegativeButton(R.string.dialog_expired_sensor_warning_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent startSettingsDialog = new Intent(context, SettingsActivity.class);
						// The value is the fragment's class name with the ":o2" suffix added,
						// stored under this key.
						startSettingsDialog.putExtra("fragment_to_start_at", SensorReplaceFragment.class.getName() + ":o2");
						context.startActivity(startSettingsDialog);
					}
				});

				AlertDialog alert = alertDialog.show();
				// The message view exists only once the dialog has been shown, so it is looked up
				// after show() and centred.
				TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				alert.show();
				return true;
			}
			else if (today.compareTo(lifespan) > 0) // Alert if today > lifespan
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

				alertDialog.setTitle(R.string.dialog_expired_sensor_warning_title);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

				// The title text is repeated before each of the first three paragraphs.
				alertDialog.setMessage(
						context.getString(R.string.dialog_expired_sensor_warning_title) + "\r\n"
								+ context.getString(R.string.dialog_expired_sensor_warning_1) + "\r\n\r\n"
								+ context.getString(R.string.dialog_expired_sensor_warning_title) + "\r\n"
								+ context.getString(R.string.dialog_expired_sensor_warning_2) + "\r\n\r\n"
								+ context.getString(R.string.dialog_expired_sensor_warning_title) + "\r\n"
								+ context.getString(R.string.dialog_expired_sensor_warning_3) + "\r\n\r\n"
								+ context.getString(R.string.dialog_expired_sensor_warning_4));

				alertDialog.setCancelable(true);
				alertDialog.setPositiveButton(R.string.dialog_expired_sensor_warning_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showWarning.set(false);
					}
				});

				// The second button opens the store link from resources with ACTION_VIEW.
				alertDialog.setNegativeButton(R.string.dialog_expired_sensor_warning_store, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(context.getString(R.string.dialog_expired_sensor_warning_store_link)));
						context.startActivity(intent);
					}
				});

				AlertDialog alert = alertDialog.show();
				TextView messageText = (TextView) alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				alert.show();
				return true;
			}
		}

		// Reached when the flag is off, or when a date exists and has not passed.
		return false;
	}
}
