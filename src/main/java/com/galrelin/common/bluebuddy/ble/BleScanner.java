/*
 * Runs one low-latency, unfiltered scan at a time and ends it after SCAN_PERIOD, on stop, or when
 * the platform reports a scan failure. The callback hears of the start, of each advertisement and
 * of the end on the main thread. Each result becomes a ScannedDevice whose data is the first
 * manufacturer-data entry that some ManufacturerDataType can parse.
 */
package com.galrelin.common.bluebuddy.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.galrelin.common.bluebuddy.ScanCallback;
import com.galrelin.common.bluebuddy.codec.ManufacturerData;
import com.galrelin.common.bluebuddy.codec.ManufacturerDataType;
import com.galrelin.common.bluebuddy.codec.ScannedDevice;

/**
 * Runs a BLE scan for SCAN_PERIOD ms and reports each advertisement to the callback, on the main
 * thread. The adapter must be on for a scan to start.
 */
public class BleScanner {
    /**
     * 10000 ms, so a scan lasts ten seconds unless it is stopped first.
     */
    private static final long SCAN_PERIOD = 10000;

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private ScanCallback callback;
    private boolean scanning;

    /**
     * Package-private: code outside this package gets one through BleScannerFactory.
     */
    BleScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void start() {
        // A second start while scanning, or a start with the adapter off, does nothing and calls
        // no callback.
        if (scanning || !adapter.isEnabled()) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can return null; start then returns with scanning still false.
        if (scanner == null) {
            return;
        }
        scanning = true;
        // A null filter list means every advertisement is reported.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leCallback);
        handler.postDelayed(timeout, SCAN_PERIOD);
        if (callback != null) {
            callback.onScanStarted();
        }
    }

    public void stop() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(timeout);
        // With the adapter off, stopScan is skipped, but the state is still reset and
        // onScanFinished still fires.
        if (adapter.isEnabled()) {
            scanner.stopScan(leCallback);
        }
        if (callback != null) {
            callback.onScanFinished();
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A result posted before stop but run after it is dropped by the scanning
                    // check.
                    if (scanning && callback != null) {
                        callback.onDeviceFound(toScannedDevice(result));
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Runs the timeout task, so a failure ends the scan through stop and onScanFinished.
            handler.post(timeout);
        }
    };

    private static ScannedDevice toScannedDevice(ScanResult result) {
        ScannedDevice device = new ScannedDevice();
        device.device = result.getDevice();
        device.address = device.device.getAddress();
        device.name = device.device.getName();
        device.rssi = (short) result.getRssi();
        if (result.getScanRecord() != null) {
            device.scanRecord = result.getScanRecord().getBytes();
            // The advertised name, when present, replaces the name cached on the device.
            if (result.getScanRecord().getDeviceName() != null) {
                device.name = result.getScanRecord().getDeviceName();
            }
            SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
            // Entries are tried in order and the search ends at the first match. For each entry
            // the types are tried in declaration order, with a fresh data object per attempt. If
            // nothing matches, data stays null.
            for (int i = 0; manufacturerData != null && i < manufacturerData.size() && device.data == null; i++) {
                for (ManufacturerDataType type : ManufacturerDataType.values()) {
                    ManufacturerData data = type.createData();
                    if (data.parse(manufacturerData.valueAt(i))) {
                        device.data = data;
                        break;
                    }
                }
            }
        }
        return device;
    }
}
