/*
 * Drives one connected device of the CooTwo kind from an Android foreground service, and keeps the
 * running service in a static instance. Public request and set methods write a command built by
 * MessageCodec to the command, log or sample characteristic and mostly read the reply into one of
 * the CharacteristicCallback fields. Those callbacks parse the bytes, refresh the idle timer,
 * cache some values on the current device record or in fields, and fan results out to copies of
 * three listener lists. onConnectionStep chains the setup reads so each step parses the previous
 * reply and asks for the next one, ending in the Connected state. Parse failures show up as
 * IllegalArgumentException and most callbacks pass them to reportError.
 */
package com.galrelin.common.bluebuddy.communication.cootwo;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.util.Log;

import com.galrelin.common.bluebuddy.BlueBuddyUuids;
import com.galrelin.common.bluebuddy.CharacteristicCallback;
import com.galrelin.common.bluebuddy.codec.ConfigMessage;
import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.bluebuddy.codec.MessageCodec;
import com.galrelin.common.bluebuddy.codec.Sample;
import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.codec.Triple;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.math.MathUtils;
import com.galrelin.common.util.Clock;

import java.util.ArrayList;
import java.util.List;

/**
 * Each public request calls ensureReady before it touches connection. Replies arrive later in the
 * callback fields, so callers get results only through registered listeners or the cached getters,
 * never as return values of the request methods.
 */
public class CooTwoCommunicationManager extends BaseCommunicationManager {

    /**
     * Set by the first onCreate and cleared in onDestroy; isRunning and getInstance read it.
     */
    private static CooTwoCommunicationManager instance;

