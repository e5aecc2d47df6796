/*
 * Drives one Bluetooth LE GATT link at a time behind the GattDevice interface. connect starts the
 * link, and the gattCallback events then chain service discovery, reads of every Device
 * Information characteristic, and finally the ready flag and a connected report. Until ready is
 * set, find returns null, so every name-based call fails. Reads, writes, notification switches and
 * RSSI reads share one queue whose busy flag lets one operation run, and each completion callback
 * calls complete to start the next. close resets the per-link state, and post drops events from a
 * BluetoothGatt that is no longer the current one.
 */
package com.galrelin.common.bluebuddy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galrelin.common.bluebuddy.model.DeviceInfo;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * GattDevice over android.bluetooth. GATT operations run one at a time in the order they were
 * asked for, each starting when the previous one has completed, so a write followed by a read of
 * the same characteristic reads the reply to that write. Everything, callbacks included, runs on
 * the main thread. The link is reported connected once the services are discovered and the
 * Device Information service has been read.
 */
public class BleGattDevice implements GattDevice {
    /**
     * Bluetooth standard Client Characteristic Configuration descriptor, written to turn
     * notifications on or off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Bluetooth standard Device Information service. The UUIDs below are its characteristics and
     * serve as keys of deviceInfoValues.
     */
    private static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    private static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /** One queued GATT operation; start returns false when nothing was started. */
    private interface Operation {
        boolean start();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Operation> queue = new LinkedList<>();
    private final Map<UUID, CharacteristicCallback> notifyCallbacks = new HashMap<>();
    /**
     * Filled by the Device Information reads during connect and read back by getDeviceInfo.
     */
    private final Map<UUID, String> deviceInfoValues = new HashMap<>();

    private BluetoothGatt gatt;
    private String address;
    private boolean ready;
    /**
     * True while a started operation waits for its completion callback; next starts nothing while
     * it is set.
     */
    private boolean busy;
    /**
     * A single slot is enough because only one read runs at a time, and start fills it just before
     * issuing that read.
     */
    private CharacteristicCallback readCallback;
    private ConnectionStateCallback stateCallback;
    /**
     * Kept across close; only rssiKnown is reset.
     */
    private int rssi;
    private boolean rssiKnown;

