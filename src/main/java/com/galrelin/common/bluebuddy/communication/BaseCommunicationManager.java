/*
 * Android service that owns one GATT link and the database of device records for one device
 * family, and passes device replies to registered listeners. When linkCallback hears the link come
 * up, it starts a chain of handshake steps: stepCallback(n) builds a callback that runs
 * onConnectionStep(n) and hands it a callback for n + 1, so each step either reads a
 * characteristic with that callback or calls it directly to move on. Profile, clock,
 * activation-date and private-mode requests each write a command to the config characteristic and
 * then read the reply back. The idle timer, the signal poll and the state changes all run on the
 * one Handler.
 */
package com.galrelin.common.bluebuddy.communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.galrelin.common.bluebuddy.BleGattDevice;
import com.galrelin.common.bluebuddy.BlueBuddyUuids;
import com.galrelin.common.bluebuddy.CharacteristicCallback;
import com.galrelin.common.bluebuddy.ConnectionStateCallback;
import com.galrelin.common.bluebuddy.GattDevice;
import com.galrelin.common.bluebuddy.SignalInfo;
import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands;
import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands.ProfileField;
import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.model.DeviceInfo;
import com.galrelin.common.util.Clock;
import com.galrelin.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Service holding one BLE link, the device records of its family and the listeners. Connecting runs
 * the handshake through onConnectionStep: steps 0-2 here, then 3 onwards in the subclass. All
 * callbacks arrive on the main thread.
 */
public abstract class BaseCommunicationManager extends Service {
	/**
	 * This class itself sets only Connecting, Initializing and Disconnected; a call to
	 * setConnectionState(Connected) is what starts the idle timer and flushes pendingCommand.
	 */
	public enum ConnectionState { Connected, Disconnected, Dropped, Connecting, Initializing }

	public interface ConnectionListener {
		void onStateChanged(ConnectionState state);
		/** RSSI in dBm, reported while the signal monitor runs. */
		void onSignalChanged(int rssi);
	}

	public interface DeviceInfoListener { void onDeviceInfoUpdated(DeviceInfo info); }

	public interface SerialNumberListener { void onSerialNumberUpdate(String value, ProfileField field); }

	public interface DateListener { void onDateReceived(Clock date); }

	public interface ActivationDateListener { void onActivationDate(Clock date); }

	/**
	 * Every live service instance, added in onCreate and removed in onDestroy; getManagers returns
	 * a new array, so callers can iterate it while services come and go.
	 */
	private static final List<BaseCommunicationManager> managers = new ArrayList<BaseCommunicationManager>();

	public static BaseCommunicationManager[] getManagers() {
		return managers.toArray(new BaseCommunicationManager[managers.size()]);
	}

	/**
	 * Built once by ensureReady, which onCreate calls, and kept for the life of the service.
	 */
	protected GattDevice connection;
	/**
	 * Set by handshake step 0 and not cleared on disconnect, so the getters keep returning the
	 * last device handled.
	 */
	protected DeviceRecord currentDevice;
	protected DeviceDatabase database;
	/**
	 * Bound to the thread that creates the service, which for an Android Service is the main
	 * thread; idleTimeout and signalPoll run there.
	 */
	protected final Handler handler = new Handler();

	private ConnectionState state = ConnectionState.Disconnected;
	/**
	 * Registration ignores duplicates. Connection listeners are called over a copy, so one may
	 * unregister inside its callback; the other lists are iterated directly.
	 */
	private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	private final List<DeviceInfoListener> deviceInfoListeners = new ArrayList<DeviceInfoListener>();
	private final List<SerialNumberListener> serialNumberListeners = new ArrayList<SerialNumberListener>();
	private final List<DateListener> dateListeners = new ArrayList<DateListener>();
	private final List<ActivationDateListener> activationDateListeners = new ArrayList<ActivationDateListener>();
	/** Scan result of the device being connected; its manufacturer data goes into the record. */
	private ScannedDevice pendingScan;
	/** Private-mode command (reset/restore) sent once the device is connected. */
	private byte[] pendingCommand;
	/**
	 * Set only by handshake step 2 and kept from the last device that reported it; 0 until then.
	 */
	private float batteryLevel;
	/**
	 * 0 turns the idle timer off.
	 */
	private int autoDisconnectSeconds;
	/**
	 * signalPoll checks this both before reporting and before rescheduling itself, so clearing it
	 * ends the loop.
	 */
	private boolean signalMonitor;

