package com.galrelin.stubs;

import com.galrelin.common.bluebuddy.codec.LogMessage.LogCommands;

/**
 * STAND-IN for the NitroxBuddy (O2 analyzer), not the device: see StandInAnalyzer. Answers what
 * NitroxBuddyCommunicationManager sends, in the layouts LogMessage parses (little-endian): the
 * calibration header (3A) and points (3B) and the sensor lifetime (25) it keeps from the app's set
 * requests, and 17-byte sample records (05) computed from the O2 fraction set with setGas.
 */
public class StandInNitroxBuddy extends StandInAnalyzer {
	/** ADC model: 16 bits over 0..250 mV. */
	private static final float ADC_FULL_SCALE_MV = 250f;

	StandInNitroxBuddy(String address, String name) {
		super(address, name, null, "NitroxBuddy", 295);
		settings.put(0x3A, new byte[6]);
		settings.get(0x3A)[0] = 0x3A;
		byte[] lifetime = replyOf(LogCommands.buildOxygenSensorLifetime(made, made));
		le32(lifetime, 5, 0xFFFFFFFFL);
		settings.put(0x25, lifetime);
		sample.setValue(reading());
	}

	/** 05 status sensor(uV) range adc adcMin adcMax m (uV, which the app reads /1000 as mV). */
	@Override
	protected byte[] reading() {
		float millivolts = o2Millivolts(o2Fraction);
		int microvolts = Math.round(millivolts * 1000);
		int adc = Math.round(millivolts / ADC_FULL_SCALE_MV * 0xFFFF);
		byte[] record = new byte[17];
		record[0] = 0x05;
		le32(record, 2, microvolts);
		le16(record, 7, adc);
		le16(record, 9, adc);
		le16(record, 11, adc);
		le32(record, 13, microvolts);
		return record;
	}
}