    public BleGattDevice(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getDeviceAddress() {
        return address;
    }

    @Override
    public String getDeviceName() {
        return gatt == null ? null : gatt.getDevice().getName();
    }

    @Override
    public boolean connect(String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Rejects a missing adapter, or an address that checkBluetoothAddress refuses, before the
        // current link is touched.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // A previous link is closed without a disconnected report. Its late events are then
        // dropped by post, because gatt no longer matches.
        close();
        this.address = address;
        // autoConnect false makes a direct attempt. True from this method means only that the
        // attempt began; readiness arrives later through stateCallback.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    @Override
    public boolean disconnect() {
        if (gatt == null) {
            return false;
        }
        // disconnect must come before close, which sets gatt to null. Since post then drops this
        // link's own disconnect event, the report is made here.
        gatt.disconnect();
        close();
        reportState(false);
        return true;
    }

    @Override
    public boolean isConnected() {
        return ready;
    }

    @Override
    public boolean getRssi(SignalInfo info) {
        if (!ready) {
            return false;
        }
        // Asks for a fresh reading but returns the stored one at once. So the first call on a new
        // link returns false, and later calls lag one reading behind. info.rssi is written even
        // when false is returned.
        enqueue(new Operation() {
            @Override
            public boolean start() {
                return gatt.readRemoteRssi();
            }
        });
        info.rssi = rssi;
        return rssiKnown;
    }

    @Override
    public boolean getDeviceInfo(DeviceInfo info) {
        // Empty until the Device Information reads finish, or for good when the device lacks that
        // service. Characteristics the service lacks come back null.
        if (deviceInfoValues.isEmpty()) {
            return false;
        }
        info.manufacturer = deviceInfoValues.get(MANUFACTURER_NAME);
        info.model = deviceInfoValues.get(MODEL_NUMBER);
        info.uid = deviceInfoValues.get(SYSTEM_ID);
        info.upc = deviceInfoValues.get(SERIAL_NUMBER);
        info.firmware = deviceInfoValues.get(FIRMWARE_REVISION);
        info.hardware = deviceInfoValues.get(HARDWARE_REVISION);
        info.software = deviceInfoValues.get(SOFTWARE_REVISION);
        info.productName = getDeviceName();
        return true;
    }

    @Override
    public boolean readCharacteristic(String name, final CharacteristicCallback callback) {
        final BluetoothGattCharacteristic characteristic = find(name);
        if (characteristic == null) {
            return false;
        }
        // The callback is stored only when the operation starts, so a queued read cannot overwrite
        // the callback of one in flight. True here means queued: if readCharacteristic later
        // refuses to start, the callback is never called.
        enqueue(new Operation() {
            @Override
            public boolean start() {
                readCallback = callback;
                return gatt.readCharacteristic(characteristic);
            }
        });
        return true;
    }

    @Override
    public boolean setCharacteristic(String name, final byte[] value) {
        final BluetoothGattCharacteristic characteristic = find(name);
        if (characteristic == null) {
            return false;
        }
        enqueue(new Operation() {
            @Override
            public boolean start() {
                // The value is set when the write starts rather than when it is queued, because a
                // read queued ahead would overwrite the shared characteristic's value.
                characteristic.setValue(value);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                return gatt.writeCharacteristic(characteristic);
            }
        });
        return true;
    }

    @Override
    public byte[] getCharacteristicValue(String name) {
        BluetoothGattCharacteristic characteristic = find(name);
        // Returns the value cached on the characteristic object, the last one read, written or
        // notified, with no GATT traffic.
        return characteristic == null ? null : characteristic.getValue();
    }

    @Override
    public boolean setCharacteristicNotify(String name, CharacteristicCallback callback) {
        BluetoothGattCharacteristic characteristic = find(name);
        if (characteristic == null || !canNotifyCharacteristic(name)) {
            return false;
        }
        // Registered before the descriptor write is queued, so a notification that arrives as soon
        // as it is enabled still finds its callback. A second call for the same characteristic
        // replaces the callback.
        notifyCallbacks.put(characteristic.getUuid(), callback);
        enqueueNotify(characteristic, true);
        return true;
    }

    @Override
    public boolean removeCharacteristicNotify(String name) {
        BluetoothGattCharacteristic characteristic = find(name);
        // Fails with no GATT traffic when no callback is registered. Otherwise the callback is
        // dropped at once, so notifications are ignored even before the descriptor write runs.
        if (characteristic == null || notifyCallbacks.remove(characteristic.getUuid()) == null) {
            return false;
        }
        enqueueNotify(characteristic, false);
        return true;
    }

    @Override
    public boolean canNotifyCharacteristic(String name) {
        BluetoothGattCharacteristic characteristic = find(name);
        return characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    @Override
    public boolean hasCharacteristic(String name) {
        return find(name) != null;
    }

    @Override
    public void setOnConnectionStateChangedCallback(ConnectionStateCallback callback) {
        stateCallback = callback;
    }

    private BluetoothGattCharacteristic find(String name) {
        if (!ready) {
            return null;
        }
        // Looks only inside the analyzer service. UUID.fromString throws IllegalArgumentException
        // for a name that is not a UUID string.
        BluetoothGattService service = gatt.getService(UUID.fromString(BlueBuddyUuids.SERVICE));
        return service == null ? null : service.getCharacteristic(UUID.fromString(name));
    }

    private void enqueueNotify(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        enqueue(new Operation() {
            @Override
            public boolean start() {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                // Notifications need both the local switch and the descriptor write. If either
                // cannot start, start returns false and next moves on to the following operation.
                if (!gatt.setCharacteristicNotification(characteristic, enable) || descriptor == null) {
                    return false;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
        });
    }

    private void enqueue(Operation operation) {
        queue.add(operation);
        next();
    }

    private void next() {
        // A start that returns false leaves busy false, so the loop goes straight on. A start that
        // returns true stops the loop until a completion callback calls complete.
        while (!busy && !queue.isEmpty() && gatt != null) {
            busy = queue.removeFirst().start();
        }
    }

    private void complete() {
        // Every completion callback calls this whatever its status, so a failed operation never
        // stalls the queue.
        busy = false;
        next();
    }

    /** After discovery: reads the Device Information service, then reports the link ready. */
    private void readDeviceInformation() {
        BluetoothGattService service = gatt.getService(DEVICE_INFO_SERVICE);
        if (service != null) {
            // Queued with add rather than enqueue, so all reads are in place before the single
            // next call. Nothing else can be queued yet, since find and getRssi refuse work until
            // ready.
            for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                queue.add(new Operation() {
                    @Override
                    public boolean start() {
                        // Clears readCallback so onRead only caches the value and never hands it
                        // to a caller.
                        readCallback = null;
                        return gatt.readCharacteristic(characteristic);
                    }
                });
            }
        }
        // Marker operation: it runs after every Device Information read has completed, sets ready,
        // reports the link, then returns false so the queue keeps going.
        queue.add(new Operation() {
            @Override
            public boolean start() {
                ready = true;
                reportState(true);
                return false;
            }
        });
        next();
    }

    private void onRead(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Routes by service. Device Information values are cached, System ID as hex and the others
        // as trimmed UTF-8 text. Any other read goes once to the waiting callback, and with none
        // waiting the value is dropped.
        if (DEVICE_INFO_SERVICE.equals(characteristic.getService().getUuid())) {
            deviceInfoValues.put(characteristic.getUuid(), SYSTEM_ID.equals(characteristic.getUuid()) ? toHex(value) : new String(value, Charset.forName("UTF-8")).trim());
        } else if (readCallback != null) {
            CharacteristicCallback callback = readCallback;
            readCallback = null;
            callback.onCharacteristic(address, value);
        }
    }

    /**
     * Colon-separated uppercase hex: bytes 0x01 and 0xAB give 01:AB, because %02X prints a
     * negative byte as its unsigned value. An empty array gives an empty string.
     */
    private static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte b : value) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Resets every per-link field except address and rssi and reports nothing; callers that end a
     * link call reportState themselves.
     */
    private void close() {
        ready = false;
        busy = false;
        rssiKnown = false;
        readCallback = null;
        queue.clear();
        notifyCallbacks.clear();
        deviceInfoValues.clear();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    private void reportState(final boolean connected) {
        // The address is captured now, so a later connect cannot change what this report says.
        // Posting delivers the report after the current call returns, not inside it.
        final String reportedAddress = address;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stateCallback != null) {
                    stateCallback.onConnectionStateChanged(reportedAddress, connected);
                }
            }
        });
    }