	// #region Subclassing
	protected abstract void createDatabase();

	/** Battery full and low levels, in the unit of getBatteryLevel. */
	protected abstract float getUpperThreshold();
	protected abstract float getLowerThreshold();

	protected boolean isForegroundEnabled() { return false; }
	protected boolean supportsSensorLifetime() { return false; }
	protected boolean supportsConfiguration() { return false; }
	/**
	 * By default, settings are read exactly when configuration is supported; a subclass may
	 * override either method on its own.
	 */
	protected boolean shouldReadSettings() { return supportsConfiguration(); }
	protected void clearProfile() {}

	/**
	 * One handshake step. data is the reply to the read issued with the previous step's next
	 * callback; passing next to readCharacteristic runs step + 1 with the reply.
	 */
	protected void onConnectionStep(int step, String address, byte[] data, CharacteristicCallback next) {
		switch (step) {
		// Step 0 reuses the stored record for the address, or builds a new one from the adapter,
		// and stamps it as seen now.
		case 0:
			setConnectionState(ConnectionState.Initializing);
			currentDevice = database.findByAddress(address);
			if (currentDevice == null) {
				currentDevice = database.fromBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
			}
			currentDevice.lastSeenMillis = System.currentTimeMillis();
			// Scan data is taken only if the remembered scan was for this same address.
			// pendingScan is never cleared, so a later connect(String) to that address picks up
			// the same data.
			if (pendingScan != null && address.equals(pendingScan.address) && pendingScan.data != null) {
				currentDevice.manufacturerData = pendingScan.data;
			}
			// The record is saved before any read, so it exists even if a later step never gets a
			// reply.
			database.save(currentDevice);
			// No read is made here, so step 1 runs at once with null data.
			next.onCharacteristic(address, null);
			break;
		// Step 1 reads the battery only if the device has that characteristic; otherwise step 2
		// runs at once with null, and batteryLevel keeps its old value.
		case 1:
			if (connection.hasCharacteristic(BlueBuddyUuids.BATTERY_CHARACTERISTIC)) {
				connection.readCharacteristic(BlueBuddyUuids.BATTERY_CHARACTERISTIC, next);
			} else {
				next.onCharacteristic(address, null);
			}
			break;
		case 2:
			if (data != null && data.length >= 2) {
				// Little-endian 16-bit value divided by 100. For example, bytes 0x34 0x12 give
				// 0x1234 = 4660, which is 46.6. Replies shorter than two bytes are ignored.
				batteryLevel = ((data[0] & 0xFF) | (data[1] & 0xFF) << 8) / 100f;
			}
			// Runs step 3 with null data. The base switch ignores step 3 and beyond, so unless a
			// subclass overrides it, the chain ends here with the state still Initializing.
			next.onCharacteristic(address, null);
			break;
		default:
			break;
		}
	}

