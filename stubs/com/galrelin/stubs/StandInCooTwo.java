package com.galrelin.stubs;

import com.galrelin.common.bluebuddy.codec.MessageCodec.CommandCodec;
import com.galrelin.common.util.Clock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * STAND-IN for the CooTwo / GasAnalyzer family (O2 + CO analyzer), not the device: see
 * StandInAnalyzer. Answers what CooTwoCommunicationManager sends, in the layouts MessageCodec and
 * ConfigMessage parse (times big-endian seconds since 2000, 16-bit values little-endian).
 *
 * COMMAND: settings and calibration replies are kept per command and overwritten by the app's set
 * requests; O2 readings go through the O2 calibration written (3A/3B), the reference (3E) keeps the
 * mV read when it is set; CO calibration (60/63/66) measures the gas set at the time. LOG: log
 * count, headers and the samples of a log (as SAMPLE type 9 notifications). SAMPLE: type 6
 * readings, type 1 status, type 10 memory pages (51), whose content is the stored logs as the LOG
 * replies lay them out.
 */
public class StandInCooTwo extends StandInAnalyzer {
	/** CO cell model: ADC counts = offset + slope x ppm. */
	private static final int CO_ADC_OFFSET = 1200;
	private static final int CO_ADC_PER_PPM = 100;

	private final List<StoredLog> logs = new ArrayList<StoredLog>();
	private StoredLog recording;
	private int coOffsetAdc = CO_ADC_OFFSET;
	private int coOffsetGas;
	private int coRefGas = 100;
	private int coRefAdc = CO_ADC_OFFSET + CO_ADC_PER_PPM * coRefGas;
	private Clock coCalibrated = made;
	private long coValiditySeconds = 180L * 24 * 3600;
	private int flags;

	StandInCooTwo(String address, String name, byte[] manufacturerData) {
		super(address, name, manufacturerData, "CooTwo", 85);
		byte[] noCalibration = new byte[10];
		noCalibration[0] = 0x3A;
		settings.put(0x3A, noCalibration);
		settings.put(0x25, openLifetime(CommandCodec.buildOxygenSensorLifetime(made, made)));
		settings.put(0x26, openLifetime(CommandCodec.buildCoSensorLifetime(made, made)));
		settings.put(0x12, replyOf(CommandCodec.buildBacklightSetting(30, 100, true)));
		settings.put(0x67, replyOf(CommandCodec.buildPpmResolutionSetting(false)));
		settings.put(0x68, replyOf(CommandCodec.buildCoAutoCalibrationSetting(false)));
		byte[] reference = new byte[8];
		reference[0] = 0x3E;
		settings.put(0x3E, reference);
		settings.put(0x27, replyOf(CommandCodec.buildOxygenRefLevel(0)));
		settings.put(0x1C, replyOf(CommandCodec.buildSleepTimerSetting(10)));
		settings.put(0x70, replyOf(CommandCodec.buildLoggingSettings(1, 600)));
		sample.setValue(reading());
	}

	/** The status flag bits (Telemetry.TelemetryFlags) its readings report from now on. */
	public StandInCooTwo setFlags(int flags) {
		this.flags = flags;
		sample.setValue(reading());
		return this;
	}

	/** Notifies a status value (SAMPLE type 1) as the device does when its state changes, e.g. its READY flag. */
	public void raiseStatus(int status) {
		byte[] value = new byte[4];
		value[0] = 1;
		le16(value, 2, status);
		notifySample(value);
	}

	/**
	 * Adds a completed log of type 1 (dive) starting at start (device time), with one sample every
	 * intervalSeconds computed from the gas set now.
	 */
	public StandInCooTwo addStoredDive(Clock start, int durationSeconds, int intervalSeconds) {
		StoredLog stored = new StoredLog(start.getMillis(), 1);
		for (int second = 0; second <= durationSeconds; second += intervalSeconds) {
			stored.samples.add(logSample(second));
		}
		stored.seconds = durationSeconds;
		stored.complete = true;
		logs.add(stored);
		Collections.sort(logs, new Comparator<StoredLog>() {
			@Override
			public int compare(StoredLog a, StoredLog b) {
				return Long.compare(a.startMillis, b.startMillis);
			}
		});
		return this;
	}

	public int getLogCount() {
		return logs.size();
	}

