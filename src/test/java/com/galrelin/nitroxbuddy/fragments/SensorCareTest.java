/*
 * Drives the connected-device screens end to end through the SensorCare helpers. Most tests
 * connect a StandInCooTwo from the launcher with hub(), and one uses a StandInNitroxBuddy instead.
 * Each test then opens Settings entries by preference key and acts on preferences, dialogs and
 * buttons. Results are checked on screen and in the device object's state, such as its last
 * writes, profile fields, clock and private mode. To prove that a value was stored, a test leaves
 * the screen with back() and reopens it, so the value has to be read back from the device. stopApp
 * closes every activity SensorCare opened, newest first, and then the app's services.
 */
package com.galrelin.nitroxbuddy.fragments;

import static com.galrelin.nitroxbuddy.fragments.SensorCare.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.codec.ConfigMessage.Commands.ProfileField;
import com.galrelin.common.bluebuddy.codec.Telemetry.TelemetryFlags;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.nitroxbuddy.ui.SensorWarnings;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;
import com.galrelin.stubs.StandInCooTwo;
import com.galrelin.stubs.StandInNitroxBuddy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

/** Jobs J17-J26: the connected-device screens, from the launcher with a stand-in analyzer connected. */
@RunWith(RobolectricTestRunner.class)
public class SensorCareTest {
	/**
	 * One address is used both to install the device and to connect to it.
	 */
	private static final String COOTWO = "AA:BB:CC:DD:EE:11";
	/**
	 * JUnit builds a new test instance for each test method, so every test gets a fresh device.
	 */
	private final StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO);

	@After
	public void stopApp() {
		SensorCare.stop();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Relies on the password dialog being the latest AlertDialog and on its view being the
	 * EditText itself.
	 */
	private static void privateMode(PreferenceFragment hub, String password) {
		click(hub, "pref_private_mode");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void hubListsScreensAndSetsPrivateMode() throws Exception {
		PreferenceFragment hub = openHub(hub(device, COOTWO));
		assertNotNull(hub.findPreference("act_pref_display"));
		assertNotNull(hub.findPreference("act_sensor_diagnostic"));

		privateMode(hub, "");
		// An empty password is rejected with a toast. The device stays non-private and the switch
		// stays off.
		assertEquals(hub.getString(R.string.toast_error_invalid_password), ShadowToast.getTextOfLatestToast());
		assertFalse(device.isPrivateMode());
		assertFalse(((TwoStatePreference) hub.findPreference("pref_private_mode")).isChecked());
		// Back on the password dialog cancels it as well.
		click(hub, "pref_private_mode");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertFalse(((TwoStatePreference) hub.findPreference("pref_private_mode")).isChecked());

		privateMode(hub, "secret");
		assertTrue(device.isPrivateMode());
		// Turning private mode off needs no dialog, because a single click clears it on the
		// device.
		click(hub, "pref_private_mode");
		assertFalse(device.isPrivateMode());
		// A different password is accepted after the mode has been cleared.
		privateMode(hub, "4321");
		assertTrue(device.isPrivateMode());

		// A second analyzer, never made private, shows the switch off.
		SettingsActivity settings = (SettingsActivity) hub.getActivity();
		// Returns to the settings root before switching analyzers, so the reopened hub is built
		// for the newly connected device.
		back(settings);
		CooTwoCommunicationManager.getInstance().disconnect();
		StandInAnalyzer.cooTwo("AA:BB:CC:DD:EE:13").install();
		CooTwoCommunicationManager.getInstance().connect("AA:BB:CC:DD:EE:13");
		idle();
		// The new analyzer was never made private, so the switch reflects that device and not the
		// previous one.
		assertFalse(((TwoStatePreference) openHub(settings).findPreference("pref_private_mode")).isChecked());
	}

	@Test
	public void aDropWhileAwayLeavesTheHubAndAHubRebuiltWithoutALinkReconnects() throws Exception {
		SettingsActivity first = hub(device, COOTWO);
		// A second Settings activity shows the hub; it is not in SensorCare's list and is closed
		// by hand.
		ActivityController<SettingsActivity> away = AndroidHost.start(new Intent(first, SettingsActivity.class));
		openHub(away.get());
		// Home, then the analyzer drops (its auto-disconnect, or out of reach) while the screen is away.
		Bundle saved = new Bundle();
		// Pause, save and stop stand for the user pressing Home; the saved Bundle is reused below.
		away.pause().saveInstanceState(saved).stop();
		CooTwoCommunicationManager.getInstance().disconnect();
		idle();
		away.restart().resume();
		// With no device linked on return, the screen falls back from the hub to the settings
		// root.
		assertTrue(top(away.get()) instanceof SettingsFragment);

		// Android rebuilds the saved screens in a new process, where no analyzer is linked yet.
		ActivityController<SettingsActivity> rebuilt = Robolectric.buildActivity(SettingsActivity.class, away.getIntent()).setup(saved);
		idle();
		assertTrue(CooTwoCommunicationManager.getInstance().isConnected());
		// Torn down here because SensorCare.stop only closes the activities it opened itself.
		rebuilt.pause().stop().destroy();
	}

	@Test
	public void deviceInfoShowsTheAnalyzerAndRenamesIt() throws Exception {
		SettingsActivity settings = hub(device, COOTWO);
		openHub(settings);
		// Renames twice, reopening the info screen each time, so the second name proves that each
		// rename reaches the device.
		for (String name : new String[] { "Boat one", "Shop" }) {
			PreferenceFragment info = (PreferenceFragment) open(settings, "act_pref_device_info");
			assertEquals("GalreLin", info.findPreference("info_manufacturer").getSummary());
			assertEquals("CooTwo", info.findPreference("info_model").getSummary());
			assertEquals("SNDDEE11", info.findPreference("info_serial").getSummary());
			assertEquals("stand-in", info.findPreference("info_firmware").getSummary());
			// The uid is the connect address with FF:FE inserted after its third byte.
			assertEquals("AA:BB:CC:FF:FE:DD:EE:11", info.findPreference("info_uid").getSummary());
			assertEquals("hw stand-in", info.findPreference("info_hardware").getSummary());
			assertEquals("sw stand-in", info.findPreference("info_software").getSummary());
			EditTextPreference rename = (EditTextPreference) info.findPreference("pref_info_name");
			click(info, "pref_info_name");
			rename.getEditText().setText(name);
			((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(name, device.getField(ProfileField.DeviceName));
			back(settings);
		}
		PreferenceFragment info = (PreferenceFragment) open(settings, "act_pref_device_info");
		// After the loop, the summary must show the last name written.
		assertEquals("Shop", info.findPreference("pref_info_name").getSummary());
	}

	@Test
	public void clockShowsAndSetsTheAnalyzerDate() throws Exception {
		SettingsActivity settings = hub(device, COOTWO);
		openHub(settings);
		PreferenceFragment clock = (PreferenceFragment) open(settings, "act_pref_date");
		// A summary other than the connecting text shows that the device's date has been read.
		assertNotEquals(clock.getString(R.string.connecting), clock.findPreference("device_date_from").getSummary());
		byte[] before = device.getLastWrite(0x0B);
		click(clock, "device_date_set");
		// assertNotSame compares array identity, so a new write is detected even if it carries the
		// same bytes as before.
		assertNotSame(before, device.getLastWrite(0x0B));
		// The device clock must be within two seconds of the phone's time after setting it.
		assertTrue(Math.abs(device.getDeviceClock().getMillis() - new Clock().getMillis()) < 2000);
		// The set button must be usable again once the write is done.
		assertTrue(clock.findPreference("device_date_set").isEnabled());
	}

	@Test
	public void displaySettingsAreWrittenAndReadBack() throws Exception {
		SettingsActivity settings = hub(device, COOTWO);
		openHub(settings);
		PreferenceFragment display = (PreferenceFragment) open(settings, "act_pref_display");
		// The current state is read first so the toggle can be checked as its inverse after
		// reopening.
		boolean ppm = ((TwoStatePreference) display.findPreference("device_ppm_accuracy")).isChecked();
		click(display, "device_ppm_accuracy");
		slide(display, "device_sleep_timer", 30);
		slide(display, "device_backlight_intensity", 7);
		back(settings);
		display = (PreferenceFragment) open(settings, "act_pref_display");
		assertEquals(!ppm, ((TwoStatePreference) display.findPreference("device_ppm_accuracy")).isChecked());
		assertEquals(display.getString(R.string.lbl_format_seconds, 30), display.findPreference("device_sleep_timer").getSummary());
		// A backlight slider value of 7 reads back as 70 percent, ten percent per step.
		assertEquals(display.getString(R.string.lbl_format_percent, 70), display.findPreference("device_backlight_intensity").getSummary());
		// A second change proves that a later write replaces the earlier value.
		slide(display, "device_sleep_timer", 120);
		back(settings);
		display = (PreferenceFragment) open(settings, "act_pref_display");
		assertEquals(display.getString(R.string.lbl_format_seconds, 120), display.findPreference("device_sleep_timer").getSummary());
	}

	@Test
	public void loggingSettingsAreWrittenAndReadBack() throws Exception {
		SettingsActivity settings = hub(device, COOTWO);
		openHub(settings);
		PreferenceFragment logging = (PreferenceFragment) open(settings, "act_pref_logging");
		// The testing category is expected to be absent from the logging screen.
		assertNull(logging.findPreference("cat_testing"));
		slide(logging, "device_logging_interval", 5);
		slide(logging, "device_logging_duration", 300);
		back(settings);
		logging = (PreferenceFragment) open(settings, "act_pref_logging");
		assertEquals(logging.getString(R.string.lbl_format_seconds, 5), logging.findPreference("device_logging_interval").getSummary());
		assertEquals(logging.getString(R.string.lbl_format_seconds, 300), logging.findPreference("device_logging_duration").getSummary());
	}

	@Test
	public void sensorStatusSetsTheModeAndChecksFlags() throws Exception {
		SettingsActivity settings = hub(device, COOTWO);
		openHub(settings);
		PreferenceFragment status = (PreferenceFragment) open(settings, "act_sensor_status");
		click(status, "pref_status_op_mode");
		byte[] first = device.getLastWrite(0x27);
		click(status, "pref_status_op_mode");
		byte[] second = device.getLastWrite(0x27);
		assertNotNull(first);
		// The two clicks toggle the mode, so the final byte of the two writes must differ.
		assertNotEquals(first[first.length - 1], second[second.length - 1]);

		PreferenceFragment check = (PreferenceFragment) open(settings, "act_pref_status_check");
		// With no flags set, the check screen lists a single OK entry.
		assertEquals(1, check.getPreferenceScreen().getPreferenceCount());
		assertEquals(check.getString(R.string.lbl_sensor_status_ok), check.getPreferenceScreen().getPreference(0).getTitle());
		back(settings);
		// Two flags give two entries, in battery then oxygen-life order.
		device.setFlags(TelemetryFlags.BATTERY | TelemetryFlags.O2_LIFE);
		check = (PreferenceFragment) open(settings, "act_pref_status_check");
		PreferenceScreen flags = check.getPreferenceScreen();
		assertEquals(2, flags.getPreferenceCount());
		assertEquals(check.getString(R.string.lbl_sensor_status_battery), flags.getPreference(0).getTitle());
		assertEquals(check.getString(R.string.lbl_sensor_status_o2_life), flags.getPreference(1).getTitle());
		check.onPreferenceTreeClick(flags, flags.getPreference(1));
		// The neutral button of the flag's dialog leads to the sensor replacement screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(top(settings) instanceof SensorReplaceFragment);
	}

	@Test
	public void sensorReplacementProgramsO2AndCoDates() throws Exception {
		SettingsActivity settings = hub(device, COOTWO);
		// Returns true because the device has no sensor date programmed, and the message includes
		// the missing-sensor text.
		assertTrue(SensorWarnings.showExpiredSensorDialog(settings, new Persisted<Boolean>(true)));
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(missing).getMessage().toString().contains(settings.getString(R.string.dialog_expired_sensor_warning_missing_1)));
		missing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button starts Settings at the oxygen variant of SensorReplaceFragment,
		// named by the class plus ":o2".
		assertEquals(SensorReplaceFragment.class.getName() + ":o2", shadowOf(settings).getNextStartedActivity().getStringExtra("fragment_to_start_at"));
		openHub(settings);
		open(settings, "act_sensor_status");
		View o2 = open(settings, "act_pref_o2_sensor").getView();
		assertEquals(View.VISIBLE, o2.findViewById(R.id.lbl_sensor_not_programmed_text).getVisibility());
		o2.findViewById(R.id.btn_replace_now).performClick();
		idle();
		top(settings).getView().findViewById(R.id.btn_enter_lifetime).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((NumberPicker) shadowOf(picker).getView()).setValue(6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(settings.getString(R.string.toast_oxygen_sensor_reset), ShadowToast.getTextOfLatestToast());
		Clock sixMonths = new Clock();
		sixMonths.add(Calendar.MONTH, 6);
		CooTwoCommunicationManager manager = CooTwoCommunicationManager.getInstance();
		manager.requestOxygenSensorLifetime();
		idle();
		// Both sides are compared in whole seconds with a tolerance of 2, to allow for time
		// passing during the test.
		assertEquals(sixMonths.getMillis() / 1000, manager.getSensorTimestamp().getMillis() / 1000, 2);
		// Once the sensor is programmed, the expired-sensor dialog is no longer shown.
		assertFalse(SensorWarnings.showExpiredSensorDialog(settings, new Persisted<Boolean>(true)));

		// A fresh Settings activity starts again from the root for the CO sensor.
		settings = settings(new Intent(settings, SettingsActivity.class));
		openHub(settings);
		open(settings, "act_sensor_status");
		View co = open(settings, "act_pref_co_sensor").getView();
		assertEquals(View.VISIBLE, co.findViewById(R.id.lbl_sensor_not_programmed_text).getVisibility());
		co.findViewById(R.id.btn_replace_now).performClick();
		idle();
		// For the CO sensor, entering a lifetime shows the reset toast directly, with no picker.
		top(settings).getView().findViewById(R.id.btn_enter_lifetime).performClick();
		idle();
		assertEquals(settings.getString(R.string.toast_co_sensor_reset), ShadowToast.getTextOfLatestToast());
		settings = settings(new Intent(settings, SettingsActivity.class));
		openHub(settings);
		open(settings, "act_sensor_status");
		co = open(settings, "act_pref_co_sensor").getView();
		assertEquals(View.VISIBLE, co.findViewById(R.id.lbl_sensor_replace_date).getVisibility());
		Clock twoYears = new Clock();
		twoYears.add(Calendar.MONTH, 24);
		// Reopened, the CO page shows a replacement date 24 months ahead, in the app's date
		// format.
		assertEquals(Clock.getDateFormat(settings).format(twoYears.getTime()), text(co, R.id.lbl_sensor_replace_date));
	}

	@Test
	public void memoryDumpIsWrittenAndMailed() throws Exception {
		SettingsActivity settings = hub(device, COOTWO);
		// Write permission is granted before the dump so that the file can be saved.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openHub(settings);
		View dump = open(settings, "act_sensor_diagnostic").getView();
		dump.findViewById(R.id.btn_getData).performClick();
		idle();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		// The mail intent is wrapped in the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(settings.getExternalCacheDir(), file.getParentFile());
		// The expected size is 3 + 16 × 4 × 256 = 16387 bytes.
		assertEquals(3 + 16 * 4 * 256, file.length());
		assertEquals(settings.getString(R.string.lbl_diagnostic_complete), text(dump, R.id.lbl_progress));
	}

	@Test
	public void logTestPrintsTheReplies() throws Exception {
		// One stored dive of 20 seconds with 5 samples, which the header line below reports.
		device.addStoredDive(new Clock(2026, 0, 2, 10, 0, 0), 20, 5);
		SettingsActivity settings = hub(device, COOTWO);
		settings.showFragment(LogTestFragment.class.getName());
		View test = top(settings).getView();
		ListView out = (ListView) test.findViewById(R.id.lst_data);
		test.findViewById(R.id.btn_getCount).performClick();
		idle();
		test.findViewById(R.id.btn_getHeader).performClick();
		idle();
		assertTrue(out.getAdapter().getItem(0).toString().startsWith("#1 - 5 Samples - 20 Seconds"));
		test.findViewById(R.id.btn_getData).performClick();
		idle();
		// Fetching the dive's data fills the list with 6 rows.
		assertEquals(6, out.getAdapter().getCount());
		test.findViewById(R.id.btn_diag).performClick();
		idle();
		test.findViewById(R.id.btn_getData).performClick();
		idle();
		// After btn_diag, the same button gives 16 rows numbered from 0, so the last starts with
		// "15: ".
		assertEquals(16, out.getAdapter().getCount());
		assertTrue(out.getAdapter().getItem(15).toString().startsWith("15: "));
	}

	@Test
	public void dataRecorderShowsAndSharesRawRecords() throws Exception {
		StandInNitroxBuddy nitrox = StandInAnalyzer.nitroxBuddy("AA:BB:CC:DD:EE:12");
		SettingsActivity settings = hub(nitrox, "AA:BB:CC:DD:EE:12");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceFragment hub = openHub(settings);
		// The NitroxBuddy hub has no display entry.
		assertNull(hub.findPreference("act_pref_display"));
		back(settings);
		// The data recorder is opened from the settings root, not from the hub.
		View recorder = open(settings, "act_datarecorder").getView();
		idle();
		assertEquals("10450", text(recorder, R.id.label_sval_value));
		recorder.findViewById(R.id.button_record).performClick();
		nitrox.setGas(0.32f, 0f);
		// idleFor advances the main looper's clock by two seconds, so the recorder's timed updates
		// pick up the new gas.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("16000", text(recorder, R.id.label_sval_value));
		recorder.findViewById(R.id.button_record).performClick();
		idle();
		// The second record press ends the recording and shares the file through a chooser.
		Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String recorded = new String(Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		// The shared file must contain the last reading as a CRLF-terminated row.
		assertTrue(recorded, recorded.contains(", 0, 16000\r\n"));
	}
}
