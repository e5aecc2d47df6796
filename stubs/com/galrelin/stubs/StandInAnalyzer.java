package com.galrelin.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galrelin.common.bluebuddy.BlueBuddyUuids;
import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands;
import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands.ProfileField;
import com.galrelin.common.bluebuddy.codec.MessageCodec;
import com.galrelin.common.util.Clock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for an analyzer device (an outside host the tests cannot have). It is not the device and
 * rebuilds none of it: a plain stand-in, written from this app's own codec (bluebuddy/codec) and
 * managers, that lets the app's Bluetooth code run under Robolectric's Bluetooth shadows.
 *
 * install() puts it in reach of a BLE scan and of BluetoothDevice.connectGatt. It then answers each
 * write to a characteristic by placing the reply on that characteristic (the app reads it next),
 * keeps what the app writes (settings, calibration, clock, profile fields, private mode) and hands
 * it back on the next read, and notifies samples computed from the gas set with setGas.
 * Subclasses: StandInCooTwo, StandInNitroxBuddy.
 */
public abstract class StandInAnalyzer extends MessageCodec {
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/** Bluetooth SIG company id 0xFFFF, the one kept for tests. */
	private static final int COMPANY_ID = 0xFFFF;
	/** O2 cell model: output in mV per unit O2 fraction at 1013.25 mbar (10.45 mV in air). */
	protected static final float O2_MV_PER_FRACTION = 50f;
	protected static final float AMBIENT_MBAR = 1013.25f;
	protected static final float TEMPERATURE_C = 20f;

	public static StandInCooTwo cooTwo(String address) {
		return new StandInCooTwo(address, "GalreLin-cootwo", null);
	}

	/** The CooTwo family advertised as "GalreLin-GasAnalyzer", manufacturer byte 1 (CooTwo). */
	public static StandInCooTwo gasAnalyzer(String address) {
		return new StandInCooTwo(address, "GalreLin-GasAnalyzer", new byte[] { 1 });
	}

	public static StandInNitroxBuddy nitroxBuddy(String address) {
		return new StandInNitroxBuddy(address, "GalreLinNitroxbuddy");
	}