    /** Runs a GATT event on the main thread, unless it belongs to a link already closed. */
    private void post(final BluetoothGatt source, final Runnable event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // After close or a new connect, gatt differs from source, so late events of an old
                // link are dropped and cannot release the new link's busy flag.
                if (source == gatt) {
                    event.run();
                }
            }
        });
    }

    private final Runnable completeTask = new Runnable() {
        @Override
        public void run() {
            complete();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    // Any other state or status, a normal disconnect included, ends the link.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        // If discovery cannot start, disconnect closes the link and reports it
                        // gone.
                        if (!gatt.discoverServices()) {
                            disconnect();
                        }
                    } else {
                        close();
                        reportState(false);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        readDeviceInformation();
                    } else {
                        disconnect();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            // The value is taken here, on the calling thread, rather than in the posted task, by
            // which time a later event could have replaced it.
            final byte[] value = characteristic.getValue();
            post(g, new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                        onRead(characteristic, value);
                    }
                    // Completes even on failure or a null value. A pending readCallback then stays
                    // uncalled until the next read replaces it.
                    complete();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Write status is not checked; success and failure alike just advance the queue.
            post(g, completeTask);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(g, completeTask);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int value, final int status) {
            post(g, new Runnable() {
                @Override
                public void run() {
                    // On failure the previous reading and rssiKnown stay as they were.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        rssi = value;
                        rssiKnown = true;
                    }
                    complete();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued operations, so this path never calls complete.
            final byte[] value = characteristic.getValue();
            post(g, new Runnable() {
                @Override
                public void run() {
                    CharacteristicCallback callback = notifyCallbacks.get(characteristic.getUuid());
                    if (callback != null) {
                        callback.onCharacteristic(address, value);
                    }
                }
            });
        }
    };
}
