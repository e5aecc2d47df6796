/*
 * Checks two decoder rules: a reading whose sixteen-bit field is negative keeps its sign, and a
 * log header gives back the time that was put into the log request, is read out into its other
 * fields, and is refused when one byte short.
 */
package com.galrelin.common.bluebuddy.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galrelin.common.util.Clock;

import org.junit.Test;

/** The codec rules the analyzer jobs rest on (CooTwoCommunicationManager sends and parses these). */
public class MessageCodecTest {

	@Test
	public void aNegativeSixteenBitReadingKeepsItsSign() {
		// type 6, seq 1, 21.50 (2150), 1013, 209, -10 (0xFFF6), 0
		byte[] reading = { 6, 1, 0, 0x66, 0x08, (byte) 0xF5, 0x03, (byte) 0xD1, 0, (byte) 0xF6, (byte) 0xFF, 0, 0 };
		Telemetry telemetry = MessageCodec.Decoder.decodeReading(reading);
		assertEquals(-1.0f, telemetry.airTemperature, 0.001f);
		assertEquals(21.5f, telemetry.millivolts, 0.001f);
		assertEquals(101.3f, telemetry.oxygen, 0.001f);
	}

	@Test
	public void theLogHeaderNeedsThirteenBytesAndGivesBackTheRequestedTime() {
		// The log request carries the time (CTM:666); the analyzer's header echoes it (CTM:682)
		Clock oldest = new Clock(2023, 4, 17, 8, 45, 12);
		byte[] request = MessageCodec.LogCodec.buildLogCountRequest(oldest);
		// The header copies bytes 1 to 4 of the built request, so the parsed dateTime must equal
		// the Clock's millis whatever time encoding the request uses.
		byte[] header = { 2, 1, 7, 0, request[1], request[2], request[3], request[4], 90, 0, 12, 0, 1 };

		DiveData log = MessageCodec.LogCodec.parseLogHeader(header);
		assertEquals(oldest.getMillis(), log.dateTime.getMillis());
		assertEquals(7, log.logNumber);
		assertEquals(90, log.duration);
		assertEquals(12, log.sampleCount);
		assertEquals(1, log.logType);

		// A 12-byte copy must throw IllegalArgumentException; if parsing returns instead, fail
		// ends the test.
		try {
			MessageCodec.LogCodec.parseLogHeader(java.util.Arrays.copyOf(header, 12));
			fail("a 12-byte header has no log type");
		} catch (IllegalArgumentException expected) {
		}
	}
}