	protected final String address;
	protected final String name;
	private final byte[] manufacturerData;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected final BluetoothGattCharacteristic command = characteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, false);
	protected final BluetoothGattCharacteristic sample = characteristic(BlueBuddyUuids.SAMPLE_CHARACTERISTIC, true);
	protected final BluetoothGattCharacteristic log = characteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, false);
	private final BluetoothGattCharacteristic battery = characteristic(BlueBuddyUuids.BATTERY_CHARACTERISTIC, false);
	private final BluetoothGattService service = new BluetoothGattService(UUID.fromString(BlueBuddyUuids.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattService deviceInfo = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);

	protected float o2Fraction = 0.209f;
	protected float coPpm;
	/** Set at construction: the factory calibration and the sensors' install date. */
	protected final Clock made = new Clock();
	private boolean factoryCalibrated = true;
	private long clockOffsetMillis;
	private final Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
	/** Replies kept per command byte, see answerCommand. */
	protected final Map<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
	private String password;
	private final List<byte[]> writes = new ArrayList<byte[]>();

	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private boolean notifying;
	private boolean ticking;

	protected StandInAnalyzer(String address, String name, byte[] manufacturerData, String model, int batteryLevel) {
		this.address = address;
		this.name = name;
		this.manufacturerData = manufacturerData;
		for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] { command, sample, log, battery }) {
			service.addCharacteristic(c);
		}
		BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		sample.addDescriptor(ccc);
		String serial = "SN" + address.replace(":", "").substring(6);
		String[][] info = { { "2a29", "GalreLin" }, { "2a24", model }, { "2a25", serial }, { "2a26", "stand-in" }, { "2a27", "hw stand-in" },
				{ "2a28", "sw stand-in" }, { "2a23", null } };
		for (String[] entry : info) {
			BluetoothGattCharacteristic c = characteristic("0000" + entry[0] + "-0000-1000-8000-00805f9b34fb", false);
			if (entry[1] != null) {
				c.setValue(entry[1]);
			} else {
				c.setValue(systemId(address));
			}
			deviceInfo.addCharacteristic(c);
		}
		storeField(ProfileField.DeviceName, model);
		storeField(ProfileField.OwnerFirstName, serial);
		byte[] level = new byte[2];
		le16(level, 0, batteryLevel);
		battery.setValue(level);
		command.setValue(new byte[] { 0 });
		log.setValue(new byte[] { 0 });
	}

	// #region API for runs and tests
	/**
	 * Puts the device in reach of a scan (started now or later) and of connectGatt. Also turns the
	 * phone's side on: the Bluetooth adapter and the BLE system feature.
	 */
	@SuppressWarnings("unchecked")
	public <T extends StandInAnalyzer> T install() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(name);
		shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				attach(newGatt);
			}
		});
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos());
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ScanCallback callback : scanner.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
		return (T) this;
	}

	/** The gas at the sensors: O2 as a fraction (0.209 = air), CO in ppm. */
	public void setGas(float o2Fraction, float coPpm) {
		this.o2Fraction = o2Fraction;
		this.coPpm = coPpm;
		sample.setValue(reading());
		if (notifying) {
			notifySample(reading());
		}
	}

	/** false: the status reply says "no factory calibration" (bytes 1-4 FF), which the app refuses. */
	public void setFactoryCalibrated(boolean calibrated) {
		factoryCalibrated = calibrated;
	}

	/** The device drops the link. */
	public void disconnect() {
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	public boolean isNotifying() {
		return notifying;
	}

	/** Every request the app wrote, oldest first. */
	public List<byte[]> getWrites() {
		return new ArrayList<byte[]>(writes);
	}

	/** The last request whose first byte is command, or null. */
	public byte[] getLastWrite(int command) {
		for (int i = writes.size() - 1; i >= 0; i--) {
			if ((writes.get(i)[0] & 0xFF) == command) {
				return writes.get(i);
			}
		}
		return null;
	}

	public String getField(ProfileField field) {
		byte[] reply = fields.get(field.ordinal());
		return reply == null ? null : Commands.parseNameField(reply, field);
	}

	public Clock getDeviceClock() {
		return deviceNow();
	}

	public boolean isPrivateMode() {
		return password != null;
	}
	// #endregion

	// #region Family hooks
	/**
	 * Reply to a COMMAND write (null: no reply of its own). Here: the replies kept in settings, a get
	 * (byte 1 = 0) returns the kept one, a set (byte 1 = 1) overwrites its fields first. Calibration
	 * points (0x3B) are kept per slot.
	 */
	protected byte[] answerCommand(byte[] request) {
		int command = request[0] & 0xFF;
		int key = command == 0x3B ? 0x3B00 | (request[2] & 0xFF) : command;
		byte[] stored = settings.get(key);
		if (stored == null && command == 0x3B) {
			stored = new byte[10];
			stored[0] = 0x3B;
			stored[1] = request[2];
		}
		if (stored != null && request.length > 1 && request[1] == 1) {
			stored = merge(stored, request);
			settings.put(key, stored);
		}
		return stored;
	}

	/** Reply to a LOG write (null: no reply of its own). */
	protected byte[] answerLog(byte[] request) {
		return null;
	}

	/** The SAMPLE value computed from the gas now. */
	protected abstract byte[] reading();

	/** Runs once a second while notifications are on or startTicking asked for it. */
	protected void tick() {
		if (notifying) {
			notifySample(reading());
		}
	}

	/** Master reset (private-mode command 2): clears the owner's profile fields. */
	protected void masterReset() {
		for (int id = 2; id < ProfileField.SerialNumber.ordinal(); id++) {
			fields.remove(id);
		}
	}
	// #endregion

	// #region Helpers for the families
	protected void notifySample(final byte[] value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (notifying && app != null) {
					sample.setValue(value);
					app.onCharacteristicChanged(gatt, sample);
					sample.setValue(reading());
				}
			}
		});
	}

	protected void startTicking() {
		if (!ticking) {
			ticking = true;
			handler.postDelayed(ticker, 1000);
		}
	}

	protected boolean keepTicking() {
		return notifying;
	}

	protected Clock deviceNow() {
		return new Clock(new Clock().getMillis() + clockOffsetMillis);
	}

	protected static long seconds(Clock clock) {
		return secondsSince2000(clock);
	}

	protected static Clock clockAt(long seconds) {
		return dateFromSeconds(seconds);
	}

	protected static float o2Millivolts(float o2Fraction) {
		return O2_MV_PER_FRACTION * o2Fraction * AMBIENT_MBAR / 1013.25f;
	}

	/** A reply built from the app's own set request: the request without its get/set byte. */
	protected static byte[] replyOf(byte[] setRequest) {
		byte[] reply = new byte[setRequest.length - 1];
		reply[0] = setRequest[0];
		System.arraycopy(setRequest, 2, reply, 1, setRequest.length - 2);
		return reply;
	}

	/** Overwrites the stored reply's fields with those of a set request, keeping its length. */
	protected static byte[] merge(byte[] stored, byte[] setRequest) {
		byte[] reply = stored.clone();
		System.arraycopy(setRequest, 2, reply, 1, Math.min(setRequest.length - 2, reply.length - 1));
		return reply;
	}

	protected static void le16(byte[] data, int at, int value) {
		data[at] = lowByte(value);
		data[at + 1] = highByte(value);
	}

	protected static void le32(byte[] data, int at, long value) {
		data[at] = lowestByte(value);
		data[at + 1] = byte1(value);
		data[at + 2] = byte2(value);
		data[at + 3] = byte3(value);
	}

	protected static void be32(byte[] data, int at, long value) {
		data[at] = byte3(value);
		data[at + 1] = byte2(value);
		data[at + 2] = byte1(value);
		data[at + 3] = lowestByte(value);
	}

	protected static int u16(byte[] data, int at) {
		return readUInt16(data, at);
	}

	protected static long be32(byte[] data, int at) {
		return readUInt32BigEndian(data, at);
	}
	// #endregion

	/** The commands both families answer on COMMAND: status, clock, profile fields, activation, private mode. */
	private byte[] answer(byte[] request) {
		switch (request[0] & 0xFF) {
		case 0x39: {
			byte[] reply = new byte[9];
			reply[0] = 0x39;
			be32(reply, 1, factoryCalibrated ? seconds(made) : 0xFFFFFFFFL);
			return reply;
		}
		case 0x0A: {
			byte[] reply = { 0x0A, 0, 0, 0, 0 };
			System.arraycopy(Commands.buildTimeWrite(deviceNow()), 3, reply, 1, 4);
			return reply;
		}
		case 0x0B:
			clockOffsetMillis = clockAt(be32(request, 3)).getMillis() - new Clock().getMillis();
			return null;
		case 0x0C: {
			byte[] reply = fields.get(request[1] & 0xFF);
			if (reply == null) {
				reply = Commands.buildStringWrite(ProfileField.values()[request[1]], "");
				reply[0] = Commands.cmd12[0];
			}
			return reply;
		}
		case 0x0D: {
			byte[] reply = Arrays.copyOf(request, Commands.cmd13.length);
			reply[0] = Commands.cmd12[0];
			fields.put(request[1] & 0xFF, reply);
			return null;
		}
		case 0x21: {
			byte[] reply = { 0x21, 0, 0, 0, 0 };
			be32(reply, 1, seconds(made));
			return reply;
		}
		case 0x22:
			return new byte[] { 0x22, (byte) (privateMode(request[1], new String(request, 2, passwordLength(request))) ? 1 : 0) };
		default:
			return answerCommand(request);
		}
	}

	/** Modes as ConfigMessage builds them: 1 enable, 0 disable, 2 master reset, 3 restore. */
	private boolean privateMode(int mode, String given) {
		boolean accepted = password == null || password.equals(given);
		if (accepted) {
			password = mode == 1 ? given : null;
			if (mode == 2) {
				masterReset();
			}
		}
		return accepted;
	}

	private static int passwordLength(byte[] request) {
		int length = 0;
		while (2 + length < request.length && request[2 + length] != 0) {
			length++;
		}
		return length;
	}

	/** System ID from the address: its first three bytes, FF FE, its last three (as EUI-64 is made from a MAC). */
	private static byte[] systemId(String address) {
		String[] parts = address.split(":");
		byte[] id = new byte[8];
		for (int i = 0; i < 6; i++) {
			id[i < 3 ? i : i + 2] = (byte) Integer.parseInt(parts[i], 16);
		}
		id[3] = (byte) 0xFF;
		id[4] = (byte) 0xFE;
		return id;
	}

	private void storeField(ProfileField field, String value) {
		byte[] reply = Commands.buildStringWrite(field, value);
		reply[0] = Commands.cmd12[0];
		fields.put(field.ordinal(), reply);
	}

	/** Flags, complete local name and, when set, the manufacturer data. */
	private byte[] advertisement() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(2);
		out.write(0x01);
		out.write(0x06);
		byte[] nameBytes = name.getBytes();
		out.write(nameBytes.length + 1);
		out.write(0x09);
		out.write(nameBytes, 0, nameBytes.length);
		if (manufacturerData != null) {
			out.write(manufacturerData.length + 3);
			out.write(0xFF);
			out.write(COMPANY_ID & 0xFF);
			out.write(COMPANY_ID >> 8);
			out.write(manufacturerData, 0, manufacturerData.length);
		}
		return out.toByteArray();
	}

	private static BluetoothGattCharacteristic characteristic(String uuid, boolean notify) {
		int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
		return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	/** A new link from connectGatt: offers the services, hooks the app's callback, then connects. */
	private void attach(final BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.addDiscoverableService(deviceInfo);
		shadowGatt.allowCharacteristicNotification(sample);
		shadowGatt.setRssi(-60);
		sample.setValue(reading());
		gatt = newGatt;
		app = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new Link(app));
		notifying = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				shadowGatt.notifyConnection(address);
			}
		});
	}

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			tick();
			ticking = keepTicking();
			if (ticking) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** Sits between the shadow GATT and the app's callback: sees each write before the app does. */
	private final class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback target;

		Link(BluetoothGattCallback target) {
			this.target = target;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState != BluetoothProfile.STATE_CONNECTED) {
				notifying = false;
			}
			target.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			target.onServicesDiscovered(g, status);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			target.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] request = c.getValue();
			writes.add(request.clone());
			byte[] reply = c == log ? answerLog(request) : answer(request);
			c.setValue(reply != null ? reply : new byte[] { request[0] });
			target.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (d.getCharacteristic() == sample) {
				notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (notifying) {
					notifySample(reading());
					startTicking();
				}
			}
			target.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			target.onReadRemoteRssi(g, rssi, status);
		}
	}
}
