package com.galrelin.common.bluebuddy.communication.nxbuddy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.util.Log;

import com.galrelin.common.bluebuddy.BlueBuddyUuids;
import com.galrelin.common.bluebuddy.CharacteristicCallback;
import com.galrelin.common.bluebuddy.codec.ConfigMessage;
import com.galrelin.common.bluebuddy.codec.LogMessage;
import com.galrelin.common.bluebuddy.codec.LogRecord;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.util.Clock;

import java.util.ArrayList;
import java.util.List;

/**
 * Communicates with and encodes/decodes messages to and from the Nitroxbuddy device via
 * the utility methods in {@link LogMessage LogMessage}
 *
 */
public class NitroxBuddyCommunicationManager extends BaseCommunicationManager {
    /**
     * Checks to see if the service is currently running.
     *
     * @return Returns true if service is running, otherwise false.
     */
    public static boolean isRunning() {
        // False both before onCreate sets instance and after onDestroy clears it.
        return (instance != null && instance.isConnected());
    }

    /**
     * Gets the instance of {@link NitroxBuddyCommunicationManager NitroxBuddyCommunicationManager}.
     *
     * @return Returns the instance of {@link NitroxBuddyCommunicationManager NitroxBuddyCommunicationManager} if an instance currently exists, otherwise NULL.
     */
    public static NitroxBuddyCommunicationManager getInstance() {
        return instance;
    }
    /**
     * Set only by the onCreate that found it null, and cleared in onDestroy.
     */
    private static NitroxBuddyCommunicationManager instance;


    /**
     * Holds the last value parsed by lifetimeCallback. It is null until a lifetime response
     * arrives.
     */
    public Clock getCachedSensorLifetime() { return sensorLifetime; }
    private Clock sensorLifetime;