    /**
     * Checks the STATUS reply that setup step 4 hands over. An invalid marker sets the state to
     * Dropped before disconnecting, so state observers see Dropped rather than only a plain
     * disconnect; step 4 then checks isConnected before it sends its next request.
     */
    private CharacteristicCallback validityCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
        		// Every reply counts as activity for the idle timer, even one that ends the
        		// connection.
        		resetIdleTimer();
	            if (MessageCodec.CommandCodec.isInvalidMarker(data)) {
	                setConnectionState(ConnectionState.Dropped); 
	                connection.disconnect();
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Serves both live notifications and one-off reads of the sample characteristic. The message
     * type picks the listener list: reading and status messages go to sample listeners, extended
     * and counter messages go to download listeners. A message that matches none of the four tests
     * is dropped without notice.
     */
    private CharacteristicCallback sampleCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            if (MessageCodec.Decoder.isReadingMessage(data)) {
	            	Telemetry telemetry = MessageCodec.Decoder.decodeReading(data);
	                // Iterating over a copy lets a listener register or unregister during its own
	                // callback without a ConcurrentModificationException on the shared list; every
	                // dispatch loop in this class uses the same pattern.
	                for (SampleListener listener : new ArrayList<SampleListener>(sampleListeners)) {
	                    listener.onSampleReceived(telemetry); 
	                }
	            } else if (MessageCodec.Decoder.isStatusMessage(data)) {
	            	// The decoded value is the device's status flags (Telemetry.TelemetryFlags).
	            	int statusFlags = MessageCodec.Decoder.decodeStatus(data);
	                for (SampleListener listener : new ArrayList<SampleListener>(sampleListeners)) {
	                    listener.onStatusChanged(statusFlags);
	                }                
	            } else if (MessageCodec.Decoder.isExtendedMessage(data)) {
	            	// Extended messages reach download listeners as log samples through
	            	// onLogSampleReceived, not as live telemetry.
	            	Sample sample = MessageCodec.Decoder.decodeExtendedReading(data);
	                for (DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
	                    listener.onLogSampleReceived(sample);
	                }                
	            } else if (MessageCodec.Decoder.isCounterMessage(data)) {
	            	// The counter and the raw payload come from the same message; listeners get
	            	// the counter as the setId argument of onLogDataReceived.
	            	int counter = MessageCodec.Decoder.decodeCounter(data);
	            	byte[] payload = MessageCodec.Decoder.extractPayload(data);			            	
	                for (DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
	                    listener.onLogDataReceived(payload, counter);
	                }
	            }                
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Handles the calibration info reply from requestCalibrationInfo and from setup step 5. It
     * swaps the stored calibration time for the new one while keeping the old value to show
     * listeners, lets every listener vote on the result and, when all accept and at least one gas
     * exists, starts reading back each gas calibration point.
     */
    private CharacteristicCallback calibrationInfoCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
        		resetIdleTimer();
        		boolean allPassed = true;
        		int gasCount = MessageCodec.CommandCodec.parseGasCount(data);
        		Clock timestamp = MessageCodec.CommandCodec.parseCalibrationTime(data);
        		// This third parsed time reaches listeners in the expires position of
        		// onCalibrationInfoValidated.
        		Clock timestampAtSix = MessageCodec.CommandCodec.parseTimestampAtSix(data);
        		Clock oldTimestamp = null;
        		if (currentDevice != null) {
        			CooTwoDevice device = (CooTwoDevice)currentDevice;
        			// The old time is captured before the overwrite on the next line; swapping the
        			// two lines would report the new time as the previous one.
        			oldTimestamp = new Clock(device.calibrationTimeMs);
        			device.calibrationTimeMs = timestamp.getMillis();
        		} else {
        			// With no current device, listeners compare against a previous time of zero
        			// milliseconds.
        			oldTimestamp = new Clock(0L);
        		}
        		for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {	        				
        			// The single & evaluates every listener even after one has returned false, so
        			// all of them see the info. allPassed ends true only when each listener
        			// returned true, and it stays true when no listeners are registered.
        			allPassed = listener.onCalibrationInfoValidated(timestamp, oldTimestamp, timestampAtSix, gasCount) & allPassed;
	            }
        		// When every listener accepts, read back each stored gas calibration in turn
        		if (allPassed && (gasCount > 0)) {
        			if (currentDevice != null) {
	        			CooTwoDevice device = (CooTwoDevice)currentDevice;
	        			// Clearing both points first means a gas that never replies leaves an
	        			// empty PointF in place of its old value.
	        			device.calibrationOne = new PointF();
	        			device.calibrationTwo = new PointF();
        			}
        			// Example: gasCount 2 gives {1, 2}. Gas 1 is requested now, and
        			// gasCalibrationCallback moves the chain on to gas 2 and then clears the
        			// field.
        			pendingCalibration = new int[] { 1, gasCount };
        			requestGasCalibration(1);
        		}
        		if (currentDevice != null) {
        			// The record is saved whether or not listeners accepted, so the new
        			// calibration time is kept either way; the gas replies save the record again
        			// as points arrive.
        			database.save(currentDevice);
        		}
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Parses one gas calibration point, the reply to requestGasCalibration. Gas ids 1 and 2 are
     * stored on the device record and saved; any other id only reaches listeners, and the pending
     * chain still moves on.
     */
    private CharacteristicCallback gasCalibrationCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
				resetIdleTimer();
	            int gasId = MessageCodec.CommandCodec.parseGasId(data);
	            float mix = MessageCodec.CommandCodec.parseGasMix(data);
	            int voltage = MessageCodec.CommandCodec.parseGasVoltage(data);
	            if (currentDevice != null) {
	            	CooTwoDevice device = (CooTwoDevice)currentDevice;
	            	if (gasId == 1) {
	            		// The point holds mix as x and voltage as y, the same layout that
	            		// setCalibrationInfo takes as input.
	            		device.calibrationOne = new PointF(mix, voltage);
	            	} else if (gasId == 2) {
	            		device.calibrationTwo = new PointF(mix, voltage);            		
	            	}
	            	database.save(currentDevice);
	            }
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onCalibrationPoint(gasId, mix, voltage);
	            }
	            // pendingCalibration is non-null only while a chain started by
	            // calibrationInfoCallback is running, and any gas reply moves it on, including one
	            // from a direct requestGasCalibration call. Trace for {1, 2}: the first reply
	            // finds 1 < 2, becomes {2, 2} and requests gas 2; the second finds 2 < 2 false and
	            // sets the field to null.
	            if (pendingCalibration != null) {
	            	if (pendingCalibration[0] < pendingCalibration[1]) {
	            		pendingCalibration[0]++;
	            		requestGasCalibration(pendingCalibration[0]);
	            	} else {
	            		pendingCalibration = null;
	            	}
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Parses the CO sensor calibration period reply from requestCoSensorCalibrationPeriod and
     * passes both times to every calibration listener; nothing is cached.
     */
    private CharacteristicCallback calibrationPeriodCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            Clock calibrated = MessageCodec.CommandCodec.parseCoCalibrationDate(data);
	            Clock expires = MessageCodec.CommandCodec.parseCoCalibrationExpiry(data);
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onCoCalibrationPeriod(calibrated, expires);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Parses the four CO offset and reference values that reply to requestCoSensorCalibrationData
     * and forwards them unchanged.
     */
    private CharacteristicCallback calibrationDataCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
            resetIdleTimer();
            int offsetAdc = MessageCodec.CommandCodec.parseOffsetAdc(data);
            int offsetGas = MessageCodec.CommandCodec.parseOffsetGas(data);
            int referenceAdc = MessageCodec.CommandCodec.parseReferenceAdc(data);
            int referenceGas = MessageCodec.CommandCodec.parseReferenceGas(data);
            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
                listener.onCoCalibrationData(offsetAdc, offsetGas, referenceAdc, referenceGas);
            }
        }
    };

    /**
     * Handles the O2 sensor lifetime reply from requestOxygenSensorLifetime and setup step 6. The
     * end time is cached in sensorTimestamp for getSensorTimestamp; the start time is only
     * forwarded.
     */
    private CharacteristicCallback oxygenSensorLifetimeCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            Clock installed = MessageCodec.CommandCodec.parseOxygenSensorStart(data);
	            sensorTimestamp = MessageCodec.CommandCodec.parseOxygenSensorEnd(data);
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onLifetimeUpdated(installed, sensorTimestamp);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Handles the CO sensor lifetime reply; neither time is cached, and both only reach
     * onCoSensorLifetimeUpdated.
     */
    private CharacteristicCallback coSensorLifetimeCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            Clock date = MessageCodec.CommandCodec.parseCoSensorStart(data);
	            // sensorTimestamp keeps the O2 sensor date that SensorWarnings judges
	            Clock replace = MessageCodec.CommandCodec.parseCoSensorEnd(data);
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onCoSensorLifetimeUpdated(date, replace);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Receives the replies to both requestBacklightSetting and setBacklightSetting, so after a
     * write listeners see the values the device reports back, not the ones that were sent.
     */
    private CharacteristicCallback backlightSettingCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            int intensity = MessageCodec.CommandCodec.parseBacklightIntensity(data);
	            int timeout = MessageCodec.CommandCodec.parseBacklightTimeout(data);
	            boolean pressToOn = MessageCodec.CommandCodec.parseBacklightPressToOn(data);    
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onBacklightSetting(intensity, timeout, pressToOn);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Last PPM resolution state the device reported; false until the first reply, which setup step
     * 9 normally provides.
     */
    private boolean ppmResolutionEnabled;

    /**
     * Shared by requestPpmResolutionSetting, setPpmResolutionSetting and setup step 9. The cache
     * is updated before listeners run, so a listener that calls isPpmResolutionEnabled already
     * sees the new value.
     */
    private CharacteristicCallback ppmResolutionCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            boolean status = MessageCodec.CommandCodec.parsePpmResolution(data);
	            ppmResolutionEnabled = status;
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onPpmResolutionSetting(status);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Reply to requestCoAutoCalibrationSetting and setCoAutoCalibrationSetting; the state is only
     * forwarded.
     */
    private CharacteristicCallback coAutoCalibrationCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            boolean status = MessageCodec.CommandCodec.parseCoAutoCalibration(data);
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onAutoCalibrationSetting(status);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Reply to setOxygenRefEnabled and setup step 10; both the flag and the reference value are
     * forwarded.
     */
    private CharacteristicCallback oxygenRefEnabledCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            boolean state = MessageCodec.CommandCodec.parseOxygenRefEnabled(data);
	            float value = MessageCodec.CommandCodec.parseOxygenRefValue(data);
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onOxygenRefSetting(state, value);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * Level from the last oxygen reference level reply: 0 before any reply and -1 after a reply
     * that failed to parse. isCalibrationCurrent treats 1 as current.
     */
    private int calibrationState;

    /**
     * Unlike the other callbacks, a parse failure is not reported here. It sets calibrationState
     * to -1, and listeners still get that value through onLoggingStatus, so every reply reaches
     * them.
     */
    private CharacteristicCallback oxygenRefLevelCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            calibrationState = MessageCodec.CommandCodec.parseOxygenRefLevel(data);
			} catch (IllegalArgumentException e) {
				calibrationState = -1;
			}
	        for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	            listener.onLoggingStatus(calibrationState);
	        }
        }
    };

    /**
     * Reply to requestSleepTimerSetting and setSleepTimer; the parsed value is forwarded as
     * minutes.
     */
    private CharacteristicCallback sleepTimerCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            int state = MessageCodec.CommandCodec.parseSleepTimer(data);
	            for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	                listener.onSleepTimerSetting(state);
	            }
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };

    /**
     * 0 before any call, -1 once disabled, otherwise the chosen minutes. Setup step 7 sends it
     * again and treats any value not above 0 as disabled.
     */
    private int autoDisconnectMinutes;

    /**
     * True only when a service instance exists and reports a connection; false before onCreate and
     * after onDestroy.
     */
    static public boolean isRunning() {
        return (instance != null) && instance.isConnected();
    }

    /**
     * Returns null before the first onCreate and after onDestroy, so callers must check the
     * result.
     */
    public static CooTwoCommunicationManager getInstance() {
        return instance;
    }

    /**
     * Receives log download results: headers from requestLogHeader, counts from requestLogCount
     * and requestLogCountSince, and extended or counter messages that arrive on the sample
     * characteristic.
     */
    public interface DownloadListener {
    	void onLogHeaderReceived(DiveData header);
    	void onLogCountReceived(Triple headerStatus);
    	void onLogSampleReceived(Sample sample);
        void onLogDataReceived(byte[] data, int setId);
    }

    /**
     * Changed only through the register and unregister methods, which skip duplicates; callbacks
     * read it through copies.
     */
    private List<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();

    /**
     * Receives live readings and status flags from sampleCallback, whether they came from
     * notifications or from requestCurrentSample.
     */
    public interface SampleListener {
        void onSampleReceived(Telemetry sample);
        void onStatusChanged(int statusFlags);
    }

    private List<SampleListener> sampleListeners = new ArrayList<SampleListener>();

    /**
     * Receives replies for calibration and also for other settings such as backlight, sleep timer,
     * logging, PPM resolution and oxygen reference. The boolean from onCalibrationInfoValidated is
     * a vote: every listener must return true before the gas points are read back.
     */
    public interface CalibrationDataListener {
        void onAutoCalibrationSetting(boolean enabled);
        void onBacklightSetting(int intensity, int timeout, boolean pressToOn);
        void onCalibrationPoint(int gasId, float mix, int voltage);
        void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas);
        void onCoSensorLifetimeUpdated(Clock installed, Clock replace);
        void onLifetimeUpdated(Clock installed, Clock replace);
        boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount);
        void onLoggingSettings(int interval, int duration);
        /**
         * Called with calibrationState after each oxygen reference level reply, including -1 for a
         * reply that failed to parse.
         */
        void onLoggingStatus(int status);
        void onOxygenRefSetting(boolean enabled, float value);
        void onPpmResolutionSetting(boolean enabled);
        boolean onCoCalibrationPeriod(Clock calibrated, Clock expires);
        void onSleepTimerSetting(int minutes);
    }

    private List<CalibrationDataListener> calibrationListeners = new ArrayList<CalibrationDataListener>();

    /**
     * Number of startSampleMonitor calls not yet matched by stopSampleMonitor; notifications stay
     * on while it is above 0. setConnectionState sets it to 0 on Connected.
     */
    private int sampleMonitorCount = 0;

    /**
     * O2 sensor end time from the last lifetime reply; null until one arrives.
     */
    private Clock sensorTimestamp;

    /**
     * Stores the choice first, then sends it to the device only when connected. Disabling passes
     * false together with the stored -1 to the command builder.
     */
    public void setAutoDisconnectTimer(boolean bool, int minutes) {
            Log.i("CooTwoCommManager", "setAutoDisconnectTimerSetting");
            // The choice is kept even when not connected. A stored -1 means disabled, and
            // onConnectionStep re-applies the stored value during the next connection setup.
            if (bool)
                    autoDisconnectMinutes = minutes;
            else
                    autoDisconnectMinutes = -1;
            // Returning before ensureReady keeps an offline call away from the connection; the
            // stored value waits for setup step 7.
            if (!isConnected())
                    return;
            ensureReady();
            resetIdleTimer();
            connection.setCharacteristic(
                            BlueBuddyUuids.COMMAND_CHARACTERISTIC,
                            MessageCodec.CommandCodec.buildAutoDisconnectTimer(bool, autoDisconnectMinutes));
    }

	/**
	 * Returns the last download time saved on the given record, or a fixed fallback Clock when
	 * there is no record. Both branches build a new Clock, so the result is never null.
	 */
	private Clock deviceTimestamp(DeviceRecord device) {
		Clock oldTime = null;
		if (device != null) {
			CooTwoDevice coo2Device = (CooTwoDevice)device;
			Log.i("CooTwoCommManager", "millis : " + coo2Device.lastDownloadTimeMs);
			oldTime = new Clock(coo2Device.lastDownloadTimeMs);
		} else {
			oldTime = new Clock(2000, 0, 1);
		}
		return oldTime;
	}
	
	public Clock getSensorTimestamp() {
		return sensorTimestamp;
	}
	
	/**
	 * Writes the CALIBRATION_INFO command and then reads the reply from the same command
	 * characteristic, the write-then-read pattern most request methods below follow.
	 * calibrationInfoCallback may then start the gas point read-back.
	 */
	public void requestCalibrationInfo() {
		Log.i("CooTwoCommManager", "getCalibrationInfo");
		ensureReady();
		connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.CALIBRATION_INFO);
		connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, calibrationInfoCallback);
	}
	
	/**
	 * Looks the record up in the database by the connection's address instead of using
	 * currentDevice. Returns null when no record exists, and the point may be an empty PointF
	 * while a read-back is still running.
	 */
	public PointF getCalibrationPointOne() {
		Log.i("CooTwoCommManager", "getCurrentDeviceCalibrationOne");
		ensureReady();
		CooTwoDevice device = (CooTwoDevice)database.findByAddress(connection.getDeviceAddress());
		if (device != null) {
			return device.calibrationOne;
		} else {
			return null;
		}
	}
	
	/**
	 * Same lookup as getCalibrationPointOne, for the second gas.
	 */
	public PointF getCalibrationPointTwo() {
		Log.i("CooTwoCommManager", "getCurrentDeviceCalibrationTwo");
		ensureReady();
		CooTwoDevice device = (CooTwoDevice)database.findByAddress(connection.getDeviceAddress());
		if (device != null) {
			return device.calibrationTwo;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the stored calibration time as a new Clock, or null without a record;
	 * isCalibrationCurrent treats null as not current.
	 */
	public Clock getCalibrationTime() {
		Log.i("CooTwoCommManager", "getCurrentDeviceFriendlyName");
		ensureReady();
		CooTwoDevice device = (CooTwoDevice)database.findByAddress(connection.getDeviceAddress());
		if (device != null) {
			return new Clock(device.calibrationTimeMs);
		} else {
			return null;
		}
	}
	
	/**
	 * Never null, because deviceTimestamp falls back to a fixed Clock; it reads currentDevice
	 * rather than doing a database lookup.
	 */
	public Clock getLastLogTimestamp() {
		Log.i("CooTwoCommManager", "getCurrentDeviceLastLogTimestamp");
		return deviceTimestamp(currentDevice);
	}
	
	/**
	 * The reply reaches loggingSettingsCallback, the same callback setLoggingSettings uses.
	 */
	public void requestLoggingSettings() {
		Log.i("CooTwoCommManager", "getLoggingSettings");
		ensureReady();
		connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.LOGGING_SETTINGS);
		connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, loggingSettingsCallback);
	}
	
	/**
	 * Write only; no reply is read.
	 */
	public void stopLogging() {
		Log.i("CooTwoCommManager", "stopLogging");
		ensureReady();
		connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.STOP_LOGGING);
	}
	
	/**
	 * Uses the log characteristic rather than the command one; the count reaches download
	 * listeners as a Triple.
	 */
	public void requestLogCount() {
		Log.i("CooTwoCommManager", "getLogCount");
		ensureReady();
		connection.setCharacteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, MessageCodec.LogCodec.LOG_COUNT);
		connection.readCharacteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, logCountCallback);
	}
	
	/**
	 * Reference counted: only the first caller turns notifications on, and later callers just add
	 * to the count. Example: two callers start, so the count is 2; one stops, the count is 1 and
	 * notifications go on.
	 */
	public void startSampleMonitor() {
		Log.i("CooTwoCommManager", "startSampleMonitor");
		ensureReady();
		if (sampleMonitorCount == 0) {
			connection.setCharacteristicNotify(BlueBuddyUuids.SAMPLE_CHARACTERISTIC, sampleCallback);
		}
		sampleMonitorCount++;
	}
	
	/**
	 * A stop while the count is already 0 is ignored, so extra stops cannot drive it below zero.
	 * Notifications are removed only when the last start is matched.
	 */
	public void stopSampleMonitor() {
		Log.i("CooTwoCommManager", "stopSampleMonitor");
		ensureReady();
		if (sampleMonitorCount > 0) {
			sampleMonitorCount--;
			if (sampleMonitorCount == 0) {
				connection.removeCharacteristicNotify(BlueBuddyUuids.SAMPLE_CHARACTERISTIC);
			}
		} 
	}

	/**
	 * One-off read through sampleCallback, independent of the monitor count.
	 */
	public void requestCurrentSample() {
		Log.i("CooTwoCommManager", "getCurrentSample");
		ensureReady();
		connection.readCharacteristic(BlueBuddyUuids.SAMPLE_CHARACTERISTIC, sampleCallback);
	}
	
	/**
	 * Write only, with argument 0; setup step 11 calls it just before the state becomes Connected.
	 */
	public void requestSampleStatus() {
		Log.i("CooTwoCommManager", "getCurrentSample");
		ensureReady();
		connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildSampleStatus(0));
	}
        
    /**
     * Same request as setup step 5 sends; the reply refreshes sensorTimestamp.
     */
    public void requestOxygenSensorLifetime() {
    	Log.i("CooTwoCommManager", "getOxygenSensorLifetime");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.OXYGEN_SENSOR_LIFETIME); 
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, oxygenSensorLifetimeCallback);
    }
    
    /**
     * The reply goes to coSensorLifetimeCallback and is not cached.
     */
    public void requestCoSensorLifetime() {
    	Log.i("CooTwoCommManager", "getCoSensorLifetime");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.CO_SENSOR_LIFETIME);
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, coSensorLifetimeCallback);
    }
    
    /**
     * Read only; setBacklightSetting writes and reads through the same callback.
     */
    public void requestBacklightSetting() {
    	Log.i("CooTwoCommManager", "getBacklightSetting");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.BACKLIGHT_SETTING);
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, backlightSettingCallback);
    }
    
    /**
     * The reply refreshes the cached ppmResolutionEnabled.
     */
    public void requestPpmResolutionSetting() {
    	Log.i("CooTwoCommManager", "getPpmResolutionSetting");
    	ensureReady();
		connection.setCharacteristic(
			BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.PPM_RESOLUTION_SETTING);
		connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, ppmResolutionCallback);
    }
    
    /**
     * The reply is only forwarded to calibration listeners.
     */
    public void requestCoAutoCalibrationSetting() {
    	Log.i("CooTwoCommManager", "getCoAutoCalibrationSetting");
    	ensureReady();
	connection.setCharacteristic(
		BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.CO_AUTO_CALIBRATION_SETTING);
	connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, coAutoCalibrationCallback);
    }
    
    /**
     * Read only; setSleepTimer writes and reads back through the same callback.
     */
    public void requestSleepTimerSetting() {
    	Log.i("CooTwoCommManager", "getSleepTimerSetting");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.SLEEP_TIMER_SETTING);
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, sleepTimerCallback);
    }
    
    /**
     * Returns the cached value without contacting the device.
     */
    public boolean isPpmResolutionEnabled() {
    	return ppmResolutionEnabled;
    }
    
    /**
     * Returns the cached level without contacting the device; see calibrationState for its values.
     */
    public int getCalibrationState() {
    	return calibrationState;
    }
    
    /**
     * The reply goes to calibrationPeriodCallback.
     */
    public void requestCoSensorCalibrationPeriod() {
    	Log.i("CooTwoCommManager", "getCoSensorCalibrationPeriod");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.CO_SENSOR_CALIBRATION_PERIOD);
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, calibrationPeriodCallback);
    }
    
    /**
     * The reply goes to calibrationDataCallback.
     */
    public void requestCoSensorCalibrationData() {
    	Log.i("CooTwoCommManager", "getCoSensorCalibrationData");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.CO_SENSOR_CALIBRATION_DATA);
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, calibrationDataCallback);
    }
    
    // { next gas index to read, number of gases }
    private int[] pendingCalibration;
    
    /**
     * Public, and also called by the read-back chain. A reply from a direct call still moves an
     * active pendingCalibration chain on.
     */
    public void requestGasCalibration(int gasId) {
    	Log.i("CooTwoCommManager", "getGasCalibration: " + gasId);
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildGasCalibrationRequest(gasId));
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, gasCalibrationCallback);
    }

    /**
     * Writes the new interval and duration, then reads back so listeners get the values the device
     * holds afterwards.
     */
    public void setLoggingSettings(int interval, int duration) {
    	Log.i("CooTwoCommManager", "setLoggingSettings");
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildLoggingSettings(interval, duration));
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, loggingSettingsCallback);
    }
    
    /**
     * Write only; the four arguments go to the builder unchanged and no reply is read.
     */
    public void beginCoSensorCalibration(int mode, int refGas, int validitySeconds, int exposure) {
    	Log.i("CooTwoCommManager", "beginCoSensorCalibration");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildCoSensorCalibration(mode, refGas, validitySeconds, exposure));
    }
    
    /**
     * Writes the values, then reads back through backlightSettingCallback.
     */
    public void setBacklightSetting(int intensity, int timeout, boolean pressToOn) {
    	Log.i("CooTwoCommManager", "setBacklightSetting");
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildBacklightSetting(intensity, timeout, pressToOn));
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, backlightSettingCallback);
    }
    
    /**
     * Declared after the methods that use it. Field initializers run before any method can be
     * called on the instance, so the position does not matter.
     */
    private CharacteristicCallback loggingSettingsCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
        		resetIdleTimer();
	        	int interval = MessageCodec.CommandCodec.parseLoggingInterval(data);
	        	int duration = MessageCodec.CommandCodec.parseLoggingDuration(data);
	        	for (CalibrationDataListener listener : new ArrayList<CalibrationDataListener>(calibrationListeners)) {
	        	    listener.onLoggingSettings(interval, duration);
	        	}
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };
    
	/**
	 * Shared by requestLogCount and requestLogCountSince.
	 */
	private CharacteristicCallback logCountCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            Triple headerStatus = MessageCodec.LogCodec.parseLogCount(data);
	            for (DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
	                listener.onLogCountReceived(headerStatus);
	            }			
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };
    
    /**
     * Same as requestLogCount, but the request carries oldestTime; the reply goes through the same
     * logCountCallback.
     */
    public void requestLogCountSince(Clock oldestTime) {
    	Log.i("CooTwoCommManager", "getLogCountSince");
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, MessageCodec.LogCodec.buildLogCountRequest(oldestTime));
        connection.readCharacteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, logCountCallback);
    }
    
    /**
     * Writes the flag, then reads back through oxygenRefEnabledCallback.
     */
    public void setOxygenRefEnabled(boolean state) {
    	Log.i("CooTwoCommManager", "setOxygenRefValueSetting");
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildOxygenRefEnabled(state));
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, oxygenRefEnabledCallback);
    }
    
    /**
     * Parses a log header reply into DiveData for download listeners.
     */
    private CharacteristicCallback logHeaderCallback = new CharacteristicCallback() {
        @Override
        public void onCharacteristic(String address, byte[] data) {
        	try {
	            resetIdleTimer();
	            DiveData timestamp = MessageCodec.LogCodec.parseLogHeader(data);
	            for (DownloadListener listener : new ArrayList<DownloadListener>(downloadListeners)) {
	                listener.onLogHeaderReceived(timestamp);
	            }			
			} catch (IllegalArgumentException e) {
				reportError(e);
			}
        }
    };
    
    /**
     * Writes the header request for the given id on the log characteristic and reads the reply.
     */
    public void requestLogHeader(int id) {
    	Log.i("CooTwoCommManager", "getLogHeader");
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, MessageCodec.LogCodec.buildLogHeaderRequest(id));
        connection.readCharacteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, logHeaderCallback);
    }
    
    /**
     * Log data arrives as extended and counter messages on the sample characteristic, so
     * notifications must be on first. The loop runs at most once: from 0, one startSampleMonitor
     * call raises the count to 1. That extra count is not released here, so notifications stay on
     * until a matching stopSampleMonitor.
     */
    public void startLogDownload(int id) {
    	Log.i("CooTwoCommManager", "startLogDownload");
    	ensureReady();
    	while (sampleMonitorCount == 0) {
    		startSampleMonitor();
    	}
    	connection.setCharacteristic(BlueBuddyUuids.LOG_CHARACTERISTIC, MessageCodec.LogCodec.buildLogDownload(id));
    }
    
    /**
     * Writes the level, then reads back; the reply updates calibrationState, which
     * isCalibrationCurrent reads.
     */
    public void setOxygenRefLevel(int value) {
    	Log.i("CooTwoCommManager", "setOxygenRefValueSetting");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildOxygenRefLevel(value));
    	connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, oxygenRefLevelCallback);
    }
    
    /**
     * Writes the minutes, then reads back through sleepTimerCallback.
     */
    public void setSleepTimer(int minutes) {
    	Log.i("CooTwoCommManager", "setSleepTimerSetting");
    	ensureReady();
    	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildSleepTimerSetting(minutes));
        connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, sleepTimerCallback);
    }
    
    /**
     * Write only; no reply is read.
     */
    public void beginOxygenSensorCalibration(int sensorId) {
    	Log.i("CooTwoCommManager", "beginOxygenSensorCalibration");
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildOxygenSensorCalibration(sensorId));
    }
    
    /**
     * Write only; settings is passed unchanged to the builder.
     */
    public void startLogging(int settings) {
    	Log.i("CooTwoCommManager", "startLogging");
    	ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildStartLogging(settings));
    }
    
	// Connection setup sequence: each step handles the previous reply and requests the next one
	@Override
	protected void onConnectionStep(int step, String address, byte[] data, CharacteristicCallback callback) {
		// The base class runs first for every step. Step numbers below 3 or above 11 get no extra
		// work here.
		super.onConnectionStep(step, address, data, callback);
	    switch(step) {
	        // Asks for the device status; step 4 checks the reply.
	        case 3: 
	            if (connection != null) {
				connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.STATUS);
				connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
	            }
	            break;
	        case 4:
	            // The validity check may disconnect, so the next request is guarded by
	            // isConnected.
	            validityCallback.onCharacteristic(address, data);
	            if ((connection != null) && connection.isConnected()) {
	            	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.CALIBRATION_INFO);
	            	connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
        		}          	
	            break;
	        case 5:
	            // Parsing calibration info here can also start the gas point read-back alongside
	            // the remaining setup reads.
	            calibrationInfoCallback.onCharacteristic(address, data);	               
	            if (connection != null) {
		            connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.OXYGEN_SENSOR_LIFETIME);
		            connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
	            }
	            break;
	        case 6:
	            oxygenSensorLifetimeCallback.onCharacteristic(address, data);
	            if ((connection != null) && connection.isConnected()) {
		            // Writes a freshly built Clock to the device, the same constructor
		            // isCalibrationCurrent uses for the current time; step 7 does not parse the
		            // reply read here.
		            Clock toSet = new Clock();
		            connection.setCharacteristic(
		                            BlueBuddyUuids.COMMAND_CHARACTERISTIC,
		                            ConfigMessage.Commands.buildTimeWrite(toSet));
		            connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
	            }
	            break;
	        case 7:
		    	// Sends the stored auto disconnect choice again; both 0 and -1 send it as
		    	// disabled.
		    	if (this.autoDisconnectMinutes > 0) {
		    		setAutoDisconnectTimer(true, this.autoDisconnectMinutes);
		    	} else {
		    		setAutoDisconnectTimer(false, 0);
		    	}
	            if ((connection != null) && connection.isConnected()) {
	            	// Reads without writing a new command first; step 8 does not parse this reply.
	            	connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
	            }
	            break;
	        case 8:
	            if ((connection != null) && connection.isConnected()) {
		            connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.PPM_RESOLUTION_SETTING);
		            connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
	            }
	            break;
	        case 9:
	            // Caches the PPM resolution reply, then asks whether the oxygen reference is
	            // enabled.
	            ppmResolutionCallback.onCharacteristic(address, data);
	            if ((connection != null) && connection.isConnected()) {
		            connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.OXYGEN_REF_ENABLED);
		            connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
	            }
	            break;
	        case 10:
	        	oxygenRefEnabledCallback.onCharacteristic(address, data);
	            if ((connection != null) && connection.isConnected()) {
	            	connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.OXYGEN_REF_LEVEL);
	            	connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, callback);
	            }
	            break;
	        case 11:
	        	// Last setup step: the level reply sets calibrationState, the status command is
	        	// written, and the state becomes Connected, which shows the foreground
	        	// notification and zeroes sampleMonitorCount.
	        	oxygenRefLevelCallback.onCharacteristic(address, data);
	            if ((connection != null) && connection.isConnected()) {
	            	requestSampleStatus();
	            }
	            if ((connection != null) && connection.isConnected()) {
	            	setConnectionState(ConnectionState.Connected);
	            }
	            break;
	        default:
	        	break;
	    }		
	}	

    // SerialNumber is written through the OwnerFirstName field
    @Override
    public void setField(ConfigMessage.Commands.ProfileField field) {
        // Only DeviceName and SerialNumber are accepted; the base receives both the field actually
        // written and the one that was asked for.
        ConfigMessage.Commands.ProfileField targetField;
        if (field == ConfigMessage.Commands.ProfileField.SerialNumber) {
			targetField = ConfigMessage.Commands.ProfileField.OwnerFirstName;
		} else if (field != ConfigMessage.Commands.ProfileField.DeviceName) {
            throw new IllegalArgumentException("Invalid field - " + field.toString() + " is not available in CooTwo");        
        } else {
            targetField = field;
        }
		super.setField(targetField, field);
    }
  
    /**
     * Uses notification id 20, the same id as setConnectionState, so Android replaces the current
     * foreground notification with one built from the latest telemetry. Does nothing unless the
     * state is Connected.
     */
    public void refreshNotification(Telemetry data) {
    	if (getConnectionState() == ConnectionState.Connected) {
	    	Notification notification = CooTwoNotificationBuilder.createNotification(this, (CooTwoDevice)currentDevice, data);
	        startForeground(20, notification);
    	}
    }
    
    @Override
    protected boolean isForegroundEnabled() {
        return true;
    }

    @Override
    protected float getUpperThreshold() {
        return 0.5F;
    }

    @Override
    protected float getLowerThreshold() {
        return 0.25F;
    }    
    
    @Override
    protected void setConnectionState(ConnectionState state) {
    	// The base runs first. Connected shows the notification and Disconnected removes it;
    	// Dropped and every other state leave both untouched.
    	super.setConnectionState(state);
    	switch(state) {
    	case Connected:
    		Notification notification = CooTwoNotificationBuilder.createNotification(this, (CooTwoDevice)currentDevice);
    		startForeground(20, notification);  
    		// Zeroing drops counts from an earlier connection, so the next startSampleMonitor
    		// turns notifications on again.
    		sampleMonitorCount = 0;
    		break;
    	case Disconnected:
    		stopForeground(true);
    		break;
    	default:
    		break;
    	}
    }
    
	/**
	 * Adding the same listener twice has no effect.
	 */
	public void registerDownloadListener(DownloadListener listener) {
    	Log.i("CooTwoCommManager", "registerDownloadListener");
        if (!downloadListeners.contains(listener)) downloadListeners.add(listener);
    }
    
    public void registerSampleListener(SampleListener listener) {
    	Log.i("CooTwoCommManager", "registerSampleListener");
        if (!sampleListeners.contains(listener)) sampleListeners.add(listener);
    }
    
    public void registerCalibrationDataListener(CalibrationDataListener listener) {
    	Log.i("CooTwoCommManager", "registerCalibrationDataListener");
        if (!calibrationListeners.contains(listener)) calibrationListeners.add(listener);
    }

    /**
     * Write only; sensorTimestamp changes only after a later requestOxygenSensorLifetime reply.
     */
    public void setOxygenSensorLifetime(Clock originTimestamp, Clock countdown) {
        Log.i("CooTwoCommManager", "setOxygenSensorLifetime");
        ensureReady();
        connection.setCharacteristic(
                        BlueBuddyUuids.COMMAND_CHARACTERISTIC,
                        MessageCodec.CommandCodec.buildOxygenSensorLifetime(originTimestamp, countdown));
    }
	
    /**
     * Accepts one or two points, with mix as x and voltage as y, and throws
     * IllegalArgumentException for a null, empty or longer list before anything is sent. It writes
     * the calibration header, then for each gas writes the point and reads it back through a
     * checking callback. The device record is updated and saved at once, without waiting for the
     * device to confirm.
     */
    public void setCalibrationInfo(List<PointF> calibrations, int mode) {
    	Log.i("CooTwoCommManager", "setCalibrationInfo");
    	ensureReady();
    	if ((calibrations == null) || (calibrations.size() == 0) || (calibrations.size() > 2)) {
    		throw new IllegalArgumentException("Invalid calibration data.");
    	} else {
    		connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildCalibrationInfo(calibrations.size(), mode));
    		// The header's reply is read with no callback.
    		connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, null);
        	for (int i = 0; i < calibrations.size(); i++) {
        		// The voltage is cut to an int for the device; for example, 12.7 is sent as 12.
        		connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildGasCalibration(i + 1, calibrations.get(i).x, (int)calibrations.get(i).y));
        		// Final copies let the anonymous callback and its Runnable capture this gas's
        		// point and index.
        		final PointF point = calibrations.get(i);
            	final int gasIndex = i + 1;
                // Reads the value back and rewrites it up to 5 times if it did not commit
                CharacteristicCallback logCallback = new CharacteristicCallback() {
                	
                	// Each gas has its own callback object and so its own count of re-sends.
                	private int retryCount = 0;
                	
                	// Schedules a new write and read one second later on handler and passes this
                	// same callback, so the count carries over. Trace: failures 1 to 5 find
                	// retryCount 0 to 4, which is below 5, and send again; the sixth failure finds
                	// 5, logs 6 attempts and disconnects.
                	private void retry() {
                		if (retryCount++ < 5) {
                			// Inside the Runnable, this would mean the Runnable, so the callback
                			// is kept in self.
                			CharacteristicCallback self = this;
        	                handler.postDelayed(new Runnable() {
        	                    @Override
        	                    public void run() {
        	                    	Log.i("CooTwoCommManager", "setCalibrationInfo: redo attempt #" + retryCount);
                					connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildGasCalibration(gasIndex, point.x, (int)point.y));
                					connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, self);
        	                    }
        	                }, 1000);							
						} else {
							Log.e("CooTwoCommManager", "setCalibrationInfo: Could not commit calibration after " + retryCount + " attempts");
							disconnect();
						}
                	}
                	
                    @Override
                    public void onCharacteristic(String address, byte[] data) {
                    	try {
	    	            int gas = MessageCodec.CommandCodec.parseGasId(data);
	    	            float mix = MessageCodec.CommandCodec.parseGasMix(data);
	    	            // parseGasVoltage's value is widened to float here so it can be compared
	    	            // with point.y.
	    	            float mv = MessageCodec.CommandCodec.parseGasVoltage(data);
	                    // The write counts as committed when the gas id matches and mix and
	                    // voltage are near the sent values, using the tolerances 0.0005 and 0.9
	                    // passed to MathUtils.isNear.
	                    if ((gas == gasIndex) && MathUtils.isNear(mix, point.x, 0.0005) && MathUtils.isNear(mv, point.y, 0.9)) {
	                    	Log.i("CooTwoCommManager", "setCalibrationInfo: Calibration commited");
	                    	Log.i("CooTwoCommManager", "   gasIndex = " + gasIndex + " vs " + gas); 
	                    	Log.i("CooTwoCommManager", "   mix      = " + point.x + " vs " + mix); 
	                    	Log.i("CooTwoCommManager", "   voltage  = " + point.y + " vs " + mv); 
	                    } else {
	                    	Log.w("CooTwoCommManager", "setCalibrationInfo: Calibration did not commit (possible communication error)");
	                    	Log.w("CooTwoCommManager", "   gasIndex = " + gasIndex + " vs " + gas); 
	                    	Log.w("CooTwoCommManager", "   mix      = " + point.x + " vs " + mix); 
	                    	Log.w("CooTwoCommManager", "   voltage  = " + point.y + " vs " + mv);
	                    	retry();
	                    }
                    	} catch (IllegalArgumentException e) {
	                    	Log.w("CooTwoCommManager", "setCalibrationInfo: Calibration did not commit (possible communication error)");
	                    	Log.w("CooTwoCommManager", "   " + e.getLocalizedMessage());
	                    	retry();
                    	}
                    }
                };
                // The first read-back follows the write above; retries repeat the write and read
                // from the Runnable.
                connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, logCallback);
        	}
    	}
        // The record keeps y with its fraction, although the device received the int value, and it
        // is saved even if the device never confirms.
        if (currentDevice != null) {
        	CooTwoDevice device = (CooTwoDevice)currentDevice;
        	device.calibrationTimeMs = (new Clock()).getMillis();
        	if (calibrations.size() >= 1) {
        		device.calibrationOne = new PointF(calibrations.get(0).x, calibrations.get(0).y);
        	} else {
        		device.calibrationOne = new PointF();
        	}
        	if (calibrations.size() >= 2) {
        		device.calibrationTwo = new PointF(calibrations.get(1).x, calibrations.get(1).y);
        	} else {
        		device.calibrationTwo = new PointF();
        	}
        	database.save(currentDevice);
        }
    }
    
    /**
     * Writes the setting, then reads back so the cache and listeners reflect the device's reply.
     */
    public void setPpmResolutionSetting(boolean enabled) {
    	Log.i("CooTwoCommManager", "setPpmResolutionSetting");
		ensureReady();
		connection.setCharacteristic(
			BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildPpmResolutionSetting(enabled));
		connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, ppmResolutionCallback);
    }

    @Override
	public void setAutoDisconnect(boolean enable, int minutes) {
		super.setAutoDisconnect(enable, minutes);
    	setAutoDisconnectTimer(enable, minutes);
	}

	@Override
    protected void createDatabase() {
    	Log.i("CooTwoCommManager", "createDatabase");
        database = new CooTwoDeviceTable();
    }
    
    /**
     * Write only; the two parameters go to the builder unchanged.
     */
    public void startDiagnosticData(int param1, int param2) {
		Log.i("CooTwoCommManager", "startGetDiagnosticData");
		ensureReady();
        connection.setCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildDiagnosticData(param1, param2));
	}
    
    /**
     * Removing a listener that is not registered does nothing.
     */
    public void unregisterDownloadListener(DownloadListener listener) {
    	Log.i("CooTwoCommManager", "unregisterDownloadListener");
        if (downloadListeners.contains(listener)) downloadListeners.remove(listener);
    }
    
	public void unregisterSampleListener(SampleListener listener) {
    	Log.i("CooTwoCommManager", "unregisterSampleListener");
        if (sampleListeners.contains(listener)) sampleListeners.remove(listener);
	}

	public void unregisterCalibrationDataListener(CalibrationDataListener listener) {
    	Log.i("CooTwoCommManager", "unregisterCalibrationDataListener");
		if (calibrationListeners.contains(listener)) calibrationListeners.remove(listener);
	}

	/**
	 * Only moves the stored time forward: with 5000 ms stored, 4000 is ignored and 6000 is saved.
	 * Does nothing without a current device; timestamp must not be null because getMillis is
	 * called on it.
	 */
	public void setCurrentDeviceLastLogTimestamp(Clock timestamp) {
    	Log.i("CooTwoCommManager", "setCurrentDeviceLastLogTimestamp");
    	if (currentDevice != null) {
    		CooTwoDevice device = (CooTwoDevice)currentDevice;
    		long millis = timestamp.getMillis();
        	Log.i("CooTwoCommManager", "millis : " + millis);
    		if (millis > device.lastDownloadTimeMs) {
            	Log.i("CooTwoCommManager", "more recent : accepted");
    			device.lastDownloadTimeMs = millis;
        		database.save(currentDevice);
    		}
    	}
	}

	/**
	 * Write only; no reply is read.
	 */
	public void setCoSensorLifetime(Clock originTimestamp, Clock countdown) {
		Log.i("CooTwoCommManager", "setCoSensorLifetime");
        ensureReady();
		connection.setCharacteristic(
				BlueBuddyUuids.COMMAND_CHARACTERISTIC,
				MessageCodec.CommandCodec.buildCoSensorLifetime(originTimestamp, countdown));
	}

	/**
	 * Writes the setting, then reads back through coAutoCalibrationCallback.
	 */
	public void setCoAutoCalibrationSetting(boolean enabled) {
		Log.i("CooTwoCommManager", "setCoAutoCalibrationSetting");
		ensureReady();
		connection.setCharacteristic(
				BlueBuddyUuids.COMMAND_CHARACTERISTIC, MessageCodec.CommandCodec.buildCoAutoCalibrationSetting(enabled));
		connection.readCharacteristic(BlueBuddyUuids.COMMAND_CHARACTERISTIC, coAutoCalibrationCallback);
	}

	public boolean isCalibrationCurrent(int maxHours) {
		Log.i("CooTwoCommManager", "getCurrentDeviceIsCalibrated");
		boolean result = true;
		// State 1 counts as current regardless of age. Otherwise the device must have a stored
		// record whose last calibration time is at most maxHours old. For example, maxHours 24
		// allows 60*60*1000*24 = 86,400,000 ms.
		if (calibrationState != 1) {
			// getCalibrationTime calls ensureReady and looks the record up by the connection's
			// address, so a missing record gives null and a false result.
			Clock last = getCalibrationTime();
			Clock now = new Clock();
			result = last != null && (now.getMillis() - last.getMillis()) <= 60*60*1000L*maxHours;
		}
		return result;
	}

	@Override
	public void finish() {
    	Log.i("CooTwoCommManager", "finish");
		super.finish();
		if (instance != null) getApplicationContext().unregisterReceiver(disconnectReceiver);
	}
	
	@Override
	public void onCreate() {
    	Log.i("CooTwoCommManager", "onCreate");
		if (instance == null) {
			getApplicationContext().registerReceiver(
				disconnectReceiver, 
				new IntentFilter("com.galrelin.cootwo.device.disconnect_now"));		
			instance = this;
		}
		super.onCreate();
	}

	@Override
	public void onDestroy() {
    	Log.i("CooTwoCommManager", "onDestroy");
		super.onDestroy();
		instance = null;
	}

	/**
	 * Ends the connection on a broadcast of the disconnect action; intents with any other action
	 * are ignored.
	 */
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.galrelin.cootwo.device.disconnect_now")) {
				disconnect();
			}
		}
	};	
    
}
