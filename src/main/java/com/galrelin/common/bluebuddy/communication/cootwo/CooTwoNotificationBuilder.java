/*
 * Builds the status notification for a connected CooTwo-family device. The title is the device's
 * display name, and the text reflects the telemetry state. The large icon is picked by advertised
 * name and, for the gas analyzer, by a manufacturer-data subtype. If contentActivity is set,
 * tapping the notification opens that activity. Every notification carries a disconnect action
 * that sends a broadcast.
 */
package com.galrelin.common.bluebuddy.communication.cootwo;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.galrelin.common.bluebuddy.AppResources;
import com.galrelin.common.bluebuddy.codec.Telemetry;

public class CooTwoNotificationBuilder {
    /**
     * Static and shared by all calls; while it is null, built notifications have no tap action.
     */
    public static Class<? extends Activity> contentActivity = null;

    /**
     * With no telemetry the text falls back to the plain connected label.
     */
    public static Notification createNotification(Context context, CooTwoDevice device) {
        return createNotification(context, device, null);
    }

    public static Notification createNotification(Context context, CooTwoDevice device, Telemetry telemetry) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(AppResources.Drawables.ic_notification_nitroxbuddy);
        builder.setContentTitle(device.getDisplayName());

        if(telemetry != null) {
            // Only a reading with no flags shows values; any other flag shows the generic
            // data-error label instead.
            if(telemetry.flags == Telemetry.TelemetryFlags.NONE) {
                boolean showResolution = false;
                // The resolution setting comes from the manager singleton; with no running
                // instance the low-resolution format is used.
                if (CooTwoCommunicationManager.getInstance() != null) {
                    showResolution = CooTwoCommunicationManager.getInstance().isPpmResolutionEnabled();
                }

                if(showResolution) {
                    // Both format strings receive the oxygen value first and carbon monoxide
                    // second, so their placeholders must follow that order.
                    builder.setContentText(String.format(context.getString(AppResources.Strings.lbl_notify_data_cootwo_highres), telemetry.oxygen, telemetry.carbonMonoxide));
                }
                else {
                    builder.setContentText(String.format(context.getString(AppResources.Strings.lbl_notify_data_cootwo_lowres), telemetry.oxygen, telemetry.carbonMonoxide));
                }
            }
            else {
                builder.setContentText(context.getString(AppResources.Strings.lbl_notify_data_error));
            }
        }
        else {
            builder.setContentText(context.getString(AppResources.Strings.lbl_notify_connected));
        }

        // A String switch throws NullPointerException on null, so an unknown (null) name is
        // switched on as "" and gets the default icon.
        switch (device.deviceName == null ? "" : device.deviceName) {
            // Names are matched exactly and case-sensitively, so any variation in spelling falls
            // to the default help icon.
            case "GalreLin-cootwo": builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_cootwo_128)); break;
            case "GalreLinNitroxbuddy": builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_nitroxbuddy_128)); break;
            case "GalreLin-GasAnalyzer": {
                //Device subtype from manufacturer data: 1 = CooTwo, 2 = MonoX, otherwise NitroxBuddy 2
                int deviceSubtype = (device.manufacturerData != null) ? device.manufacturerData.getField(0) : 3;
                // A missing manufacturer record yields 3, which lands in the default branch and
                // shows the NitroxBuddy 2 icon.
                switch(deviceSubtype)
                {
                    case 1: builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_cootwo_128)); break;
                    case 2: builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_monox_128)); break;
                    default: builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_nitroxbuddy2_128)); break;
                }
                break;
            }
            default: builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_help)); break;
        }

        if (contentActivity != null) {
            Intent resultIntent = new Intent(context, contentActivity);
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward,
            // closing any activities above it, instead of stacking another copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and no flags, so every notification built here shares the same
            // pending intent identity for this activity.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            builder.setContentIntent(resultPendingIntent);
        }

        // An implicit intent with only an action set, so any receiver registered for this action
        // string gets the disconnect request.
        Intent disconnectIntent = new Intent();
        disconnectIntent.setAction("com.galrelin.cootwo.device.disconnect_now");
        PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(context, 0, disconnectIntent, 0);
        // The close icon and localized disconnect label make up the notification's action button.
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(AppResources.Strings.disconnect), disconnectPendingIntent);

        // Highest compat priority, ranking the notification above others where per-notification
        // priority is honored.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        return builder.build();
    }
}
