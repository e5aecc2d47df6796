/*
 * Turns raw sensor samples from the shared communication manager into oxygen readings for the base
 * sampling loop. onPreExecute registers a listener on the manager singleton, and prepare starts
 * the device's sample monitor if the device is connected. Each sample is then converted and queued
 * from the communication thread. reportResult unregisters the listener after passing on the
 * result, and the conversion constants come from the two calibration points read in applySettings.
 */
package com.galrelin.nitroxbuddy.device;

import com.galrelin.common.bluebuddy.codec.LogRecord;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.nitroxbuddy.device.values.DiveSettings;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;
import com.galrelin.nitroxbuddy.device.values.SensorResult;

public class OxygenTask extends SampleTask {

	private NitroxBuddyCommunicationManager communicator;

	private float threshold;
	private float lowScale;
	private float baseValue;
	private float highScale;

	@Override
	protected void prepare() {
		if(communicator.isConnected()){
			communicator.startSampleMonitor();
		}
	}

	/**
	 * Forwards each record to onSample, so subclasses that override onSample, such as the
	 * calibration task, receive the raw records.
	 */
	private NitroxBuddyCommunicationManager.SampleListener communicationListener = new NitroxBuddyCommunicationManager.SampleListener() {
		
		@Override
		public void onSample(LogRecord record) {
			OxygenTask.this.onSample(record);
		}
	};


	/**
	 * Runs on the communication thread and only queues the reading. time is seconds since
	 * startTime.
	 */
	protected void onSample(LogRecord record){
		float timestamp = elapsedSeconds();
		GasReading reading = new GasReading();
		reading.time = timestamp;
		reading.value = record.sensorValue;
		reading.type = GasType.Oxygen;
		// Two-segment linear conversion split at the first calibration point
		if(record.sensorValue < threshold){
			// With calibrationPointOne (20, 10), the threshold is 10 and lowScale is 0.5, so a sensor value
			// of 8 gives 16.
			reading.mix = record.sensorValue / lowScale;
		}else{
			// With calibrationPointTwo (100, 50), highScale is 0.5, so a sensor value of 30 gives 20 + 20 /
			// 0.5 = 60.
			reading.mix = baseValue + ((record.sensorValue - threshold)/highScale);
		}
		enqueue(reading);
	}
	
	@Override
	protected void reportResult(SensorResult result){
		super.reportResult(result);
		communicator.unregisterSampleListener(communicationListener);
	}
	
	@Override
	protected boolean applySettings(DiveSettings settings){
		if(!super.applySettings(settings)){
		}
		// A calibration point counts as set only if it is non-null and has a positive coordinate.
		if(settings.calibrationPointOne != null && (settings.calibrationPointOne.x > 0 || settings.calibrationPointOne.y > 0)){
			threshold = settings.calibrationPointOne.y;
			baseValue = settings.calibrationPointOne.x;
			lowScale  = settings.calibrationPointOne.y / settings.calibrationPointOne.x;

			// Without a second point, the upper segment reuses the first slope, so both segments
			// form a single line through the origin.
			if(settings.calibrationPointTwo != null && (settings.calibrationPointTwo.x > 0 || settings.calibrationPointTwo.y > 0)){
				highScale = (settings.calibrationPointTwo.y - settings.calibrationPointOne.y)/(settings.calibrationPointTwo.x - settings.calibrationPointOne.x);
			}else{
				highScale = lowScale;
			}

		}else{
			// These defaults apply when no first point is set. Sensor values below 100000 take the
			// low segment and are divided by 100000.
			threshold = 100000.0f;
			lowScale  = 100000.0f;
			baseValue =  1;
			highScale = 100000.0f;
		}
		return true;
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		communicator = NitroxBuddyCommunicationManager.getInstance();
		communicator.registerSampleListener(communicationListener);
	}

	@Override
	protected void onPostExecute(SensorResult result){
		// Calls reportResult directly, so the listener is unregistered once the task finishes.
		reportResult(result);
	}

}
