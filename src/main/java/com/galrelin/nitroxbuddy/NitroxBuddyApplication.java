/*
 * Application object that wires the two Bluetooth communication services into the app at startup
 * and reacts to their events for the life of the process. onCreate starts both services, then
 * polls on a main-thread Handler until each manager's singleton exists before it registers
 * listeners and auto-disconnect. It then initializes BLE support, opens the log manager, runs or
 * skips log migration, and loads share options. The connection listener drives a shared progress
 * dialog and saves or resets device state in AppPreferences. The sample listener relays CooTwo
 * telemetry and reacts to status flags, and the data listener stores device settings and answers
 * calibration checks. currentActivity, set from outside, is the UI target for dialogs and
 * forwarded events.
 */
package com.galrelin.nitroxbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.ble.BleSupport;
import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoNotificationBuilder;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxNotifications;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.BaseApplication;
import com.galrelin.common.util.Clock;
import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.nitroxbuddy.activities.QuickLogActivity;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.nitroxbuddy.share.ShareOptions;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.migration.LogMigrationTask;

import java.util.Calendar;

public class NitroxBuddyApplication extends BaseApplication {

    /**
     * Created in onCreate on the main thread, so everything posted to it, connection state
     * handling included, runs on the main looper.
     */
    Handler handler;

    /**
     * May be null when no activity has been set; the Dropped dialog and the QuickLog launch both
     * test for null.
     */
    private Activity currentActivity;
    public Activity getCurrentActivity(){return currentActivity;}
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //
        // start services (if not yet running)
        //
        handler = new Handler();
        // startService returns null when the service cannot be found, and then no initializer is
        // posted for that manager.
        ComponentName nbuddy = startService(new Intent(this, NitroxBuddyCommunicationManager.class));
        ComponentName cootwo = startService(new Intent(this, CooTwoCommunicationManager.class));
        NitroxNotifications.activityClass = SettingsActivity.class;
        CooTwoNotificationBuilder.contentActivity = SettingsActivity.class;