    /**
     * Requests the calibration info from the currently connected device.
     */
    public void requestCalibrationInfo() {
        Log.i("NitroxBuddyCommsManager", "getCalibrationInfo");

        // The request is written to the command characteristic before the read, so the read
        // returns that request's response.
        ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.CALIBRATION_INFO_REQUEST);
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, calibrationInfoCallback);
    }

    /**
     * Return oxygen sensor calibration info from the currently connected device or NULL if no device is connected.
     */
    public PointF getCurrentDeviceCalibrationOne() {
        Log.i("NitroxBuddyCommsManager", "getCurrentDeviceCalibrationOne");

        ensureReady();
        // Reads the saved database record for the connected address, not currentDevice, so unsaved
        // changes are not seen.
        NitroxDevice item = (NitroxDevice)database.findByAddress(connection.getDeviceAddress());
        return (item != null) ? item.calibrationOne : null;
    }

    /**
     * Return oxygen sensor calibration info from the currently connected device or NULL if no device is connected.
     */
    public PointF getCurrentDeviceCalibrationTwo() {
        Log.i("NitroxBuddyCommsManager", "getCurrentDeviceCalibrationTwo");

        ensureReady();
        NitroxDevice item = (NitroxDevice)database.findByAddress(connection.getDeviceAddress());
        return (item != null) ? item.calibrationTwo : null;
    }

    /**
     * Return the stored calibration time of the currently connected device or NULL if no device is connected.
     */
    public Clock getCalibrationTime() {
        Log.i("NitroxBuddyCommsManager", "getCurrentDeviceFriendlyName");

        ensureReady();
        NitroxDevice item = (NitroxDevice)database.findByAddress(connection.getDeviceAddress());
        // Builds the clock from the stored calibrationTime in milliseconds.
        return (item != null) ? new Clock(item.calibrationTime) : null;
    }

    /**
     * Turns on sample monitoring.
     */
    public void startSampleMonitor() {
        Log.i("NitroxBuddyCommsManager", "startSampleMonitor");

        ensureReady();
        connection.setCharacteristicNotify(BlueBuddyUuids.SAMPLE_CHARACTERISTIC, sampleCallback);
    }

    /**
     * Turns off sample monitoring.
     */
    public void stopSampleMonitor() {
        Log.i("NitroxBuddyCommsManager", "stopSampleMonitor");

        ensureReady();
        connection.removeCharacteristicNotify(BlueBuddyUuids.SAMPLE_CHARACTERISTIC);
    }
    public interface SampleListener { void onSample(LogRecord data); }

    public void requestOxygenSensorLifetime() {
        Log.i("NitroxBuddyCommsManager", "getOxygenSensorLifetime");

        ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.LIFETIME_REQUEST);
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, lifetimeCallback);
    }


    /**
     * Requests the gas calibration point stored in the given slot of the device.
     *
     * @param index Specifies calibration slot (1 is the first point, 2 is the second point).
     */
    public void requestGasCalibration(int index) {
        Log.i("NitroxBuddyCommsManager", "getGasCalibration: " + index);

        ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.buildGasCalibrationRequest(index));
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, gasCalibrationCallback);
    }


    /**
     * The base handler runs first. Each id then drives one step of the connect handshake: 3
     * requests status; 4 validates, then requests calibration info; 5 handles calibration info,
     * then requests lifetime; 6 handles lifetime, sets the device clock and marks the link
     * connected.
     */
    @Override protected void onConnectionStep(int messageId, String deviceAddress, byte[] message, CharacteristicCallback dataCallback) {
        super.onConnectionStep(messageId, deviceAddress, message, dataCallback);

        switch(messageId) {
            case 4: validationCallback.onCharacteristic(deviceAddress, message); if(connection != null && connection.isConnected()) { connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.CALIBRATION_INFO_REQUEST); connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, dataCallback); } break;
            case 5: calibrationInfoCallback.onCharacteristic(deviceAddress, message); if(connection != null) { connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.LIFETIME_REQUEST); connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, dataCallback); } break;
            // Entering Connected here is what starts the foreground notification.
            case 6: lifetimeCallback.onCharacteristic(deviceAddress, message); setDeviceDate(new Clock()); setConnectionState(ConnectionState.Connected); break;
            case 3: if(connection != null) { connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.STATUS_REQUEST); connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, dataCallback); } break;
        }
    }

    @Override public void setField(ConfigMessage.Commands.ProfileField field) {
        ConfigMessage.Commands.ProfileField targetField = field;
        // Only DeviceName and SerialNumber are accepted. SerialNumber is sent as the
        // OwnerFirstName field, and any other field throws.
        if(field == ConfigMessage.Commands.ProfileField.SerialNumber) {
            targetField = ConfigMessage.Commands.ProfileField.OwnerFirstName;
        }
        else if(field != ConfigMessage.Commands.ProfileField.DeviceName) {
            throw new IllegalArgumentException("Invalid field - " + field.toString() +" is not available in NitroxBuddy");
        }
        super.setField(targetField, field);
    }

    @Override
    protected void setConnectionState(ConnectionState state) {
        super.setConnectionState(state);
        switch(state) {
            // currentDevice must be a NitroxDevice when Connected is reached. Disconnected removes
            // the notification along with the foreground state.
            case Connected: startForeground(18, NitroxNotifications.buildNotification(NitroxBuddyCommunicationManager.this, (NitroxDevice)currentDevice)); break;
            case Disconnected: stopForeground(true); break;
        }
    }

    /**
     * Registers a listener for calibration data received from Nitroxbuddy.
     *
     * @param in {@link CalibrationListener CalibrationListener} object.
     */
    public void registerCalibrationListener(final CalibrationListener in) {
        Log.i("NitroxBuddyCommsManager", "registerCalibrationDataListener");
        // Duplicates are detected with equals and ignored. Listeners are called in registration
        // order.
        if (!calibrationListeners.contains(in)) {
            calibrationListeners.add(in);
        }
    }
    public interface CalibrationListener {
        boolean onCalibrationValidate(Clock calibrationTime, Clock previousCalibrationTime, int calibrationSlots);
        void onCalibrationPoint(int gasId, float mix, int voltage);
        void onLifetimeUpdated(Clock installed, Clock replace);
    }

    /**
     * Registers a listener for sample data received from Nitroxbuddy.
     *
     * @param in {@link SampleListener SampleListener} object.
     */
    public void registerSampleListener(final SampleListener in) {
        Log.i("NitroxBuddyCommsManager", "registerSampleListener");
        if (!sampleListeners.contains(in)) {
            sampleListeners.add(in);
        }
    }

    /**
     * Send a new oxygen sensor lifetime value to the device.
     */
    public void setOxygenSensorLifetime(Clock startDate, Clock endDate) {
        Log.i("NitroxBuddyCommsManager", "setOxygenSensorLifetime");

        ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.buildOxygenSensorLifetime(startDate, endDate));
    }

    /**
     * Sends the calibration points to the current device and stores them.
     *
     * @param calibrationPoints List of PointF. x = oxygen, y = voltage.
     */
    public void setCalibrationInfo(List<PointF> calibrationPoints) {
        Log.i("NitroxBuddyCommsManager", "setCalibrationInfo");

        ensureReady();
        // One or two points only. The slot count is sent first, then each point as slot 1 and slot
        // 2.
        if (calibrationPoints == null || calibrationPoints.size() == 0 || calibrationPoints.size() > 2) {
            throw new IllegalArgumentException("Invalid calibration data.");
        }

        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.buildCalibrationInfo(calibrationPoints.size()));
        for (int x = 0; x < calibrationPoints.size(); x++) {
            // y is truncated for the device; 12.7 is sent as 12. The stored copy below keeps 12.7.
            connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, LogMessage.LogCommands.buildGasCalibration(x + 1, calibrationPoints.get(x).x, (int)calibrationPoints.get(x).y));
        }
        if(currentDevice != null) {
            NitroxDevice device = (NitroxDevice)currentDevice;
            // The calibration time is set to now in milliseconds.
            device.calibrationTime = new Clock().getMillis();
            if(calibrationPoints.size() >= 1) { device.calibrationOne = new PointF(calibrationPoints.get(0).x, calibrationPoints.get(0).y); } else { device.calibrationOne = new PointF(); }
            if(calibrationPoints.size() >= 2) { device.calibrationTwo = new PointF(calibrationPoints.get(1).x, calibrationPoints.get(1).y); } else { device.calibrationTwo = new PointF(); }

            // Saved only when a device is current. Otherwise the points reach the device but are
            // not stored.
            database.save(currentDevice);
        }
    }


    @Override
    protected void createDatabase() {
        Log.i("NitroxBuddyCommsManager", "createDatabase");
        database = new NitroxDevicesTable();
    }

    @Override
    protected boolean supportsSensorLifetime() {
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

    /**
     * Unregisters a listener for calibration data received from Nitroxbuddy.
     *
     * @param in {@link CalibrationListener CalibrationListener} object.
     */
    public void unregisterCalibrationListener(final CalibrationListener in) {
        Log.i("NitroxBuddyCommsManager", "unregisterCalibrationDataListener");

        if (calibrationListeners.contains(in)) {
            calibrationListeners.remove(in);
        }
    }

    /**
     * Unregisters a listener for sample data received from Nitroxbuddy.
     *
     * @param sampleDataListener {@link SampleListener SampleListener} object.
     */
    public void unregisterSampleListener(final SampleListener sampleDataListener) {
        Log.i("NitroxBuddyCommsManager", "unregisterSampleListener");
        if (sampleListeners.contains(sampleDataListener)) {
            sampleListeners.remove(sampleDataListener);
        }
    }

    /**
     * Checks to see if the current oxygen sensor is still within hour range.
     *
     * @param hour Number of hours.
     * @return Returns true if still valid, otherwise false.
     */
    public boolean isWithinHours(int hour)
    {
        Clock calibrationTime = getCalibrationTime();
        // Measures from the stored calibration time; a device with no stored record is not within
        // range. The product is a long: 24 hours gives 86,400,000 ms.
        return calibrationTime != null && (new Clock().getMillis() - calibrationTime.getMillis() <= (hour * 60) * 60 * 1000L);
    }

    @Override
    public void finish() {
        Log.i("NitroxBuddyCommsManager", "finish");
        super.finish();
        // The receiver was registered only by the onCreate that set instance, so it is
        // unregistered under the same condition.
        if(instance != null) {
            getApplicationContext().unregisterReceiver(disconnectReceiver);
        }
    }

    @Override
    public void onCreate() {
        Log.i("NitroxBuddyCommsManager", "onCreate");
        if (instance == null) {
            IntentFilter disconnectFilter = new IntentFilter();
            disconnectFilter.addAction("com.galrelin.nitroxbuddy.device.disconnect_now");
            getApplicationContext().registerReceiver(disconnectReceiver, disconnectFilter);
            instance = this;
        }
        super.onCreate();
    }

    @Override public void onDestroy() {
        Log.i("NitroxBuddyCommsManager", "onDestroy");
        super.onDestroy();
        instance = null;
    }

    //List of listeners
    private List<SampleListener> sampleListeners = new ArrayList<>();
    private List<CalibrationListener> calibrationListeners = new ArrayList<>();
    /**
     * Holds {current slot, total slots} while a calibration download runs, and is null otherwise.
     */
    private int[] calibrationProgress;

    //Various messages that will be handled by respective callback
    private CharacteristicCallback validationCallback = new CharacteristicCallback() {
        @Override public void onCharacteristic(String deviceAddress, byte[] message) {
            try {
                // A message without a valid status reports Dropped before disconnecting. The
                // watchdog is reset either way.
                if(!LogMessage.LogCommands.isValidStatus(message)) {
                    setConnectionState(ConnectionState.Dropped);
                    connection.disconnect();
                }
                resetIdleTimer();
            }
            catch (IllegalArgumentException ex) {
                reportError(ex);
            }
        }
    };
    private CharacteristicCallback sampleCallback = new CharacteristicCallback() {
        @Override public void onCharacteristic(String deviceAddress, byte[] message) {
            try {
                LogRecord logRecord = LogMessage.LogRecordParser.parseLogRecord(message);
                // A parse failure is reported and no listener is called for that message.
                for (SampleListener listener : sampleListeners) { listener.onSample(logRecord); }
            }
            catch(IllegalArgumentException ex) {
                reportError(ex);
            }
        }
    };
    private CharacteristicCallback calibrationInfoCallback = new CharacteristicCallback() {
        @SuppressWarnings("ConstantConditions")
        @Override public void onCharacteristic(String deviceAddress, byte[] message) {
            try {
                resetIdleTimer();

                // The previous calibration time is captured before it is overwritten, so listeners
                // can compare old against new.
                int calibrationSlots = LogMessage.LogCommands.parseGasCount(message);
                Clock calibrationTime = LogMessage.LogCommands.parseCalibrationTime(message);
                Clock lastCalibrationTime = new Clock(0);

                //Set current calibration time
                if(currentDevice != null) {
                    NitroxDevice item = (NitroxDevice)currentDevice;
                    lastCalibrationTime = new Clock(item.calibrationTime);
                    item.calibrationTime = calibrationTime.getMillis();
                }

                //Check listeners
                boolean valid = true;
                for (CalibrationListener listener : calibrationListeners) {
                    // &= still calls every listener after one rejects. Any single false stops the
                    // point download.
                    valid &= listener.onCalibrationValidate(calibrationTime, lastCalibrationTime, calibrationSlots);
                }

                //Request gas calibration if accepted.
                if(valid && calibrationSlots > 0) {

                    //Clear values
                    if(currentDevice != null) {
                        NitroxDevice item = (NitroxDevice)currentDevice;
                        // Old points are cleared before requesting, so a slot the device never
                        // reports stays at zero.
                        item.calibrationOne = new PointF();
                        item.calibrationTwo = new PointF();
                    }
                    // For example, two slots give {1, 2}: slot 1 is requested here and slot 2 from
                    // gasCalibrationCallback.
                    calibrationProgress = new int[]{1, calibrationSlots};
                    requestGasCalibration(calibrationProgress[0]);
                }

                if(currentDevice != null) {
                    // Saved whether or not a download started, so the new calibration time is
                    // always persisted.
                    database.save(currentDevice);
                }
            }
            catch(IllegalArgumentException ex) {
                reportError(ex);
            }
        }
    };
    private CharacteristicCallback gasCalibrationCallback = new CharacteristicCallback() {
        @Override public void onCharacteristic(String deviceAddress, byte[] message) {
            try {
                int id = LogMessage.LogCommands.parseGasId(message);
                float oxygen = LogMessage.LogCommands.parseGasMix(message);
                int voltage = LogMessage.LogCommands.parseGasVoltage(message);

                if(currentDevice != null) {
                    NitroxDevice item = (NitroxDevice)currentDevice;
                    // Ids other than 1 or 2 are not stored, but they are still passed to
                    // listeners.
                    if(id == 1) { item.calibrationOne = new PointF(oxygen, voltage); }
                    else if(id == 2) { item.calibrationTwo = new PointF(oxygen, voltage); }
                    database.save(currentDevice);
                }

                for (CalibrationListener listener : calibrationListeners) { listener.onCalibrationPoint(id, oxygen, voltage); }

                //Always reset watchdog even if we don't queue more calibration info
                resetIdleTimer();

                //Check if we have more calibration info queue
                if(calibrationProgress != null) {
                    if(calibrationProgress[0] < calibrationProgress[1]) {
                        calibrationProgress[0]++;
                        requestGasCalibration(calibrationProgress[0]);
                    }
                    else {
                        calibrationProgress = null;
                        // After the last slot the state becomes Connected unless it already is.
                        if(getConnectionState() != ConnectionState.Connected) {
                            setConnectionState(ConnectionState.Connected);
                        }
                    }
                }
            }
            catch(IllegalArgumentException ex) {
                reportError(ex);
            }
        }
    };
    private CharacteristicCallback lifetimeCallback = new CharacteristicCallback() {
        @Override public void onCharacteristic(String deviceAddress, byte[] message) {
            Clock start = LogMessage.LogCommands.parseOxygenSensorStart(message);
            // Replaced on every lifetime response, and read back by getCachedSensorLifetime.
            sensorLifetime = LogMessage.LogCommands.parseOxygenSensorEnd(message);
            for (CalibrationListener listener : calibrationListeners) { listener.onLifetimeUpdated(start, sensorLifetime); }
        }
    };

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The action must match the filter registered in onCreate.
            if(intent.getAction().equals("com.galrelin.nitroxbuddy.device.disconnect_now")) {
                disconnect();
            }
        }
    };
}
