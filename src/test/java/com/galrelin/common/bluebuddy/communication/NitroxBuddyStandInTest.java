package com.galrelin.common.bluebuddy.communication;

import android.app.Activity;

import com.galrelin.common.bluebuddy.ScanCallback;
import com.galrelin.common.bluebuddy.ble.BleScanner;
import com.galrelin.common.bluebuddy.ble.BleScannerFactory;
import com.galrelin.common.bluebuddy.codec.LogRecord;
import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;
import com.galrelin.stubs.StandInNitroxBuddy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Scan, connect and handshake with the NitroxBuddy stand-in, then one sample through the manager. */
@RunWith(RobolectricTestRunner.class)
public class NitroxBuddyStandInTest {
	@After
	public void stopServices() {
		AndroidHost.stop();
	}

	@Test
	public void scanConnectHandshakeAndSample() {
		// Both link services run, as NitroxBuddyApplication starts them and Android creates them.
		AndroidHost.runStartedServices();
		NitroxBuddyCommunicationManager manager = NitroxBuddyCommunicationManager.getInstance();
		StandInNitroxBuddy device = StandInAnalyzer.nitroxBuddy("AA:BB:CC:DD:EE:02").install();
		device.setGas(0.32f, 0f);

		final List<ScannedDevice> found = new ArrayList<ScannedDevice>();
		BleScanner scanner = BleScannerFactory.create(Robolectric.buildActivity(Activity.class).get());
		scanner.setCallback(new ScanCallback() {
			@Override public void onScanStarted() {}
			@Override public void onDeviceFound(ScannedDevice scanned) { found.add(scanned); }
			@Override public void onScanFinished() {}
		});
		scanner.start();
		shadowOf(getMainLooper()).idle();
		assertEquals("GalreLinNitroxbuddy", found.get(0).name);

		final List<LogRecord> samples = new ArrayList<LogRecord>();
		manager.registerSampleListener(new NitroxBuddyCommunicationManager.SampleListener() {
			@Override public void onSample(LogRecord record) { samples.add(record); }
		});
		manager.connect(found.get(0));
		shadowOf(getMainLooper()).idle();
		assertEquals(BaseCommunicationManager.ConnectionState.Connected, manager.getConnectionState());

		manager.startSampleMonitor();
		shadowOf(getMainLooper()).idle();
		// 50 mV per unit O2 fraction: 0.32 gives 16 mV, reported in microvolts.
		assertEquals(16000, samples.get(0).sensorValue);
	}
}