	/** Stores the state and tells the connection listeners. */
	protected void setConnectionState(ConnectionState state) {
		this.state = state;
		// On Connected, the idle countdown starts and a reset or restore queued by resetMaster or
		// restore is written once and then dropped.
		if (state == ConnectionState.Connected) {
			resetIdleTimer();
			if (pendingCommand != null) {
				connection.setCharacteristic(configCharacteristic(), pendingCommand);
				pendingCommand = null;
			}
		}
		// Listeners are called after the state is stored, so getConnectionState inside a callback
		// already returns the new value.
		for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
			listener.onStateChanged(state);
		}
	}

	/** Disconnects after autoDisconnect seconds without a reply; called on every reply. */
	protected void resetIdleTimer() {
		// Removing first keeps at most one timeout queued; with autoDisconnectSeconds at 0 or no
		// link, this only cancels.
		handler.removeCallbacks(idleTimeout);
		if (autoDisconnectSeconds > 0 && isConnected()) {
			// Seconds become milliseconds as a long, so 30 gives 30000 ms; the 1000L keeps large
			// values from overflowing an int.
			handler.postDelayed(idleTimeout, autoDisconnectSeconds * 1000L);
		}
	}

	protected void ensureReady() {
		// The link is built only once, and linkCallback is hooked to it; linkCallback is what
		// starts the handshake and reports Disconnected.
		if (connection == null) {
			connection = new BleGattDevice(getApplicationContext());
			connection.setOnConnectionStateChangedCallback(linkCallback);
		}
	}

	/**
	 * Only logs; the listeners of the failing request are not called.
	 */
	protected void reportError(Exception e) {
		Log.e(getClass().getSimpleName(), "Invalid device reply", e);
	}

	/** The reply to the request of field written goes to the SerialNumberListeners as field requested. */
	protected void setField(ProfileField written, final ProfileField requested) {
		ensureReady();
		// Held in a final local so the reply callback can use it. The reply is parsed as the
		// written field but reported to listeners as the requested one.
		final ProfileField field = written;
		// Writes the request to the config (or command) characteristic, then reads the reply from
		// the same characteristic.
		connection.setCharacteristic(configCharacteristic(), Commands.buildFieldRequest(field));
		connection.readCharacteristic(configCharacteristic(), new CharacteristicCallback() {
			@Override
			public void onCharacteristic(String address, byte[] data) {
				try {
					// If a parser throws IllegalArgumentException on a bad reply, the reply goes
					// to reportError and no listener is told.
					String value = Commands.parseNameField(data, field);
					for (SerialNumberListener listener : serialNumberListeners) {
						listener.onSerialNumberUpdate(value, requested);
					}
				} catch (IllegalArgumentException e) {
					reportError(e);
				}
			}
		});
	}

	/**
	 * Stops the RSSI poll and then drops the link; onDestroy does both through this method.
	 */
	public void finish() {
		stopSignalMonitor();
		disconnect();
	}
	// #endregion

	// #region Service
	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters: createDatabase must assign database before open is called, and
		// ensureReady then builds the link.
		managers.add(this);
		createDatabase();
		database.open(this);
		ensureReady();
	}

	@Override
	public void onDestroy() {
		// Polling and the link are stopped before the instance leaves the static list.
		finish();
		managers.remove(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound; live instances are reached through
		// getManagers instead.
		return null;
	}
	// #endregion

	// #region Connection
	public void connect(String address) {
		// Listeners see Connecting first. If the link refuses to start, they see Disconnected
		// straight away; a successful link is reported later through linkCallback, not here.
		ensureReady();
		setConnectionState(ConnectionState.Connecting);
		if (!connection.connect(address)) {
			setConnectionState(ConnectionState.Disconnected);
		}
	}

	public void connect(ScannedDevice device) {
		// Remembered so that handshake step 0 can copy its manufacturer data into the record.
		pendingScan = device;
		connect(device.address);
	}

	public void disconnect() {
		// Only the idle timer is cancelled here; the state changes when linkCallback hears the
		// link go down.
		handler.removeCallbacks(idleTimeout);
		if (connection != null) {
			connection.disconnect();
		}
	}

	/** True while the link is up, from the start of the handshake. */
	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	public ConnectionState getConnectionState() {
		return state;
	}

	public void setAutoDisconnect(boolean enabled, int seconds) {
		// Disabling stores 0, so resetIdleTimer only cancels any pending timeout; enabling starts
		// the countdown only while a link is up.
		autoDisconnectSeconds = enabled ? seconds : 0;
		resetIdleTimer();
	}

	public void registerConnectionListener(ConnectionListener listener) {
		if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
	}

	public void unregisterConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}
	// #endregion

	// #region Device records
	public DeviceRecord[] getDevices() {
		return database.getAll();
	}

	/** Removes the record with the same address from this manager's database only. */
	public void unpair(DeviceRecord device) {
		// Looks up by address, so a record from another manager's database removes the matching
		// record in this one.
		DeviceRecord own = database.findByAddress(device.address);
		if (own != null) {
			database.delete(own);
		}
	}

	public DeviceRecord findDevice(String address) {
		return database.findByAddress(address);
	}

	public DeviceRecord getCurrentDevice() {
		return currentDevice;
	}

	public String getAddress() {
		return currentDevice != null ? currentDevice.address : null;
	}

	/** The advertised name, for example "GalreLin-cootwo". */
	public String getDeviceType() {
		return currentDevice != null ? currentDevice.deviceName : null;
	}

	public String getDeviceName() {
		return currentDevice != null ? currentDevice.getDisplayName() : null;
	}

	/** The local name in a BLE advertisement (AD type 0x09 complete or 0x08 shortened), or null. */
	public String resolveName(byte[] scanRecord) {
		// Each advertising structure is a length byte, then a type byte, then data, with the
		// length counting the type byte. The scan stops at a zero length byte or at the end of the
		// record.
		int i = 0;
		while (i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xFF;
			int type = scanRecord[i + 1] & 0xFF;
			// The name is length - 1 bytes from i + 2, and the check keeps them inside the record.
			// For example, 05 09 'A' 'B' 'C' 'D' at i = 0 has length 5 and type 0x09; since 0 + 1
			// + 5 = 6 fits a 6-byte record, the result is "ABCD".
			if ((type == 0x09 || type == 0x08) && i + 1 + length <= scanRecord.length) {
				return new String(scanRecord, i + 2, length - 1);
			}
			// Skips the length byte and then length more bytes, which lands on the next structure.
			i += length + 1;
		}
		return null;
	}
	// #endregion

	// #region Device information, profile and clock
	public void registerDeviceInfoListener(DeviceInfoListener listener) {
		if (!deviceInfoListeners.contains(listener)) deviceInfoListeners.add(listener);
	}

	public void unregisterDeviceInfoListener(DeviceInfoListener listener) {
		deviceInfoListeners.remove(listener);
	}

	public void requestDeviceInfo() {
		ensureReady();
		DeviceInfo info = new DeviceInfo();
		// Synchronous: listeners are called before this returns, and only when getDeviceInfo
		// reports that it filled info.
		if (connection.getDeviceInfo(info)) {
			for (DeviceInfoListener listener : deviceInfoListeners) {
				listener.onDeviceInfoUpdated(info);
			}
		}
	}

	public void registerSerialNumberListener(SerialNumberListener listener) {
		if (!serialNumberListeners.contains(listener)) serialNumberListeners.add(listener);
	}

	public void unregisterSerialNumberListener(SerialNumberListener listener) {
		serialNumberListeners.remove(listener);
	}

	/** Requests a profile field from the device; the reply goes to the SerialNumberListeners. */
	public void setField(ProfileField field) {
		setField(field, field);
	}

	public void setStringField(ProfileField field, String value) {
		ensureReady();
		// The write is not read back. For DeviceName, the new name is also kept locally as
		// userName and saved at once, before the device confirms it.
		connection.setCharacteristic(configCharacteristic(), Commands.buildStringWrite(field, value));
		if (field == ProfileField.DeviceName && currentDevice != null) {
			currentDevice.userName = value;
			database.save(currentDevice);
		}
	}

	public void registerDateListener(DateListener listener) {
		if (!dateListeners.contains(listener)) dateListeners.add(listener);
	}

	public void unregisterDateListener(DateListener listener) {
		dateListeners.remove(listener);
	}

	public void requestDeviceDate() {
		ensureReady();
		connection.setCharacteristic(configCharacteristic(), Commands.TIME_REQUEST);
		connection.readCharacteristic(configCharacteristic(), new CharacteristicCallback() {
			@Override
			public void onCharacteristic(String address, byte[] data) {
				try {
					Clock date = Commands.parseClockResponse(data);
					for (DateListener listener : dateListeners) {
						listener.onDateReceived(date);
					}
				} catch (IllegalArgumentException e) {
					reportError(e);
				}
			}
		});
	}

	/** Writes the device clock, then reads it back to the DateListeners. */
	public void setDeviceDate(Clock date) {
		ensureReady();
		// Write first, then request, so the listeners get the clock as the device reports it after
		// the write.
		connection.setCharacteristic(configCharacteristic(), Commands.buildTimeWrite(date));
		requestDeviceDate();
	}

	public void registerActivationDateListener(ActivationDateListener listener) {
		if (!activationDateListeners.contains(listener)) activationDateListeners.add(listener);
	}

	public void unregisterActivationDateListener(ActivationDateListener listener) {
		activationDateListeners.remove(listener);
	}

	public void requestActivationDate() {
		ensureReady();
		// Same write-then-read pattern as the clock request, with the reply parsed by
		// parseRecordTime.
		connection.setCharacteristic(configCharacteristic(), Commands.cmd33);
		connection.readCharacteristic(configCharacteristic(), new CharacteristicCallback() {
			@Override
			public void onCharacteristic(String address, byte[] data) {
				try {
					Clock date = Commands.parseRecordTime(data);
					for (ActivationDateListener listener : activationDateListeners) {
						listener.onActivationDate(date);
					}
				} catch (IllegalArgumentException e) {
					reportError(e);
				}
			}
		});
	}
	// #endregion

	// #region Private mode
	public boolean isPrivateModeEnabled() {
		// Judged only from the stored password; the device is not asked.
		return currentDevice != null && !StringUtils.isNullOrEmpty(currentDevice.password);
	}

	public void enablePrivateMode(String password) {
		sendPrivateMode(Commands.buildEnablePrivateModeRequest(password), password);
	}

	public void disablePrivateMode() {
		// Sends the stored password when there is one. If the device accepts, the record's
		// password becomes null, so isPrivateModeEnabled turns false.
		sendPrivateMode(Commands.buildDisablePrivateModeRequest(currentDevice != null && currentDevice.password != null ? currentDevice.password : ""), null);
	}

	/** Sends a private-mode command; when the device accepts it, the record keeps password. */
	private void sendPrivateMode(byte[] request, final String password) {
		ensureReady();
		connection.setCharacteristic(configCharacteristic(), request);
		connection.readCharacteristic(configCharacteristic(), new CharacteristicCallback() {
			@Override
			public void onCharacteristic(String address, byte[] data) {
				try {
					// The record changes only when the device answers true; any other answer
					// leaves the stored password as it was.
					if (Commands.isTrueResponse(data) && currentDevice != null) {
						currentDevice.password = password;
						database.save(currentDevice);
					}
				} catch (IllegalArgumentException e) {
					reportError(e);
				}
			}
		});
	}

	/** Connects to device and sends the master reset with password once connected. */
	public void resetMaster(BluetoothDevice device, String password) {
		// Queued in pendingCommand and written by setConnectionState(Connected). A disconnect
		// clears it first, so it is never sent on a later connection, and a second call before
		// connecting replaces it.
		pendingCommand = Commands.buildResetRequest(password);
		connect(device.getAddress());
	}

	/** Connects to device and sends the restore with password once connected. */
	public void restore(BluetoothDevice device, String password) {
		pendingCommand = Commands.buildRestoreRequest(password);
		connect(device.getAddress());
	}
	// #endregion

	// #region Battery and signal
	public float getBatteryLevel() {
		return batteryLevel;
	}

	public void startSignalMonitor() {
		// Removing before posting keeps a single poll loop even if this is called twice; the first
		// poll runs on the next handler turn.
		signalMonitor = true;
		handler.removeCallbacks(signalPoll);
		handler.post(signalPoll);
	}

	public void stopSignalMonitor() {
		signalMonitor = false;
		handler.removeCallbacks(signalPoll);
	}
	// #endregion

	private String configCharacteristic() {
		// Devices with the config characteristic use it; any other device gets the same writes and
		// reads on the command characteristic.
		return connection.hasCharacteristic(BlueBuddyUuids.CONFIG_CHARACTERISTIC) ? BlueBuddyUuids.CONFIG_CHARACTERISTIC : BlueBuddyUuids.COMMAND_CHARACTERISTIC;
	}

	/**
	 * Each callback builds its successor only when it fires, so the chain lasts only as long as
	 * steps keep calling next.
	 */
	private CharacteristicCallback stepCallback(final int step) {
		return new CharacteristicCallback() {
			@Override
			public void onCharacteristic(String address, byte[] data) {
				onConnectionStep(step, address, data, stepCallback(step + 1));
			}
		};
	}

	private final ConnectionStateCallback linkCallback = new ConnectionStateCallback() {
		@Override
		public void onConnectionStateChanged(String address, boolean connected) {
			// On link-up, the handshake starts at step 0 with no data.
			if (connected) {
				stepCallback(0).onCharacteristic(address, null);
			} else {
				handler.removeCallbacks(idleTimeout);
				pendingCommand = null;
				setConnectionState(ConnectionState.Disconnected);
			}
		}
	};

	private final Runnable idleTimeout = new Runnable() {
		@Override
		public void run() {
			disconnect();
		}
	};

	private final Runnable signalPoll = new Runnable() {
		@Override
		public void run() {
			SignalInfo info = new SignalInfo();
			// Reports only while the monitor is on and the RSSI read succeeds. A failed read skips
			// that report but keeps the loop going, rescheduled one second later for as long as
			// the monitor is on.
			if (signalMonitor && connection.getRssi(info)) {
				for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
					listener.onSignalChanged(info.rssi);
				}
			}
			if (signalMonitor) {
				handler.postDelayed(this, 1000);
			}
		}
	};
}
