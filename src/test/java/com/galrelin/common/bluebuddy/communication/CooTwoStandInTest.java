package com.galrelin.common.bluebuddy.communication;

import android.app.Activity;

import com.galrelin.common.bluebuddy.ScanCallback;
import com.galrelin.common.bluebuddy.ble.BleScanner;
import com.galrelin.common.bluebuddy.ble.BleScannerFactory;
import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;
import com.galrelin.stubs.StandInCooTwo;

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

/** Scan, connect and handshake with the CooTwo stand-in, then one sample through the manager. */
@RunWith(RobolectricTestRunner.class)
public class CooTwoStandInTest {
	@After
	public void stopServices() {
		AndroidHost.stop();
	}

	@Test
	public void scanConnectHandshakeAndSample() {
		// Both link services run, as NitroxBuddyApplication starts them and Android creates them.
		AndroidHost.runStartedServices();
		CooTwoCommunicationManager manager = CooTwoCommunicationManager.getInstance();
		StandInCooTwo device = StandInAnalyzer.cooTwo("AA:BB:CC:DD:EE:01").install();
		device.setGas(0.32f, 12f);

		final List<ScannedDevice> found = new ArrayList<ScannedDevice>();
		BleScanner scanner = BleScannerFactory.create(Robolectric.buildActivity(Activity.class).get());
		scanner.setCallback(new ScanCallback() {
			@Override public void onScanStarted() {}
			@Override public void onDeviceFound(ScannedDevice scanned) { found.add(scanned); }
			@Override public void onScanFinished() {}
		});
		scanner.start();
		shadowOf(getMainLooper()).idle();
		assertEquals("GalreLin-cootwo", found.get(0).name);

		final List<Telemetry> samples = new ArrayList<Telemetry>();
		manager.registerSampleListener(new CooTwoCommunicationManager.SampleListener() {
			@Override public void onSampleReceived(Telemetry sample) { samples.add(sample); }
			@Override public void onSampleCountChanged(int count) {}
		});
		manager.connect(found.get(0));
		shadowOf(getMainLooper()).idle();
		assertEquals(BaseCommunicationManager.ConnectionState.Connected, manager.getConnectionState());

		manager.startSampleMonitor();
		shadowOf(getMainLooper()).idle();
		assertEquals(32.0f, samples.get(0).oxygen, 0.05f);
		assertEquals(12.0f, samples.get(0).carbonMonoxide, 0.05f);
	}
}