	@Override
	protected byte[] answerCommand(byte[] request) {
		int command = request[0] & 0xFF;
		switch (command) {
		case 0x20:
			notifySample(new byte[] { 1, 0, 0, 0 });
			return null;
		case 0x71:
			recording = new StoredLog(deviceNow().getMillis(), request[1] & 0xFF);
			recording.samples.add(logSample(0));
			logs.add(recording);
			startTicking();
			return null;
		case 0x72:
			stopRecording();
			return null;
		case 0x51:
			dumpMemory(u16(request, 2), u16(request, 4));
			return null;
		case 0x60:
			calibrateCo(request[1], request[2] & 0xFF, be32(request, 3));
			return null;
		case 0x63: {
			byte[] reply = new byte[16];
			reply[0] = 0x63;
			le16(reply, 2, coOffsetAdc);
			le16(reply, 4, coOffsetGas << 7);
			le16(reply, 6, coRefAdc);
			le16(reply, 8, coRefGas << 7);
			return reply;
		}
		case 0x3A: {
			// O2 calibration header: a set sends the validity in seconds (bytes 7-10); the reply holds its end date, as 0x66 does for CO.
			byte[] reply = super.answerCommand(request);
			if (request[1] == 1) {
				be32(reply, 6, be32(reply, 2) + be32(request, 7));
			}
			return reply;
		}
		case 0x3E: {
			// Reference: a set with byte 2 = 1 keeps the O2 mV read now (hundredths), 0 clears it.
			byte[] reply = super.answerCommand(request);
			if (request[1] == 1) {
				le16(reply, 2, request[2] != 0 ? Math.round(o2Millivolts(o2Fraction) * 100) : 0);
			}
			return reply;
		}
		case 0x66: {
			byte[] reply = new byte[9];
			reply[0] = 0x66;
			be32(reply, 1, seconds(coCalibrated));
			be32(reply, 5, seconds(coCalibrated) + coValiditySeconds);
			return reply;
		}
		default:
			return super.answerCommand(request);
		}
	}

	@Override
	protected byte[] answerLog(byte[] request) {
		switch (request[0]) {
		case 1: {
			long since = be32(request, 1);
			int first = 0;
			int count = 0;
			for (int i = 0; i < logs.size(); i++) {
				if (seconds(new Clock(logs.get(i).startMillis)) >= since) {
					first = first == 0 ? i + 1 : first;
					count++;
				}
			}
			byte[] reply = new byte[7];
			reply[0] = 1;
			le16(reply, 1, count);
			le16(reply, 3, count == 0 ? 0 : logs.size());
			le16(reply, 5, first);
			return reply;
		}
		case 2:
			return header(u16(request, 1));
		case 0x0F: {
			int id = u16(request, 2);
			if (id >= 1 && id <= logs.size()) {
				for (byte[] record : logs.get(id - 1).samples) {
					notifySample(record);
				}
			}
			return null;
		}
		default:
			return null;
		}
	}

	@Override
	protected byte[] reading() {
		byte[] reply = new byte[13];
		reply[0] = 6;
		le16(reply, 1, flags);
		le16(reply, 3, Math.round(o2Millivolts(o2Fraction) * 100));
		le16(reply, 5, Math.round(deviceO2() * 1000));
		le16(reply, 7, Math.round(deviceCo() * 10));
		le16(reply, 9, Math.round(TEMPERATURE_C * 10));
		le16(reply, 11, Math.round(AMBIENT_MBAR * 10));
		return reply;
	}

	@Override
	protected void tick() {
		super.tick();
		if (recording != null) {
			recording.seconds++;
			byte[] logging = settings.get(0x70);
			int interval = logging[1] & 0xFF;
			if (interval > 0 && recording.seconds % interval == 0) {
				recording.samples.add(logSample(recording.seconds));
			}
			if (u16(logging, 2) > 0 && recording.seconds >= u16(logging, 2)) {
				stopRecording();
			}
		}
	}

	@Override
	protected boolean keepTicking() {
		return super.keepTicking() || recording != null;
	}

	@Override
	protected void masterReset() {
		super.masterReset();
		recording = null;
		logs.clear();
	}

	private void stopRecording() {
		if (recording != null) {
			recording.complete = true;
			recording = null;
		}
	}

	/** Mode 1 measures the offset (zero gas), any other mode the span with gas ppm. */
	private void calibrateCo(int mode, int gas, long validitySeconds) {
		if (mode == 1) {
			coOffsetAdc = coAdc(coPpm);
			coOffsetGas = gas;
		} else {
			coRefAdc = coAdc(coPpm);
			coRefGas = gas;
		}
		coCalibrated = deviceNow();
		coValiditySeconds = validitySeconds;
	}

