/*
 * Builds the notification shown while a device is connected: the record's display name as title, a
 * connected label, icons picked by device name, an optional tap action that opens a configured
 * activity, and a disconnect action. The disconnect action broadcasts the same action string that
 * BlueBuddyCommsService listens for, so tapping it ends the connection.
 */
package com.galrelin.common.bluebuddy.communication.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.galrelin.common.bluebuddy.AppResources;

public class ConnectionNotification {
	/**
	 * Left null, the notification has no tap action; set it before building to make the
	 * notification open that activity.
	 */
	public static Class<? extends Activity> activityClass = null;
	
	public static Notification buildNotification(Context context, DownloadDeviceRecord record) {
	    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
	    notificationBuilder.setContentTitle(record.getDisplayName());
	    notificationBuilder.setContentText(context.getString(AppResources.Strings.lbl_notify_connected));
	    
	    // Set first so each branch below only overrides it; the first two name cases set this same
	    // small icon again and add just a large icon.
	    notificationBuilder.setSmallIcon(AppResources.Drawables.ic_notification_bb);
	    // Icons are set explicitly per known device name
	    if ("GalreLin-bluebuddy".equals(record.deviceName)) {
			// Icons are chosen by exact name match. Unknown (or null) names keep the default small
			// icon.
			notificationBuilder.setSmallIcon(AppResources.Drawables.ic_notification_bb);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_notification_computer_bluebuddy));
    	}
    	else if ("GalreLin-techbuddy".equals(record.deviceName)) {
			notificationBuilder.setSmallIcon(AppResources.Drawables.ic_notification_bb);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_notification_computer_techbuddy));
    	}
    	else if ("maxtec dive buddy".equals(record.deviceName)) {
			notificationBuilder.setSmallIcon(AppResources.Drawables.ic_notification_maxtec);
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_notification_computer_maxtec));
    	}
	    else if (("GalreLin-SmartBuddy".equals(record.deviceName)) ||
	    		 ("SmartDiveBuddy".equals(record.deviceName))) {
	    	notificationBuilder.setSmallIcon(AppResources.Drawables.ic_notification_smart_dive_buddy);
	    	notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AppResources.Drawables.ic_notification_smart_dive_buddy));
	    }
	    
        if (activityClass != null) {
        	Intent notificationIntent = new Intent(context, activityClass);
        	// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
        	// instead of stacking a new one.
        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        	notificationBuilder.setContentIntent(intent);
        }
        
        Intent closeIntent = new Intent();
        closeIntent.setAction("com.galrelin.bluebuddy.device.disconnect_now");
        // An intent without a component reaches any receiver registered for this action, here the
        // service's disconnect receiver.
        PendingIntent closeNotification = PendingIntent.getBroadcast(context, 0, closeIntent, 0);
        notificationBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(AppResources.Strings.disconnect), closeNotification);
        
        // Maximum priority keeps the connection notification near the top of the list.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        
        return notificationBuilder.build();    
	}
}
