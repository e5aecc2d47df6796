/*
 * Builds the ongoing connected notification for a device, with the display name as title and a
 * large icon chosen from the advertised name. For the gas analyzer name, the icon is chosen by the
 * first manufacturer data field. Tapping the notification opens activityClass when one has been
 * set, and a Disconnect action broadcasts a fixed action string for whatever receiver listens for
 * it. Priority is raised to the maximum so the notification stays prominent.
 */
package com.galrelin.common.bluebuddy.communication.nxbuddy;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.galrelin.common.bluebuddy.AppResources;

public class NitroxNotifications {

    /**
     * When this is still null, the notification is built without a tap action, so it must be set
     * before buildNotification for tapping to open a screen.
     */
    public static Class<? extends Activity> activityClass = null;



    public static Notification buildNotification(Context context, NitroxDevice device) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(AppResources.Drawables.ic_notification_nitroxbuddy);
        mBuilder.setContentTitle(device.getDisplayName());
        mBuilder.setContentText(context.getString(AppResources.Strings.lbl_notify_connected));

        // An unknown (null) name is switched on as "" and gets the default icon.
        switch (device.deviceName == null ? "" : device.deviceName){
            case "GalreLinNitroxbuddy":
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_nitroxbuddy_128));
                break;
            case "GalreLin-GasAnalyzer":
                // The first manufacturer data byte selects the analyzer icon
                int deviceType = device.manufacturerData==null?3:device.manufacturerData.getField(0);
                // The default label shares the type 3 branch, so a type such as 7 also gets the
                // nitroxbuddy2 icon, while 1 gets the cootwo icon and 2 gets the monox icon.
                switch (deviceType){
                    default:
                    case 3:
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_nitroxbuddy2_128));
                        break;
                    case 1:
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_cootwo_128));
                        break;
                    case 2:
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_monox_128));
                        break;
                }
                break;
            case "GalreLin-cootwo":
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_computer_cootwo_128));
                break;
            default:
                // Any unrecognized name, including a null one, falls back to the platform help
                // icon.
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_help));
                break;
        }



        if(activityClass != null) {
            Intent resultIntent = new Intent(context, activityClass);
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front
            // instead of stacking a new one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
        }

        Intent disconnectIntent = new Intent();
        disconnectIntent.setAction("com.galrelin.nitroxbuddy.device.disconnect_now");
        // The broadcast names no component, so it reaches any receiver registered for this action
        // string.
        PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(context, 0, disconnectIntent, 0);
        mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(AppResources.Strings.disconnect), disconnectPendingIntent);

        mBuilder.setPriority(Notification.PRIORITY_MAX);

        return mBuilder.build();
    }
    
}
