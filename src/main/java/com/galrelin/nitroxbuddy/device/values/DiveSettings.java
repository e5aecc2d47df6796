/*
 * Takes a one-time snapshot of the measurement preferences from AppPreferences when constructed,
 * and copies calibration points from whichever communication manager is running. Later preference
 * changes do not reach an existing instance. All fields are public and may be replaced after
 * construction; OxygenSensorModel, for example, overwrites both calibration points.
 */
package com.galrelin.nitroxbuddy.device.values;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.nitroxbuddy.AppPreferences;

public class DiveSettings {
    public int autoEstimateTime;
    public int maxMeasurementTime;
    public int warmupTime;
    public float autoEstimateError;
    public boolean autoEstimateMode;
    public PointF calibrationPointOne;
    public PointF calibrationPointTwo;

    public DiveSettings(Context context) {
        warmupTime = AppPreferences.getMeasurementWarmup(context);
        maxMeasurementTime = AppPreferences.getMeasurementMaxTime(context);
        autoEstimateMode = AppPreferences.isMeasurementAutoEstimateMode(context);
        autoEstimateTime = AppPreferences.getMeasurementAutoEstimateTime(context);
        // The stored preference is divided by 100, so a stored 5 becomes 0.05f.
        autoEstimateError = (float)AppPreferences.getMeasurementAutoEstimateError(context) / 100f;

        // NitroxBuddy is checked first, so when both managers run only its calibration is used;
        // otherwise calibrationPointOne and calibrationPointTwo stay null.
        if (NitroxBuddyCommunicationManager.isRunning()) {
            // The two points are taken from the manager's current device at construction time;
            // later calibration changes on the device are not reflected here.
            NitroxBuddyCommunicationManager nitroxManager = NitroxBuddyCommunicationManager.getInstance();
            calibrationPointOne = nitroxManager.getCurrentDeviceCalibrationOne();
            calibrationPointTwo = nitroxManager.getCurrentDeviceCalibrationTwo();
        } else if (CooTwoCommunicationManager.isRunning()) {
            CooTwoCommunicationManager cooTwoManager = CooTwoCommunicationManager.getInstance();
            // Calibration state 1 forces autoEstimateMode off, whatever the preference says.
            if (cooTwoManager.getCalibrationState() == 1)
                autoEstimateMode = false;
        }
    }
}
