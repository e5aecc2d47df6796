/*
 * Runs each analyzer family end to end under Robolectric. The test installs a StandInAnalyzer with
 * given gas values, registers a sample listener on the family's manager, and connects to the
 * device that the app's BleScanner found. After the main looper is idled the manager must report
 * Connected, and startSampleMonitor must then deliver a sample matching the gas values. The link
 * services are started before each test and stopped after it.
 */
package com.galrelin.common.bluebuddy.communication;

import android.app.Activity;

import com.galrelin.common.bluebuddy.ScanCallback;
import com.galrelin.common.bluebuddy.ble.BleScanner;
import com.galrelin.common.bluebuddy.ble.BleScannerFactory;
import com.galrelin.common.bluebuddy.codec.LogRecord;
import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** For each analyzer family: scan, connect and handshake with its stand-in, then one sample through the manager. */
@RunWith(RobolectricTestRunner.class)
public class StandInLinkTest {
	@Before
	public void startServices() {
		// Both link services run, as NitroxBuddyApplication starts them and Android creates them.
		AndroidHost.runStartedServices();
	}

	@After
	public void stopServices() {
		AndroidHost.stop();
	}

	/** The app's scanner finds the one stand-in in reach and reports it under its advertised name. */
	private static ScannedDevice scan(String name) {
		// Declared final so the anonymous callback can add to it.
		final List<ScannedDevice> found = new ArrayList<ScannedDevice>();
		BleScanner scanner = BleScannerFactory.create(Robolectric.buildActivity(Activity.class).get());
		scanner.setCallback(new ScanCallback() {
			@Override public void onScanStarted() {}
			@Override public void onDeviceFound(ScannedDevice scanned) { found.add(scanned); }
			@Override public void onScanFinished() {}
		});
		scanner.start();
		// Idling the main looper runs the queued work before found is read; if nothing was found,
		// get(0) throws IndexOutOfBoundsException and the test errors.
		shadowOf(getMainLooper()).idle();
		// Only the first result is checked, and its name must match exactly.
		assertEquals(name, found.get(0).name);
		return found.get(0);
	}

	@Test
	public void cooTwoScanConnectHandshakeAndSample() {
		// The oxygen fraction 0.32 is expected back as 32.0 and the CO value 12 as 12.0 in the
		// assertions below.
		StandInAnalyzer.cooTwo("AA:BB:CC:DD:EE:01").install().setGas(0.32f, 12f);
		CooTwoCommunicationManager manager = CooTwoCommunicationManager.getInstance();
		final List<Telemetry> samples = new ArrayList<Telemetry>();
		// Registered before connecting, so it is in place when startSampleMonitor runs.
		manager.registerSampleListener(new CooTwoCommunicationManager.SampleListener() {
			@Override public void onSampleReceived(Telemetry sample) { samples.add(sample); }
			@Override public void onStatusChanged(int statusFlags) {}
		});
		manager.connect(scan("GalreLin-cootwo"));
		// Idling runs the work that connect queued, so the state is read after that work is done.
		shadowOf(getMainLooper()).idle();
		assertEquals(BaseCommunicationManager.ConnectionState.Connected, manager.getConnectionState());

		manager.startSampleMonitor();
		shadowOf(getMainLooper()).idle();
		// Only the first sample is checked, within 0.05 of each expected value.
		assertEquals(32.0f, samples.get(0).oxygen, 0.05f);
		assertEquals(12.0f, samples.get(0).carbonMonoxide, 0.05f);
	}

	@Test
	public void nitroxBuddyScanConnectHandshakeAndSample() {
		// CO is set to 0 because only the oxygen sensor value is asserted for this family.
		StandInAnalyzer.nitroxBuddy("AA:BB:CC:DD:EE:02").install().setGas(0.32f, 0f);
		NitroxBuddyCommunicationManager manager = NitroxBuddyCommunicationManager.getInstance();
		final List<LogRecord> samples = new ArrayList<LogRecord>();
		manager.registerSampleListener(new NitroxBuddyCommunicationManager.SampleListener() {
			@Override public void onSample(LogRecord record) { samples.add(record); }
		});
		// This advertised name has no hyphen, unlike the CooTwo one, and scan compares it exactly.
		manager.connect(scan("GalreLinNitroxbuddy"));
		shadowOf(getMainLooper()).idle();
		assertEquals(BaseCommunicationManager.ConnectionState.Connected, manager.getConnectionState());

		manager.startSampleMonitor();
		shadowOf(getMainLooper()).idle();
		// 50 mV per unit O2 fraction: 0.32 gives 16 mV, reported in microvolts.
		assertEquals(16000, samples.get(0).sensorValue);
	}
}
