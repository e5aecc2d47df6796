/*
 * Drives the analyzer link screens end to end under Robolectric. Each test installs
 * StandInAnalyzer devices, launches the app and opens settings from the main screen's menu, then
 * walks preference entries, scan lists, dialogs and notifications through the two link managers,
 * CooTwoCommunicationManager and NitroxBuddyCommunicationManager. Static helpers find preference
 * rows by identity and list rows by address, build row views to read their text, inject a scan
 * result from another maker, and idle the paused main looper after actions so posted work runs
 * before the next assertion. State in the singleton managers and in preferences is checked
 * alongside the screens, and AndroidHost.stop runs after each test.
 */
package com.galrelin.nitroxbuddy.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.codec.ScannedDevice;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.DeviceListFragment;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.fragments.DisconnectedFragment;
import com.galrelin.nitroxbuddy.fragments.PrivacySettingsFragment;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;
import com.galrelin.stubs.StandInCooTwo;
import com.galrelin.stubs.StandInNitroxBuddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Jobs J2-J8: the analyzer link screens, from the launcher to SettingsActivity, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AnalyzerLinkTest {
	/**
	 * Two analyzer addresses and one for a device of another maker, which the analyzer-only lists
	 * must leave out.
	 */
	static final String COO = "AA:BB:CC:DD:EE:01", NB = "AA:BB:CC:DD:EE:02", OTHER = "AA:BB:CC:DD:EE:09";

	@org.junit.After
	public void stopServices() {
		// Stops what AndroidHost started, so screens and link services do not carry over into the
		// next test.
		AndroidHost.stop();
	}

	static void idle() {
		// Runs every task already posted to the main looper; clicks, scan results and connection
		// steps post work that the following assertions rely on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Phone ready to scan, the stand-ins in reach, the app started: launcher -> drawer Settings. */
	static SettingsActivity start(StandInAnalyzer... devices) throws Exception {
		// Grants the location and Bluetooth admin permissions and sets location to high accuracy,
		// then installs each device before launch so it is in reach from the first scan.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		for (StandInAnalyzer device : devices) device.install();
		Activity main = AndroidHost.launch().get();
		shadowOf(main).clickMenuItem(R.id.item_settings);
		// The menu click only records the settings intent, and AndroidHost starts it and returns
		// the hosted activity.
		SettingsActivity settings = (SettingsActivity) AndroidHost.start(shadowOf(main).getNextStartedActivity()).get();
		return settings;
	}

	static Fragment top(Activity a) {
		// Settings shows its screens as fragments in the content container, so this is whichever
		// screen is on top.
		return a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static void click(Activity a, String key) {
		// Works only while a PreferenceFragment is on top; the row is found by comparing adapter
		// items with the preference by identity, and a key with no row fails the test with the key
		// as its message.
		PreferenceFragment f = (PreferenceFragment) top(a);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		Preference p = f.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		fail(key);
	}

	static int row(ListView list, String address) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (address.equals(((ScannedDevice) list.getAdapter().getItem(i)).address)) return i;
		return -1;
	}

	static String text(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter, so the text follows the adapter's current data
		// even if the list has not redrawn.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** A device of another maker in reach: advertises "Other" at rssi. */
	static void otherDevice(int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(OTHER);
		shadowOf(device).setName("Other");
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] { 2, 1, 6, 6, 9, 'O', 't', 'h', 'e', 'r' }), rssi, 0);
		// The result is added to the scanner for later scans and also fed straight to every
		// registered callback, so a running scan sees it too; a second call with a new rssi
		// reports the same address again.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static boolean progressShown(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		// Searches every dialog Robolectric recorded as shown, so a progress dialog that has since
		// been replaced still matches.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && text.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))) return true;
		return false;
	}

	// J2: an analyzer that fails the device check at connect is dropped, and the app says so in a dialog
	@Test
	public void droppedAnalyzerShowsTheCalibrationDialog() throws Exception {
		StandInCooTwo coo = StandInAnalyzer.cooTwo(COO);
		// Clearing the factory calibration flag makes the analyzer fail the device check at
		// connect.
		coo.setFactoryCalibrated(false);
		SettingsActivity s = start(coo);
		CooTwoCommunicationManager.getInstance().connect(COO);
		idle();
		assertEquals(s.getString(R.string.dialog_hw_calibration_title), String.valueOf(shadowOf(dialog()).getTitle()));
		assertFalse(coo.isConnected());
	}

	// J3 + J2: scan lists the analyzers only, toggle / rescan / hint, pick -> passkey dialog -> connected
	@Test
	public void scanPickConnectAndDisconnectFromTheNotification() throws Exception {
		StandInNitroxBuddy nb = StandInAnalyzer.nitroxBuddy(NB);
		StandInCooTwo coo = StandInAnalyzer.gasAnalyzer(COO);
		SettingsActivity s = start(nb, coo);
		otherDevice(-40);
		click(s, "act_nb_sensor");
		ScanFragment scan = (ScanFragment) top(s);
		ListView list = (ListView) scan.getView().findViewById(R.id.list);
		TextView hint = (TextView) scan.getView().findViewById(R.id.label_rescan);
		// Three devices advertise, but only the two analyzers are listed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(-1, row(list, OTHER));
		assertEquals("GalreLinNitroxbuddy", text(list, row(list, NB), R.id.lbl_name));
		assertEquals("-60db", text(list, row(list, NB), R.id.lbl_rssi));
		// After 11 seconds on the clock the scan has ended and the hint offers a rescan.
		shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
		assertEquals(s.getString(R.string.lbl_scan_rescan_hint), hint.getText());

		View toggle = scan.getView().findViewById(R.id.btn_bt_toggle);
		// One press switches the adapter off and the hint asks for Bluetooth; a second press turns
		// it back on, and a rescan lists the same two analyzers.
		toggle.performClick();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(s.getString(R.string.lbl_scan_adapter_hint), hint.getText());
		toggle.performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		scan.getView().findViewById(R.id.btn_scan).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, row(list, NB), 0);
		AlertDialog passkey = dialog();
		assertEquals(s.getString(R.string.dialog_connect_passkey_instructions), shadowOf(passkey).getMessage().toString());
		// Ticking the suppress box before confirming keeps the passkey dialog away for the second
		// analyzer later in this test.
		passkey.findViewById(R.id.chk_suppress).performClick();
		passkey.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Both progress messages must have been shown on the way to the connection.
		assertTrue(progressShown(R.string.connecting) && progressShown(R.string.initializing));
		assertEquals(ConnectionState.Connected, NitroxBuddyCommunicationManager.getInstance().getConnectionState());
		assertTrue(nb.isConnected());
		assertFalse(top(s) instanceof ScanFragment);
		// The picked device's address and type are saved to preferences, and with a link up the
		// same entry now leads to privacy settings instead of a scan.
		assertEquals(NB, AppPreferences.getDeviceAddress(s));
		assertEquals("GalreLinNitroxbuddy", AppPreferences.getDeviceType(s));
		click(s, "act_nb_sensor");
		assertTrue(top(s) instanceof PrivacySettingsFragment);

		// J2: the notification's Disconnect action
		Notification notification = shadowOf(NitroxBuddyCommunicationManager.getInstance()).getLastForegroundNotification();
		// The first action of the foreground notification is Disconnect; sending its PendingIntent
		// and idling ends the link.
		assertEquals(s.getString(R.string.disconnect), notification.actions[0].title.toString());
		notification.actions[0].actionIntent.send();
		idle();
		assertFalse(nb.isConnected());
		assertEquals(ConnectionState.Disconnected, NitroxBuddyCommunicationManager.getInstance().getConnectionState());

		// the second device: the passkey dialog is not shown again
		s.getFragmentManager().popBackStackImmediate();
		idle();
		click(s, "act_device_manager");
		click(s, "act_device_scan");
		list = (ListView) top(s).getView().findViewById(R.id.list);
		// Recorded dialogs are cleared so the latest one comes from this pick; reaching Connected
		// with no button pressed shows that the passkey step was skipped.
		ShadowAlertDialog.reset();
		list.performItemClick(null, row(list, COO), 0);
		idle();
		assertTrue(dialog() instanceof ProgressDialog);
		assertEquals(ConnectionState.Connected, CooTwoCommunicationManager.getInstance().getConnectionState());
		// The saved type now names the second analyzer in place of the first.
		assertEquals("GalreLin-GasAnalyzer", AppPreferences.getDeviceType(s));
		notification = shadowOf(CooTwoCommunicationManager.getInstance()).getLastForegroundNotification();
		notification.actions[0].actionIntent.send();
		idle();
		assertFalse(coo.isConnected());
	}

	static void connect(BaseCommunicationManager manager, String address) {
		// Connects without the scan screen, then requires Connected once the posted work has run.
		manager.connect(address);
		idle();
		assertEquals(ConnectionState.Connected, manager.getConnectionState());
	}

	// J4: every device found is listed, its signal updated live
	@Test
	public void signalScanListsEveryDeviceAndUpdatesItsSignal() throws Exception {
		SettingsActivity s = start(StandInAnalyzer.nitroxBuddy(NB), StandInAnalyzer.cooTwo(COO));
		otherDevice(-80);
		click(s, "act_device_manager");
		click(s, "act_device_scan_rssi");
		ListView list = (ListView) top(s).getView().findViewById(R.id.list);
		// The signal scan lists every device in reach, including the one from another maker.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("-80db", text(list, row(list, OTHER), R.id.lbl_rssi));
		otherDevice(-45);
		// A new result for the same address updates its row in place.
		assertEquals("-45db", text(list, row(list, OTHER), R.id.lbl_rssi));
		list.performItemClick(null, row(list, NB), 0);
		idle();
		// Picking a row on this list starts no connection.
		assertEquals(ConnectionState.Disconnected, NitroxBuddyCommunicationManager.getInstance().getConnectionState());
	}

	// J5: known devices of both databases; unpair one removes it from its own database only; unpair all
	@Test
	public void knownDevicesUnpairOneAndAll() throws Exception {
		SettingsActivity s = start(StandInAnalyzer.nitroxBuddy(NB), StandInAnalyzer.cooTwo(COO));
		// Connecting each analyzer once stores it in its own manager's device list, which the
		// known-devices screen shows.
		connect(CooTwoCommunicationManager.getInstance(), COO);
		connect(NitroxBuddyCommunicationManager.getInstance(), NB);
		click(s, "act_device_manager");
		click(s, "act_device_list");
		final DeviceListFragment known = (DeviceListFragment) top(s);
		final ListView list = (ListView) known.getView().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Row order is not fixed, so the CooTwo row is found by address and the other row is 1 -
		// coo.
		int coo = ((com.galrelin.common.bluebuddy.communication.DeviceRecord) list.getAdapter().getItem(0)).address.equals(COO) ? 0 : 1;
		final int position = coo;
		assertEquals("GalreLin-cootwo", text(list, coo, R.id.lbl_name));
		assertEquals("GalreLinNitroxbuddy", text(list, 1 - coo, R.id.lbl_name));
		// Acts as choosing the first context-menu item on the CooTwo row: the RoboMenuItem reports
		// that row as its menu info, then the confirm dialog is accepted.
		known.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, position, position);
			}
		});
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		// Only the CooTwo manager's record is removed, and the NitroxBuddy record stays.
		assertNull(CooTwoCommunicationManager.getInstance().findDevice(COO));
		assertNotNull(NitroxBuddyCommunicationManager.getInstance().findDevice(NB));
		// still connected, an unpaired analyzer has no stored calibration for Monitor and Analyze to accept
		assertFalse(CooTwoCommunicationManager.getInstance().isCalibrationCurrent(12));

		// Unpair all, once confirmed, empties the list and the NitroxBuddy manager's device list.
		shadowOf(s).clickMenuItem(R.id.menuitem_unpair_all);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, NitroxBuddyCommunicationManager.getInstance().getDevices().length);
		// still connected, with no stored calibration left: Analyze asks for one and shows no date
		Activity main = AndroidHost.launch().get();
		((ListView) main.findViewById(R.id.ui_drawer_list)).performItemClick(null, 3, 3);
		idle();
		assertEquals(main.getString(R.string.toast_error_calibration_required), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.not_applicable), ((TextView) main.findViewById(R.id.label_last_cal_value)).getText().toString());
	}

	// J2: an analyzer whose name the phone does not know yet connects and shows its notification
	@Test
	public void analyzerWithoutAKnownNameConnectsWithItsNotification() throws Exception {
		start(StandInAnalyzer.nitroxBuddy(NB));
		// The name is cleared after start, so the phone has no name for the device when it
		// connects.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(NB)).setName(null);
		connect(NitroxBuddyCommunicationManager.getInstance(), NB);
		// The notification is still built for a device without a name.
		assertNotNull(shadowOf(NitroxBuddyCommunicationManager.getInstance()).getLastForegroundNotification());
	}

	// J6: disconnect, proximity range, auto-disconnect timer and switch reach both link services
	@Test
	public void deviceManagerDisconnectRangeAndAutoDisconnect() throws Exception {
		StandInCooTwo coo = StandInAnalyzer.cooTwo(COO);
		StandInNitroxBuddy nb = StandInAnalyzer.nitroxBuddy(NB);
		SettingsActivity s = start(nb, coo);
		connect(CooTwoCommunicationManager.getInstance(), COO);
		connect(NitroxBuddyCommunicationManager.getInstance(), NB);
		click(s, "act_device_manager");
		PreferenceFragment manager = (PreferenceFragment) top(s);

		move(manager, "device_manage_byproximity_range", 7);
		// The range is saved to preferences and also shown as the preference summary.
		assertEquals("7", manager.findPreference("device_manage_byproximity_range").getSummary());
		assertEquals(7, AppPreferences.getProximityRange(s));

		// The command byte is taken from the codec's own auto-disconnect message and masked to
		// 0-255, so coo's last write of that command can be looked up by it.
		int timer = com.galrelin.common.bluebuddy.codec.MessageCodec.CommandCodec.buildAutoDisconnectTimer(true, 0)[0] & 0xFF;
		move(manager, "device_manage_autodisconnect_timer", 5);
		assertEquals(5, AppPreferences.getAutoDisconnectTimer(s));
		byte[] sent = coo.getLastWrite(timer);
		// Byte 2 is 1 while auto-disconnect is on, and bytes 3 and 4 hold the time in seconds, low
		// byte first: 5 minutes gives 300, sent as 44 and 1 since 44 + 1 * 256 = 300.
		assertEquals(1, sent[2]);
		assertEquals(300, (sent[3] & 0xFF) | (sent[4] & 0xFF) << 8);
		// The link must survive 299 seconds and be gone two seconds later, so the timeout falls
		// between 299 and 301 seconds, and both links drop by then.
		shadowOf(Looper.getMainLooper()).idleFor(299, TimeUnit.SECONDS);
		assertTrue(nb.isConnected());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(nb.isConnected() || coo.isConnected());
		// Both links are brought back for the switch and disconnect checks.
		connect(NitroxBuddyCommunicationManager.getInstance(), NB);
		connect(CooTwoCommunicationManager.getInstance(), COO);

		click(s, "device_manage_autodisconnect");
		assertFalse(AppPreferences.isAutoDisconnect(s));
		// Switching auto-disconnect off sends the same command with byte 2 cleared, and the link
		// then outlasts 400 seconds.
		assertEquals(0, coo.getLastWrite(timer)[2]);
		shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.SECONDS);
		assertTrue(nb.isConnected());

		click(s, "act_device_disconnect");
		assertFalse(nb.isConnected());
		// One press disconnects the NitroxBuddy link and disables the entry while the CooTwo link
		// is still up, so the screen is reopened and pressed again for the CooTwo link.
		assertFalse(manager.findPreference("act_device_disconnect").isEnabled());
		s.getFragmentManager().popBackStackImmediate();
		click(s, "act_device_manager");
		click(s, "act_device_disconnect");
		assertFalse(coo.isConnected());
	}

	/** Moves the seek bar of a SeekBarPreference to value, as a drag that ends there. */
	static void move(PreferenceFragment f, String key, int value) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		SeekBarPreference pref = (SeekBarPreference) f.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref) {
				// The bar is taken from a row view built for this preference, and
				// onStopTrackingTouch is called with it as the end of a drag would be.
				SeekBar bar = (SeekBar) list.getAdapter().getView(i, null, list).findViewById(R.id.ui_seekbar);
				bar.setProgress(value);
				pref.onStopTrackingTouch(bar);
				idle();
				return;
			}
		fail(key);
	}

	// J7: the disconnected screen shows the last device, Reconnect connects, Settings opens settings
	@Test
	public void disconnectedScreenReconnectsTheLastDevice() throws Exception {
		StandInNitroxBuddy nb = StandInAnalyzer.nitroxBuddy(NB);
		StandInCooTwo coo = StandInAnalyzer.gasAnalyzer(COO);
		SettingsActivity s = start(nb, coo);
		for (String address : new String[] { NB, COO }) {
			// The same reconnect path is checked for each analyzer in turn, with the manager
			// picked by address.
			BaseCommunicationManager manager = address.equals(NB) ? NitroxBuddyCommunicationManager.getInstance() : CooTwoCommunicationManager.getInstance();
			connect(manager, address);
			manager.disconnect();
			idle();
			// Popping the whole back stack returns to the settings root before the screens are
			// opened again.
			s.getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
			click(s, "act_device_manager");
			s.getFragmentManager().popBackStackImmediate();
			click(s, "act_nb_sensor");
			DisconnectedFragment disconnected = (DisconnectedFragment) top(s);
			TextView last = (TextView) disconnected.getView().findViewById(R.id.lbl_last);
			// The disconnected screen names the device the manager last used and shows an icon to
			// the left of that label.
			assertEquals(manager.getDeviceName(), last.getText().toString());
			assertNotNull(last.getCompoundDrawables()[0]);
			disconnected.getView().findViewById(R.id.btn_reconnect).performClick();
			idle();
			// Reconnect links that device again, and the entry then leads to privacy settings.
			assertEquals(ConnectionState.Connected, manager.getConnectionState());
			assertTrue(top(s) instanceof PrivacySettingsFragment);
			manager.disconnect();
			idle();
		}
		click(s, "act_nb_sensor");
		// With both links down, the entry shows the disconnected screen, whose settings button
		// starts a new SettingsActivity.
		top(s).getView().findViewById(R.id.btn_settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	// J8: reset screens: the embedded scan lists the analyzers; an empty password is refused
	@Test
	public void masterResetAndRestoreOfAPickedDevice() throws Exception {
		StandInCooTwo coo = StandInAnalyzer.cooTwo(COO);
		StandInNitroxBuddy nb = StandInAnalyzer.nitroxBuddy(NB);
		SettingsActivity s = start(nb, coo);
		otherDevice(-40);
		click(s, "act_device_manager");
		click(s, "act_device_reset");
		top(s).getView().findViewById(R.id.btn_master_reset).performClick();
		idle();
		// Master reset opens a scan embedded as a child fragment, and it lists only the two
		// analyzers.
		ListView list = (ListView) top(s).getChildFragmentManager().findFragmentById(R.id.fragment_scan).getView().findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(-1, row(list, OTHER));

		list.performItemClick(null, row(list, COO), 0);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming with the password left empty is refused with a toast, and no connection is
		// made.
		assertEquals(s.getString(R.string.toast_error_invalid_password), ShadowToast.getTextOfLatestToast());
		assertFalse(coo.isConnected());

		list.performItemClick(null, row(list, COO), 0);
		((EditText) shadowOf(dialog()).getView()).setText("secret");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With a password given, the write recorded under 0x22 must match the codec's reset
		// request for it byte for byte.
		assertArrayEquals(com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands.buildResetRequest("secret"), coo.getLastWrite(0x22));

		s.getFragmentManager().popBackStackImmediate();
		idle();
		// Back on the reset screen, recover uses the same embedded scan and password dialog but
		// must send the restore request.
		top(s).getView().findViewById(R.id.btn_recover).performClick();
		idle();
		list = (ListView) top(s).getChildFragmentManager().findFragmentById(R.id.fragment_scan).getView().findViewById(R.id.list);
		list.performItemClick(null, row(list, NB), 0);
		((EditText) shadowOf(dialog()).getView()).setText("other");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands.buildRestoreRequest("other"), nb.getLastWrite(0x22));
		// turning the phone rebuilds the screen
		s.recreate();
		// No assertion follows: the rebuilt activity and its fragments only have to come back up
		// without throwing.
		idle();
	}

	// J3 with no analyzer in reach: empty list and the rescan hint; a rescan finds one switched on later.
	// Declining the location dialog (answered to the activity) unchecks the Bluetooth toggle.
	@Test
	public void scanWithNoDeviceInReachThenRescan() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Bluetooth LE is declared and the adapter switched on, and start gets no devices, so
		// nothing is in reach.
		SettingsActivity s = start();
		click(s, "act_nb_sensor");
		ScanFragment scan = (ScanFragment) top(s);
		shadowOf(Looper.getMainLooper()).idleFor(11, TimeUnit.SECONDS);
		ListView list = (ListView) scan.getView().findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(s.getString(R.string.lbl_scan_rescan_hint), ((TextView) scan.getView().findViewById(R.id.label_rescan)).getText());
		// An analyzer installed after the first scan shows up only once rescan is pressed.
		StandInAnalyzer.cooTwo(COO).install();
		scan.getView().findViewById(R.id.btn_scan).performClick();
		idle();
		assertEquals("GalreLin-cootwo", text(list, 0, R.id.lbl_name));

		android.widget.ToggleButton toggle = (android.widget.ToggleButton) scan.getView().findViewById(R.id.btn_bt_toggle);
		assertTrue(toggle.isChecked());
		// With location off, switching Bluetooth on also asks Play services for location.
		Settings.Secure.putInt(s.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		// Two presses switch Bluetooth off and back on, and the adapter ends up enabled.
		toggle.performClick();
		toggle.performClick();
		idle();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// A cancelled result delivered straight to the activity unchecks the toggle, although the
		// adapter stayed on.
		s.onActivityResult(592, Activity.RESULT_CANCELED, null);
		assertFalse(toggle.isChecked());
	}
}