	private static int coAdc(float ppm) {
		return Math.round(CO_ADC_OFFSET + CO_ADC_PER_PPM * Math.max(0f, ppm));
	}

	/**
	 * The O2 fraction the device reports: its mV through the calibration points last written (3B:
	 * gas fraction x 10000 and uV), one point through zero, two the line through both; before any,
	 * its factory calibration.
	 */
	private float deviceO2() {
		float microvolts = o2Millivolts(o2Fraction) * 1000;
		int points = settings.get(0x3A)[1];
		if (points < 1) {
			return microvolts / 1000 / O2_MV_PER_FRACTION;
		}
		byte[] one = settings.get(0x3B01);
		float mixOne = (int) be32(one, 2) / 10000f;
		float microvoltsOne = be32(one, 6);
		if (points < 2) {
			return mixOne * microvolts / microvoltsOne;
		}
		byte[] two = settings.get(0x3B02);
		float mixTwo = (int) be32(two, 2) / 10000f;
		float microvoltsTwo = be32(two, 6);
		return mixOne + (microvolts - microvoltsOne) * (mixTwo - mixOne) / (microvoltsTwo - microvoltsOne);
	}

	/** The CO ppm the device reports: its own calibration applied to the cell, at its resolution. */
	private float deviceCo() {
		float ppm = coRefAdc == coOffsetAdc ? 0f : Math.max(0f, (coAdc(coPpm) - coOffsetAdc) * (float) coRefGas / (coRefAdc - coOffsetAdc));
		return settings.get(0x67)[1] != 0 ? Math.round(ppm * 10) / 10f : Math.round(ppm);
	}

	/** SAMPLE type 9: seconds, mbar, degC, O2 mV, O2 %, CO ppm (each scaled as the codec reads them), CO ADC. */
	private byte[] logSample(int second) {
		byte[] reply = new byte[15];
		reply[0] = 9;
		le16(reply, 1, second);
		le16(reply, 3, Math.round(AMBIENT_MBAR * 10));
		le16(reply, 5, Math.round(TEMPERATURE_C * 10));
		le16(reply, 7, Math.round(o2Millivolts(o2Fraction) * 100));
		le16(reply, 9, Math.round(deviceO2() * 1000));
		le16(reply, 11, Math.round(deviceCo() * 10));
		le16(reply, 13, coAdc(coPpm));
		return reply;
	}

	/** LOG reply to a header request: 02 flags n start dur samples type; flags 0 for no such log. */
	private byte[] header(int id) {
		byte[] reply = new byte[13];
		reply[0] = 2;
		if (id >= 1 && id <= logs.size()) {
			StoredLog stored = logs.get(id - 1);
			reply[1] = (byte) (stored.complete ? 1 : 0);
			le16(reply, 2, id);
			be32(reply, 4, seconds(new Clock(stored.startMillis)));
			le16(reply, 8, stored.seconds);
			le16(reply, 10, stored.samples.size());
			reply[12] = (byte) stored.type;
		}
		return reply;
	}

	/** Notifies pages of 256 bytes as 16-byte chunks numbered from 0; unused memory reads FF. */
	private void dumpMemory(int firstPage, int pages) {
		ByteArrayOutputStream memory = new ByteArrayOutputStream();
		for (int id = 1; id <= logs.size(); id++) {
			memory.write(header(id), 0, 13);
			for (byte[] record : logs.get(id - 1).samples) {
				memory.write(record, 0, record.length);
			}
		}
		byte[] image = memory.toByteArray();
		for (int chunk = 0; chunk < pages * 16; chunk++) {
			byte[] reply = new byte[19];
			reply[0] = 10;
			le16(reply, 1, chunk);
			for (int i = 0, at = firstPage * 256 + chunk * 16; i < 16; i++, at++) {
				reply[3 + i] = at < image.length ? image[at] : (byte) 0xFF;
			}
			notifySample(reply);
		}
	}

	/** A lifetime reply with no end date (FFFFFFFF). */
	private static byte[] openLifetime(byte[] setRequest) {
		byte[] reply = replyOf(setRequest);
		be32(reply, 5, 0xFFFFFFFFL);
		return reply;
	}

	private static final class StoredLog {
		final long startMillis;
		final int type;
		final List<byte[]> samples = new ArrayList<byte[]>();
		int seconds;
		boolean complete;

		StoredLog(long startMillis, int type) {
			this.startMillis = startMillis;
			this.type = type;
		}
	}
}
