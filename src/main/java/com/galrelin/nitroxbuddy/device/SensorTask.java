/*
 * Measures gas through the device's sample stream. onPreExecute registers a listener with the
 * shared communication manager and starts logging when connected. Each telemetry sample is turned
 * into queued gas readings and filtered ambient readings, and reportResult unregisters the
 * listener and stops logging. The calibration state chooses which gases are queued: state 1 skips
 * oxygen and state 2 skips carbon monoxide. getValues and getGasTypes report the averaged reading
 * together with the peak CO, pressure and temperature.
 */
package com.galrelin.nitroxbuddy.device;

import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.SensorResult;

public class SensorTask extends SampleTask {

    protected CooTwoCommunicationManager communicationManager;

    protected float airTemperature;
    protected float airPressure;

    /**
     * Held in a field so that reportResult can unregister the same instance that onPreExecute
     * registered.
     */
    private CooTwoCommunicationManager.SampleListener communicationListener = new CooTwoCommunicationManager.SampleListener() {
        @Override
        public void onStatusChanged(int statusFlags) {
            //do nothing
        }

        @Override
        public void onSampleReceived(Telemetry telemetry) {
            processSample(telemetry);
        }
    };

    protected void startMeasuring() {
        communicationManager.startLogging(1);
    }

    protected void processSample(Telemetry telemetry) {
        float timestamp = elapsedSeconds();
        if (communicationManager.getCalibrationState() != 1) {
            if ((telemetry.flags & Telemetry.TelemetryFlags.OXYGEN) != Telemetry.TelemetryFlags.NONE) {
                if (handleError(telemetry.flags))
                    return;
            } else {
                GasReading gasReading = new GasReading();
                gasReading.value = telemetry.rawValue;
                gasReading.time = timestamp;
                // The reported percentage becomes a fraction, for example 21 becomes 0.21, while
                // value keeps the raw reading.
                gasReading.mix = telemetry.oxygen / 100.0f;
                gasReading.type = GasReading.GasType.Oxygen;
                enqueue(gasReading);
            }
        }
        if (communicationManager.getCalibrationState() != 2) {
            // A CO error returns before the ambient readings, even if oxygen was already queued;
            // because handleError sees all flags, a warning-only sample passes both checks.
            if ((telemetry.flags & Telemetry.TelemetryFlags.CARBON_MONOXIDE) != Telemetry.TelemetryFlags.NONE) {
                if (handleError(telemetry.flags))
                    return;
            } else {
                GasReading reading = new GasReading();
                reading.value = 0;
                reading.time = timestamp;
                reading.mix = telemetry.carbonMonoxide;
                reading.type = GasReading.GasType.CarbonMonoxide;
                enqueue(reading);
            }
        }
        // Ambient readings bypass the queue and go through addFiltered on every sample that was
        // not dropped.
        airTemperature = telemetry.airTemperature;
        airPressure = telemetry.airPressure;
        float millivolts = telemetry.millivolts;
        GasReading reading = new GasReading();
        reading.value = 0;
        reading.type = GasReading.GasType.AirTemperature;
        reading.mix = airTemperature;
        reading.time = timestamp;
        addFiltered(reading);
        reading = new GasReading();
        reading.value = 0;
        reading.type = GasReading.GasType.AirPressure;
        reading.mix = airPressure;
        reading.time = timestamp;
        addFiltered(reading);
        if ((telemetry.flags & Telemetry.TelemetryFlags.MILLIVOLTS) == Telemetry.TelemetryFlags.NONE) {
            reading = new GasReading();
            reading.value = 0;
            reading.type = GasReading.GasType.Millivolts;
            reading.mix = millivolts;
            reading.time = timestamp;
            addFiltered(reading);
        }

    }

    @Override
    protected void reportResult(SensorResult result) {
        super.reportResult(result);
        // The listener is always removed, but logging is stopped only while connected.
        communicationManager.unregisterSampleListener(communicationListener);
        if (communicationManager.isConnected()) {
            stopMeasuring();
        }
    }

    /**
     * Returns true when the sample has to be dropped because of an error, false for a mere warning.
     */
    protected boolean handleError(int flags) {
        // Flags are checked in priority order: manufacturer, then critical, then warning. A set
        // flag matching none of these counts as a fixable error, and a sample with both CRITICAL
        // and WARNING reports the critical error and returns true.
        boolean isError = true;
        if ((Telemetry.TelemetryFlags.MANUFACTURER & flags) != Telemetry.TelemetryFlags.NONE) {
            reportError(SensorResult.ResultStatus.CootwoInvalidManufacturerError);
        } else if ((Telemetry.TelemetryFlags.CRITICAL & flags) != Telemetry.TelemetryFlags.NONE) {
            reportError(SensorResult.ResultStatus.CootwoInvalidCriticalError);
        } else if ((Telemetry.TelemetryFlags.WARNING & flags) != Telemetry.TelemetryFlags.NONE) {
            isError = false;
        } else {
            reportError(SensorResult.ResultStatus.CootwoInvalidFixableError);
        }
        return isError;
    }

    protected void stopMeasuring() {
        communicationManager.stopLogging();
    }

    @Override
    protected void prepare() {
        if (communicationManager.isConnected()) {
            communicationManager.startSampleMonitor();
        }
    }

    @Override
    protected float[] getValues() {
        // averageSample is computed again in getGasTypes; the first entry of each array is the
        // average's mix and type.
        GasReading average = averageSample();
        float co = 0;
        for (GasReading r : results) {
            // Peak CO is the largest mix among CO readings taken at 10 s or later, and it is 0
            // when there are none; readings of 30 at 5 s, 8 at 12 s and 6 at 20 s give 8.
            if (r.type == GasReading.GasType.CarbonMonoxide && r.time >= 10 && r.mix > co) {
                co = r.mix;
            }
        }
        return new float[]{average.mix, co, airPressure, airTemperature};
    }

    @Override
    protected GasReading.GasType[] getGasTypes() {
        GasReading average = averageSample();
        return new GasReading.GasType[]{average.type, GasReading.GasType.CarbonMonoxide, GasReading.GasType.AirPressure, GasReading.GasType.AirTemperature};
    }

    @Override
    protected void  onPreExecute() {
        // The listener is registered before logging starts, so processSample sees the first
        // samples.
        super.onPreExecute();
        communicationManager = CooTwoCommunicationManager.getInstance();
        communicationManager.registerSampleListener(communicationListener);
        if (communicationManager.isConnected()) {
            startMeasuring();
        }
    }
}
