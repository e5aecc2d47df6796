/*
 * Runs the Bluetooth link to a device as an Android service, adding configuration steps to the
 * base class's connection sequence and tying connection state to a foreground notification. Steps
 * 3 to 5 of onConnectionStep each either issue a request with the callback or call the callback
 * directly; step 5 reads the clock reply from step 4, and step 6 marks the link Connected.
 * Connected starts the foreground notification and Disconnected removes it. The first instance
 * created becomes the static instance and registers a receiver for the disconnect broadcast that
 * the notification's close action sends.
 */
package com.galrelin.common.bluebuddy.communication.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.galrelin.common.bluebuddy.BlueBuddyUuids;
import com.galrelin.common.bluebuddy.CharacteristicCallback;
import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands;
import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands.ProfileField;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.util.Clock;

public class BlueBuddyCommsService extends BaseCommunicationManager {
	// #region Subclassing: SettingKey constants (unless overriden)
	public enum SettingKey {
		SampleInterval,
		MinimumDiveTime,
		MinimumPressureDepth,
		MinimumSurfaceInterval,
		AutoLogInProgress
	}
	// #endregion
	
	// #region Fields
	private static BlueBuddyCommsService sInstance = null;

	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			disconnect();
		}
	};
	// #endregion

	// #region Public static methods
	public static BlueBuddyCommsService getInstance() {
		return sInstance;
	}
    //#endregion
    
	// #region Subclassing overrides

	@Override
	protected void onConnectionStep(int stepNumber, String address, byte[] data, CharacteristicCallback callback) {
		// The base class runs first for every step, so these cases only add work on top of it.
		super.onConnectionStep(stepNumber, address, data, callback);
		switch (stepNumber) {
		case 3:
			// When settings are not read, this step issues no request and goes on to the next.
			if (shouldReadSettings()) {
				connection.setCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC, Commands.buildIndexedRequest(100));
				connection.readCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC, callback);
			} else {
				callback.onCharacteristic(address, null);
			}
			break;
			
		case 4:
			// Request the device time
			connection.setCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC, Commands.TIME_REQUEST);
			connection.readCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC, callback);
			break;
			
		case 5:
			// Check device time, set it if it is off by more than 30 minutes
			final Clock deviceClock = Commands.parseClockResponse(data);
			// data here is the reply to the time request read in step 4. Example: a device clock
			// 45 minutes behind differs by 2,700,000 ms, over the 1,800,000 ms limit, so the
			// phone's current time is written; at 20 minutes nothing is written.
			if (Math.abs(deviceClock.getMillis() - System.currentTimeMillis()) > 30 * 60 * 1000) {
				final byte[] clockCommand = Commands.buildTimeWrite(new Clock());
				connection.setCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC, clockCommand);
				connection.readCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC, callback);
			}
			else {
				// The callback is posted through the handler rather than called directly, with
				// null address and data; this override's step 6 uses neither.
				handler.post(new Runnable() { @Override public void run() { callback.onCharacteristic(null, null); } });
			}
			break;
			
		case 6:
			// Connection step - last stage
			setConnectionState(ConnectionState.Connected);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void setConnectionState(ConnectionState state) {
		super.setConnectionState(state);
		switch (state) {
		case Connected:
			// The cast requires the current device to be a DownloadDeviceRecord, since the
			// notification is built from that type.
			startForeground(16, ConnectionNotification.buildNotification(this, (DownloadDeviceRecord)currentDevice));
			break;

		case Disconnected:
			stopForeground(true);
			break;
			
		default:
			break;
		}
	}
	// #endregion

	// #region Subclassing implementations
	@Override
	protected void createDatabase() {
		Log.i("BlueBuddyCommsManager", "createDatabase");
		database = new DownloadDeviceDatabase();
	}
	// #endregion
	
	// #region Subclassing properties/flags
	@Override
	protected boolean supportsConfiguration() {
		return true;
	}
	
	@Override
	protected float getUpperThreshold() {
		return 2.4f;
	}
	
	@Override
	protected float getLowerThreshold() {
		return 2.3f;
	}

	@Override
	protected void clearProfile() {
		final ProfileField[] fields = ProfileField.values();
		for (int i = 0; i < fields.length; i++) {
			// SerialNumber is kept; every other profile field is overwritten with an empty string,
			// one characteristic write per field.
			if (fields[i] != ProfileField.SerialNumber) {
				connection.setCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC, Commands.buildStringWrite(fields[i], ""));
			}
		}
	}
	// #endregion
    
	// #region Running the service
	@Override
	public void finish() {
		Log.i("BlueBuddyCommsManager", "finish");
		super.finish();
  		// The receiver is registered only when onCreate sets the instance, so it is unregistered
  		// only while an instance is set.
  		if (sInstance != null) {
  			getApplicationContext().unregisterReceiver(disconnectReceiver);
  		}
	}
	
    @Override
    public void onCreate() {
    	Log.i("BlueBuddyCommsManager", "onCreate");
    	if (sInstance == null) {
			// Register the disconnect receiver once for the singleton
    		getApplicationContext().registerReceiver(disconnectReceiver, new IntentFilter("com.galrelin.bluebuddy.device.disconnect_now"));
    		
    		sInstance = this;
    	}

		super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
    	Log.i("BlueBuddyCommsManager", "onDestroy");
    	super.onDestroy();
    	sInstance = null;
    }
    // #endregion
}