        //
        // initialize services on bind
        //
        if (nbuddy != null) {
            // The manager singleton exists only after the system creates the service, so this
            // runnable re-posts itself every millisecond until getInstance is non-null and then
            // registers exactly once.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NitroxBuddyCommunicationManager comm = NitroxBuddyCommunicationManager.getInstance();
                    if (comm == null) {
                        // service not yet connected, delay
                        handler.postDelayed(this, 1);
                    } else {
                        comm.registerConnectionListener(connectionStateListener);
                        comm.registerCalibrationListener(dataListener);
                        // The service itself serves as the Context for preferences, and the timer
                        // is converted from minutes to seconds, so the default 3 gives 180.
                        comm.setAutoDisconnect(AppPreferences.isAutoDisconnect(comm),
                                AppPreferences.getAutoDisconnectTimer(comm)*60);
                    }
                }
            });
        }
        if (cootwo != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CooTwoCommunicationManager comm = CooTwoCommunicationManager.getInstance();
                    if (comm == null) {
                        // service not yet connected, delay
                        handler.postDelayed(this, 1);
                    } else {
                        comm.registerConnectionListener(connectionStateListener);
                        // Only the CooTwo manager gets the sample listener; both managers share
                        // the connection and calibration listeners, which is why connection
                        // handling checks which manager is connected.
                        comm.registerSampleListener(cooTwoEventListener);
                        comm.registerCalibrationDataListener(dataListener);
                        comm.setAutoDisconnect(AppPreferences.isAutoDisconnect(comm),
                                AppPreferences.getAutoDisconnectTimer(comm)*60);
                    }
                }
            });
        }

        //
        // initialize bluetooth support
        //
        try {
            // On a device without BLE support, the exception message is shown and startup
            // continues.
            BleSupport.init(this);
        } catch (UnsupportedOperationException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        //
        // initialize local log manager
        //
        LogManager.getInstance().open(this);

        //
        // check migration status, launch log migrator if needed
        //
        switch (AppPreferences.getLogMigrationState(this)) {
            case 1: { // migration required
                ActivityHelper.showToast(this, R.string.toast_log_migrating);

                // Runs asynchronously with this Application as its only Context. Only a true
                // result stores state 2, so after a failed run the state stays unset, and the next
                // start asks for migration again if local_logs.xml still exists.
                new LogMigrationTask() {
                    public void onMigrationResult(Boolean success) {
                        if (success) {
                            ActivityHelper.showToast(NitroxBuddyApplication.this, R.string.toast_log_migrating_done);
                            AppPreferences.setLogMigrationState(NitroxBuddyApplication.this, 2);
                        }
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        // The task result arrives as Object and is cast to Boolean for
                        // onMigrationResult.
                        onMigrationResult((Boolean) result);
                    }
                }.execute(new Context[]{this});
                break;
            }
            case 0: // nothing to migrate
                // Storing 2 when nothing needed migration means later starts skip the file check
                // in getLogMigrationState.
                AppPreferences.setLogMigrationState(this, 2);
                break;
            // State 2 means migration is already done, so nothing runs.
            default:
                break;
        }

        ShareOptions.getInstance().loadOptions(getBaseContext());
    }

    /**
     * Joins both managers' calibration interfaces into one type, so a single anonymous instance,
     * dataListener, can be registered with each manager.
     */
    abstract class CombinedListener implements CooTwoCommunicationManager.CalibrationDataListener, NitroxBuddyCommunicationManager.CalibrationListener { }

    BaseCommunicationManager.ConnectionListener connectionStateListener = new BaseCommunicationManager.ConnectionListener() {
        @Override
        public void onStateChanged(BaseCommunicationManager.ConnectionState state) {
            // The handling is posted to the main-thread handler because it shows dialogs and
            // touches currentActivity; the runnable uses the state it was given.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state == BaseCommunicationManager.ConnectionState.Connecting) {

                        ProgressDialogHelper.messageRes = R.string.connecting;
                        ProgressDialogHelper.longMessageRes = 0;
                        // Cancelling the connecting dialog disconnects both managers, since either
                        // one may be the one connecting.
                        ProgressDialogHelper.show(currentActivity,
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        NitroxBuddyCommunicationManager.getInstance().disconnect();
                                        CooTwoCommunicationManager.getInstance().disconnect();
                                    }
                                });

                    } else if (state == BaseCommunicationManager.ConnectionState.Initializing) {

                        ProgressDialogHelper.messageRes = R.string.initializing;
                        ProgressDialogHelper.longMessageRes = R.string.initializing_is_long;
                        // Dismissing before showing again replaces the connecting dialog, so the
                        // initializing message and the long message take effect.
                        ProgressDialogHelper.dismiss();
                        ProgressDialogHelper.show(currentActivity);

                    } else {

                        ProgressDialogHelper.messageRes = R.string.connecting;
                        ProgressDialogHelper.longMessageRes = 0;
                        // Every other state ends the progress display and restores the connecting
                        // messages for the next attempt.
                        ProgressDialogHelper.dismiss();

                        if (state == BaseCommunicationManager.ConnectionState.Connected) {
                            // The NitroxBuddy manager is checked first, and the CooTwo manager's
                            // values are saved only when it is not connected. The saved type
                            // string matches a case in AppPreferences.getCommunicationDevice, so
                            // the device can be found again later.
                            if (NitroxBuddyCommunicationManager.getInstance().isConnected()) {
                                AppPreferences.setDeviceAddress(NitroxBuddyApplication.this,
                                        NitroxBuddyCommunicationManager.getInstance().getAddress());
                                AppPreferences.setDeviceType(NitroxBuddyApplication.this,
                                        "GalreLinNitroxbuddy");
                                AppPreferences.setDeviceName(NitroxBuddyApplication.this,
                                        NitroxBuddyCommunicationManager.getInstance().getDeviceName());
                            } else if (CooTwoCommunicationManager.getInstance().isConnected()) {
                                AppPreferences.setDeviceAddress(NitroxBuddyApplication.this,
                                        CooTwoCommunicationManager.getInstance().getAddress());
                                AppPreferences.setDeviceType(NitroxBuddyApplication.this,
                                        CooTwoCommunicationManager.getInstance().getDeviceType());
                                AppPreferences.setDeviceName(NitroxBuddyApplication.this,
                                        CooTwoCommunicationManager.getInstance().getDeviceName());

                                // Sample monitoring starts only after a CooTwo connection; its
                                // samples and status changes reach cooTwoEventListener.
                                CooTwoCommunicationManager.getInstance().startSampleMonitor();
                            }
                        } else {
                            // reset on disconnect
                            AppPreferences.setCooTwoRefValue(NitroxBuddyApplication.this, -1.0f);
                            AppPreferences.setCooTwoOpMode(NitroxBuddyApplication.this, -1);

                            // display errors
                            if (state == BaseCommunicationManager.ConnectionState.Dropped && currentActivity != null) {
                                // Only Dropped raises a dialog, and only over a resumed activity. Other
                                // end states just clear the progress dialog and reset the values above.
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setMessage(R.string.dialog_hw_calibration_message);
                                builder.setTitle(R.string.dialog_hw_calibration_title);
                                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }

                    }
                    // After the application's own handling, each state is forwarded to the current
                    // activity when that activity implements the same listener interface.
                    if (getCurrentActivity() instanceof BaseCommunicationManager.ConnectionListener) {
                        ((BaseCommunicationManager.ConnectionListener) getCurrentActivity()).onStateChanged(state);
                    }
                }
            });
        }

        @Override
        public void onSignalChanged(int rssi) {
            // Signal strength updates are ignored.
            ;
        }
    };

    private CooTwoCommunicationManager.SampleListener cooTwoEventListener = new CooTwoCommunicationManager.SampleListener() {
        @Override
        public void onSampleReceived(Telemetry sample) {
            // Only an exact MINISTART_READY value, not a combination that includes it, points the
            // notification back at SettingsActivity.
            if (sample.flags == Telemetry.TelemetryFlags.MINISTART_READY) {
                CooTwoNotificationBuilder.contentActivity = SettingsActivity.class;
            }
            // The sample refreshes the manager's foreground notification.
            CooTwoCommunicationManager.getInstance().refreshNotification(sample); // relay
        }

        @Override
        public void onStatusChanged(int errorFlags) {
            // Any value other than exactly MINISTART_READY is reported as an error. Each set bit
            // appends its label, separated by commas; for example, BATTERY plus O2_LIFE gives the
            // battery label, a comma, then the O2 life label. A value with no known bits still
            // shows the toast, with empty details.
            if (errorFlags != Telemetry.TelemetryFlags.MINISTART_READY) {
                StringBuilder errorDetails = new StringBuilder();
                if ((errorFlags & Telemetry.TelemetryFlags.BATTERY) != 0) {
                    errorDetails.append(getString(R.string.lbl_sensor_status_battery));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.CO_CALIBRATION) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_co_calibration));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.CO_LIFE) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_co_life));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.CO_RANGE) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_co_range));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.O2_AUTORANGING) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_o2_autoranging));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.O2_FACTORY_CAL) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_o2_factory_cal));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.O2_LIFE) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_o2_life));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.O2_USER_CAL) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_o2_user_cal));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.O2_RANGE) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_o2_range));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.BATTERY_CAL) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_battery_cal));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.CO_AUTORANGING) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_co_autoranging));
                }
                if ((errorFlags & Telemetry.TelemetryFlags.TEMPERATURE_RANGE) != 0) {
                    if (errorDetails.length() > 0) errorDetails.append(", ");
                    errorDetails.append(getString(R.string.lbl_sensor_status_temperature_range));
                }

                // The generic error string is a format pattern that takes the joined labels as its
                // single argument.
                String message = String.format(getString(R.string.toast_error_quicklog_generic), errorDetails.toString());

                ActivityHelper.showToastMessage(NitroxBuddyApplication.this, message);
            } else {
                 // Ready status opens QuickLogActivity unless the current activity already is one
                 // or a subclass of it. FLAG_ACTIVITY_NEW_TASK is set because the launch comes
                 // from the Application context rather than an activity.
                 if (currentActivity == null ||
                    !QuickLogActivity.class.isAssignableFrom(currentActivity.getClass())) {
                    Intent intent = new Intent(NitroxBuddyApplication.this, QuickLogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Handles calibration events from both managers. Most callbacks do nothing, the validation
     * callbacks decide whether a calibration is accepted, and the setting callbacks copy device
     * values into AppPreferences.
     */
    CombinedListener dataListener = new CombinedListener() {
        @Override
        public void onCoSensorLifetimeUpdated(Clock installed, Clock replace) { ; }
        @Override
        public void onLifetimeUpdated(Clock installed, Clock replace) { ; }
        @Override
        public boolean onCalibrationInfoValidated(Clock calibrationTime, Clock previousCalibrationTime, Clock expires, int gasCount) {
            // Valid unless previousCalibrationTime is at or after calibrationTime and also not before
            // the validity limit. If it precedes calibrationTime, the result is always true. expires
            // is not read.
            boolean valid = true;
            if (previousCalibrationTime.compareTo(calibrationTime) >= 0) {
                // Example: with the default period 12 and a new Clock that reads 14:00, the limit
                // becomes 02:00. A previous time of 05:00 that is not before calibrationTime lies
                // after the limit, so the result is false, while 01:00 gives true.
                int period = AppPreferences.getCalibrationValidityPeriod(NitroxBuddyApplication.this);
                Clock limit = new Clock();
                limit.add(Calendar.HOUR, period * -1);
                // false when the second time is not before the validity limit
                if (limit.compareTo(previousCalibrationTime) <= 0) {
                    valid = false;
                }
            }
            return valid;
        }
        @Override
        public boolean onCalibrationValidate(Clock calibrationTime, Clock previousCalibrationTime, int calibrationSlots) {
            // This reuses the header check with the same two times. Passing null for expires is
            // accepted because that parameter is never read.
            return onCalibrationInfoValidated(calibrationTime, previousCalibrationTime, null, calibrationSlots);
        }
        @Override
        public boolean onCoCalibrationPeriod(Clock calibrated, Clock expires) {
            // CO calibration periods are always accepted.
            return true;
        }
        @Override
        public void onCalibrationPoint(int gasId, float mix, int voltage) { ; }
        @Override
        public void onCoCalibrationData(int offsetAdc, int offsetGas, int referenceAdc, int referenceGas) { ; }
        @Override
        public void onSleepTimerSetting(int minutes) { ; }
        @Override
        public void onAutoCalibrationSetting(boolean enabled) { ; }
        @Override
        public void onBacklightSetting(int intensity, int timeout, boolean pressToOn) { ; }
        @Override
        public void onLoggingSettings(int interval, int duration) { ; }

        @Override
        public void onPpmResolutionSetting(boolean ppmx1000) {
            // Stored so that AppPreferences.isCooTwoPpmResolution reflects the device's last
            // report.
            AppPreferences.setCooTwoPpmResolution(NitroxBuddyApplication.this ,ppmx1000);
        }

        @Override
        public void onOxygenRefSetting(boolean compensationOn, float refPressure) {
            // With compensation on, the reported pressure becomes the reference that
            // AppPreferences.getCalibrationRefValue prefers and scales by 1000. With it off, -1
            // makes that method fall back to the user's calibrations_ref_value setting.
            if (compensationOn) {
                AppPreferences.setCooTwoRefValue(NitroxBuddyApplication.this, refPressure);
            } else {
                AppPreferences.setCooTwoRefValue(NitroxBuddyApplication.this, -1.0f);
            }
        }

        @Override
        public void onLoggingStatus(int mode) {
            // Saved as the CooTwo op mode; the connection listener overwrites it with -1 once the
            // connection ends in any state other than Connected.
            AppPreferences.setCooTwoOpMode(NitroxBuddyApplication.this, mode);
        }
    };
}
