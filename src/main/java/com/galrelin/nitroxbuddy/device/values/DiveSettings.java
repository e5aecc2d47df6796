package com.galrelin.nitroxbuddy.device.values;

import android.content.Context;
import android.graphics.PointF;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.nitroxbuddy.AppPreferences;

public class DiveSettings {
    public int displayMode;
    public int sampleRate;
    public int gasCount;
    public float oxygenPercent;
    public boolean showFeet;
    public PointF rangeMin;
    public PointF rangeMax;

    public DiveSettings(Context context) {
        gasCount = AppPreferences.getMeasurementWarmup(context);
        sampleRate = AppPreferences.getMeasurementMaxTime(context);
        showFeet = AppPreferences.isMeasurementAutoEstimateMode(context);
        displayMode = AppPreferences.getMeasurementAutoEstimateTime(context);
        // The preference is a percent, so 5 gives 0.05.
        oxygenPercent = (float)AppPreferences.getMeasurementAutoEstimateError(context) / 100f;

        // NitroxBuddy is checked first, so when both managers run only its calibration is used;
        // otherwise rangeMin and rangeMax stay null.
        if (NitroxBuddyCommunicationManager.isRunning()) {
            NitroxBuddyCommunicationManager nitroxManager = NitroxBuddyCommunicationManager.getInstance();
            rangeMin = nitroxManager.getCurrentDeviceCalibrationOne();
            rangeMax = nitroxManager.getCurrentDeviceCalibrationTwo();
        } else if (CooTwoCommunicationManager.isRunning()) {
            CooTwoCommunicationManager cooTwoManager = CooTwoCommunicationManager.getInstance();
            // Calibration state 1 forces showFeet off, whatever the preference says.
            if (cooTwoManager.getCalibrationState() == 1)
                showFeet = false;
        }
    }
}
