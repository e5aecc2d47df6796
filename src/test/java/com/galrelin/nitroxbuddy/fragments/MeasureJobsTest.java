/*
 * Runs the measuring, monitoring and calibration screens with StandInAnalyzer devices installed,
 * reaching each screen through MainActivity or SettingsActivity as a user does. Each test checks
 * labels, toasts, dialogs, stored logs and what the communication managers read back from the
 * device. The setup shortens the measurement timing preferences so runs end within a few simulated
 * seconds, and SensorCare is stopped after each test. Calibration points pair an O2 fraction with
 * a sensor value in thousandths of a millivolt (10.6 mV is stored as 10600). A reading scales in
 * proportion: 0.32 / 0.209 × 10.45 mV gives the 16.00 mV checked below.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.galrelin.common.bluebuddy.codec.Telemetry;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.MainActivity;
import com.galrelin.nitroxbuddy.activities.QuickLogActivity;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.nitroxbuddy.chart.ChartRenderer;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;
import com.galrelin.stubs.StandInCooTwo;
import com.galrelin.stubs.StandInNitroxBuddy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static com.galrelin.nitroxbuddy.fragments.AnalyzerRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Measuring and calibration screens as the app reaches them, with a stand-in analyzer (J9-J16). */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {
	/**
	 * Addresses under which the CooTwo and the nitrox analyzer are installed and connected, so
	 * each test picks its device by address.
	 */
	private static final String COOTWO_ADDRESS = "AA:BB:CC:DD:EE:10";
	private static final String NITROX_ADDRESS = "AA:BB:CC:DD:EE:11";

	@Before
	public void shortRuns() {
		// Warm-up 1 s, stable after a 2 s window, at most 10 s; validity range on around 10.45 mV in air.
		setPref("measurement_warmup", 1);
		// The auto-estimate window, the maximum time and the reference below set the behaviour
		// that the assertions depend on; a test that changes them, such as the max-time-0 run,
		// does so after this setup.
		setPref("measurement_autoestimate_time", 2);
		setPref("measurement_maxtime", 10);
		setPref("calibrations_validitiy_range_use", true);
		setPref("calibrations_ref_value", 10.45f);
	}

	/**
	 * SensorCare.stop() runs after every test, even one that used only AnalyzerRig helpers.
	 */
	@After
	public void stopApp() {
		SensorCare.stop();
	}

	/**
	 * Reads the message of the most recent alert dialog; this throws if no alert dialog has been
	 * created yet.
	 */
	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Taps Start as on a busy phone: the task's background part starts only after the main thread has
	 * delivered what was queued, such as the reading the analyzer sent as the gas changed.
	 */
	private static void tapStart(MainActivity main) {
		// Tasks handed to the AsyncTask executor are held here instead of running.
		final List<Runnable> late = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				late.add(task);
			}
		});
		main.findViewById(R.id.button_start).performClick();
		// Idling lets the main thread deliver what was queued before any background work begins.
		idle();
		// Restores the normal executor before the held tasks run, so later tasks are not captured;
		// each held task then runs on a plain thread.
		ShadowPausedAsyncTask.reset();
		for (Runnable task : late) {
			new Thread(task).start();
		}
	}

	/** Taps Start, passes the sensor-date warning if one shows, and runs until Stop hides again (at most 12 s). */
	private static void startAndRun(MainActivity main) {
		tapStart(main);
		// The check for isShowing is needed because the latest alert dialog may be an older,
		// dismissed one.
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			tapDialog(DialogInterface.BUTTON_POSITIVE);
			tapStart(main);
		}
		// Stops as soon as Stop is hidden, or after 12 one-second runs, whichever comes first.
		for (int i = 0; i < 12 && main.findViewById(R.id.button_stop).getVisibility() == View.VISIBLE; i++) {
			run(1);
		}
	}

	/** Opens O2 calibration and chooses the type (0 single, 1 two point) and gases (0 air, 1 O2) in its dialogs. */
	private static void chooseCalibration(MainActivity main, int type, int... gases) {
		open(main, R.string.title_calibrate_o2);
		main.findViewById(R.id.button_settings).performClick();
		idle();
		pick(type);
		for (int gas : gases) {
			pick(gas);
		}
	}

	/**
	 * x is the O2 fraction and must match within 0.001; y, the sensor value, may differ by 50,
	 * that is 0.05 mV.
	 */
	private static void assertPoint(PointF expected, PointF actual) {
		assertEquals(expected.x, actual.x, 0.001f);
		assertEquals(expected.y, actual.y, 50f);
	}

	/**
	 * Without a calibration, Start is disabled and a toast asks for one; once a curve is written
	 * and read back, the monitor follows changes in O2 and CO.
	 */
	@Test
	public void cooTwoMonitorFollowsGasOnceCalibrated() {
		StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		device.setGas(0.32f, 7f);
		MainActivity main = start(COOTWO_ADDRESS, COOTWO);
		open(main, R.string.title_analyze);
		assertFalse(main.findViewById(R.id.button_start).isEnabled());
		assertEquals(main.getString(R.string.toast_error_calibration_required), ShadowToast.getTextOfLatestToast());

		// A calibration written to the analyzer, as the calibration screen writes it, and read back.
		CooTwoCommunicationManager manager = CooTwoCommunicationManager.getInstance();
		// 12 * 3600 is 43200 seconds, a curve valid for 12 hours.
		manager.setCalibrationInfo(Arrays.asList(new PointF(0.209f, 10450f), new PointF(1f, 50000f)), 12 * 3600);
		manager.requestCalibrationInfo();
		idle();
		open(main, R.string.title_monitor);
		run(2);
		assertEquals("32.0", text(main, R.id.label_gas_mix));
		// 0.32 / 0.209 × 10.45 mV = 16.00 mV, and the same curve maps 16.00 mV back to 32.0 %.
		assertEquals("16.00 mV", text(main, R.id.label_sensor_value));
		assertEquals("7 ppm", text(main, R.id.label_co_mix));
		device.setGas(0.5f, 3f);
		run(2);
		assertEquals("50.0", text(main, R.id.label_gas_mix));
		assertEquals("3 ppm", text(main, R.id.label_co_mix));
		// The CO-only button stays hidden for a CooTwo; the nitrox test checks that it is shown
		// there.
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.button_co_mix_c2_only).getVisibility());

		// Air written as 25 % O2: the analyzer's reading is off by the same ratio (50 x 25 / 20.9).
		manager.setCalibrationInfo(Arrays.asList(new PointF(0.25f, 10450f)), 12 * 3600);
		run(2);
		assertEquals("59.8", text(main, R.id.label_gas_mix));
	}

	/**
	 * No sensor lifetime is set, so the first Start only raises the missing-date warning and does
	 * not start a run.
	 */
	@Test
	public void cooTwoAnalysisWarnsOfMissingSensorDateGivesTheGasAndIsLogged() {
		StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		device.setGas(0.32f, 7f);
		MainActivity main = start(COOTWO_ADDRESS, COOTWO);
		CooTwoCommunicationManager.getInstance().setCalibrationInfo(Arrays.asList(new PointF(0.209f, 10450f)), 12 * 3600);
		CooTwoCommunicationManager.getInstance().requestCalibrationInfo();
		idle();
		open(main, R.string.title_analyze);
		main.findViewById(R.id.button_start).performClick();
		idle();
		assertTrue(latestDialogMessage().contains(main.getString(R.string.dialog_expired_sensor_warning_missing_1)));
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.button_stop).getVisibility());

		startAndRun(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.label_complete).getVisibility());
		assertEquals("32.0", text(main, R.id.label_gas_mix));
		assertEquals("16.00 mV", text(main, R.id.label_sensor_value));
		// A maximum time of 0 is no time limit: a stable gas still ends the run and is logged.
		setPref("measurement_maxtime", 0);
		startAndRun(main);

		// Stop cancels a second run.
		main.findViewById(R.id.button_start).performClick();
		run(1);
		main.findViewById(R.id.button_stop).performClick();
		run(1);
		assertEquals(main.getString(R.string.toast_error_analysis_cancel), ShadowToast.getTextOfLatestToast());

		List<NitroxBuddyLog> logs = shownLogs(main);
		assertEquals(2, logs.size());
		assertEquals(NitroxBuddyLog.MeasureType.Analysis, logs.get(0).getMeasureType());
		assertEquals(0.32f, logs.get(0).getFirstMix(), 0.001f);
	}

	/**
	 * Native graphics mode makes Bitmap.sameAs compare real pixels, so the chart drawn from
	 * readings can differ from an empty one.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nitroxMonitorAndAnalysisNeedCalibrationFollowTheGasAndWarnOfExpiredSensor() {
		StandInNitroxBuddy device = StandInAnalyzer.nitroxBuddy(NITROX_ADDRESS).install();
		device.setGas(0.5f, 0f);
		MainActivity main = start(NITROX_ADDRESS, NITROX);
		assertEquals(main.getString(R.string.toast_error_calibration_required), ShadowToast.getTextOfLatestToast());
		// Before a calibration is read, the gas label shows the not-applicable text instead of a
		// number.
		assertEquals(main.getString(R.string.not_applicable), text(main, R.id.label_gas_mix));
		ShadowToast.reset();
		open(main, R.string.title_analyze);
		assertFalse(main.findViewById(R.id.button_start).isEnabled());
		assertEquals(main.getString(R.string.toast_error_calibration_required), ShadowToast.getTextOfLatestToast());

		NitroxBuddyCommunicationManager manager = NitroxBuddyCommunicationManager.getInstance();
		manager.setCalibrationInfo(Arrays.asList(new PointF(0.209f, 10450f), new PointF(1f, 50000f)));
		Clock installed = new Clock();
		// The sensor was installed two years ago with an end date a month back, so analysis warns
		// of an expired sensor, unlike the missing-date warning for the CooTwo.
		installed.add(Clock.YEAR, -2);
		Clock expired = new Clock();
		expired.add(Clock.MONTH, -1);
		manager.setOxygenSensorLifetime(installed, expired);
		manager.requestCalibrationInfo();
		manager.requestOxygenSensorLifetime();
		idle();
		open(main, R.string.title_monitor);
		run(2);
		assertEquals("50.0", text(main, R.id.label_gas_mix));
		// 0.5 / 0.209 × 10.45 mV = 25.00 mV.
		assertEquals("25.00 mV", text(main, R.id.label_sensor_value));
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_co_mix_c2_only).getVisibility());
		device.setGas(0.32f, 0f);
		run(2);
		assertEquals("32.0", text(main, R.id.label_gas_mix));
		assertEquals("16.00 mV", text(main, R.id.label_sensor_value));
		// The chart holds the readings: it differs from an empty chart of its size and time span.
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.img_main_graph)).getDrawable()).getBitmap();
		ChartRenderer empty = new ChartRenderer();
		empty.configure(shown.getWidth(), shown.getHeight(), 11);
		assertFalse(shown.sameAs(empty.render(null, main)));
		open(main, R.string.title_analyze);
		assertTrue(main.findViewById(R.id.button_start).isEnabled());
		main.findViewById(R.id.button_start).performClick();
		idle();
		assertTrue(latestDialogMessage().contains(main.getString(R.string.dialog_expired_sensor_warning_1)));

		startAndRun(main);
		assertEquals("32.0", text(main, R.id.label_gas_mix));
		assertEquals(NitroxBuddyLog.MeasureType.Analysis, shownLogs(main).get(0).getMeasureType());
	}

	/**
	 * Air read at 10.45 mV is written as the first calibration point and makes the device
	 * calibrated for 12 hours. A second calibration with 50 % O2 given as air is refused and adds
	 * no log, so exactly one calibration log remains.
	 */
	@Test
	public void cooTwoSinglePointAirCalibrationIsWrittenAndLoggedAndAWrongGasRefused() {
		StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		device.setGas(0.209f, 0f);
		MainActivity main = start(COOTWO_ADDRESS, COOTWO);
		chooseCalibration(main, 0, 0);
		startAndRun(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.label_complete).getVisibility());
		CooTwoCommunicationManager manager = CooTwoCommunicationManager.getInstance();
		manager.requestCalibrationInfo();
		idle();
		assertPoint(new PointF(0.209f, 10450f), manager.getCalibrationPointOne());
		assertTrue(manager.isCalibrationCurrent(12));
		device.setGas(0.32f, 0f);
		open(main, R.string.title_monitor);
		run(2);
		assertEquals("32.0", text(main, R.id.label_gas_mix));

		// 50 % O2 given as air lies above the validity range (10.45 mV +5 %).
		device.setGas(0.5f, 0f);
		chooseCalibration(main, 0, 0);
		startAndRun(main);
		assertEquals(main.getString(R.string.toast_error_calibration_vr_high), ShadowToast.getTextOfLatestToast());

		List<NitroxBuddyLog> logs = shownLogs(main);
		assertEquals(1, logs.size());
		assertEquals(NitroxBuddyLog.MeasureType.Calibration, logs.get(0).getMeasureType());
		assertEquals(0.209f, logs.get(0).getFirstMix(), 0.001f);
	}

	@Test
	public void nitroxTwoPointCalibrationWithAirAndOxygenIsWrittenAndLogged() {
		StandInNitroxBuddy device = StandInAnalyzer.nitroxBuddy(NITROX_ADDRESS).install();
		device.setGas(0.209f, 0f);
		MainActivity main = start(NITROX_ADDRESS, NITROX);
		chooseCalibration(main, 1, 0, 1);
		startAndRun(main);
		// After the air step, Start is shown again for the second gas; the oxygen step then
		// completes the calibration.
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_start).getVisibility());
		device.setGas(1f, 0f);
		startAndRun(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.label_complete).getVisibility());

		NitroxBuddyCommunicationManager manager = NitroxBuddyCommunicationManager.getInstance();
		manager.requestCalibrationInfo();
		idle();
		assertPoint(new PointF(0.209f, 10450f), manager.getCurrentDeviceCalibrationOne());
		// 1.0 O2 read at 50000 gives the second point, so the curve passes through 10.45 mV at air
		// and 50.00 mV at oxygen.
		assertPoint(new PointF(1f, 50000f), manager.getCurrentDeviceCalibrationTwo());
		NitroxBuddyLog log = shownLogs(main).get(0);
		assertEquals(NitroxBuddyLog.MeasureType.Calibration, log.getMeasureType());
		assertEquals(1f, log.getFirstMix(), 0.001f);
	}

	/** Connects a calibrated CooTwo (curve written 12 h valid) with a programmed O2 sensor date. */
	private static MainActivity startCalibratedCooTwo() {
		MainActivity main = start(COOTWO_ADDRESS, COOTWO);
		CooTwoCommunicationManager manager = CooTwoCommunicationManager.getInstance();
		manager.setCalibrationInfo(Arrays.asList(new PointF(0.209f, 10450f)), 12 * 3600);
		Clock replace = new Clock();
		replace.add(Clock.YEAR, 1);
		manager.setOxygenSensorLifetime(new Clock(), replace);
		manager.requestCalibrationInfo();
		manager.requestOxygenSensorLifetime();
		idle();
		return main;
	}

	/**
	 * Battery and CO-life flags only give a toast naming both, in that order and joined by ", ",
	 * and start no activity; the ready flag opens QuickLogActivity, which analyzes the gas within
	 * 8 seconds.
	 */
	@Test
	public void readyFlagOpensQuickLogWhichAnalyzesOtherFlagsToast() {
		StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		device.setGas(0.36f, 1f);
		startCalibratedCooTwo();
		device.raiseStatus(Telemetry.TelemetryFlags.BATTERY | Telemetry.TelemetryFlags.CO_LIFE);
		idle();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(String.format(app.getString(R.string.toast_error_quicklog_generic), app.getString(R.string.lbl_sensor_status_battery)
				+ ", " + app.getString(R.string.lbl_sensor_status_co_life)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		device.raiseStatus(Telemetry.TelemetryFlags.MINISTART_READY);
		idle();
		Intent quickLog = shadowOf(app).getNextStartedActivity();
		assertEquals(QuickLogActivity.class.getName(), quickLog.getComponent().getClassName());
		Activity activity = AndroidHost.start(quickLog).get();
		for (int i = 0; i < 8 && activity.findViewById(R.id.label_complete).getVisibility() != View.VISIBLE; i++) {
			run(1);
		}
		assertEquals("36.0", text(activity, R.id.label_gas_mix));
	}

	/**
	 * The settings extra joins the fragment class name and the sensor with ":"; the status is the
	 * summary of a preference in the fragment tagged SENSOR_FRAGMENT.
	 */
	private static CharSequence checkStatus(String sensor) {
		PreferenceFragment check = (PreferenceFragment) settingsAt(CalibrationCheckFragment.class.getName() + ":" + sensor).getFragmentManager().findFragmentByTag("SENSOR_FRAGMENT");
		return check.findPreference("cal_check_status").getSummary();
	}

	@Test
	public void calibrationCheckShowsO2AndCoStatusAndAnExpiredCalibration() {
		StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		startCalibratedCooTwo();
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.pref_cal_check_status_ok), checkStatus("o2"));
		assertEquals(app.getString(R.string.pref_cal_check_status_ok), checkStatus("co"));
		// An O2 calibration written valid for 1 s has expired 2 s later.
		CooTwoCommunicationManager.getInstance().setCalibrationInfo(Arrays.asList(new PointF(0.209f, 10450f)), 1);
		run(2);
		assertEquals(app.getString(R.string.pref_cal_check_status_nok), checkStatus("o2"));
	}

	/**
	 * Starts SettingsActivity directly at the named fragment through the fragment_to_start_at
	 * extra.
	 */
	private static Activity settingsAt(String fragment) {
		return AndroidHost.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("fragment_to_start_at", fragment)).get();
	}

	@Test
	public void monitorDetailsFollowTheGas() {
		StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		device.setGas(0.32f, 7f);
		startCalibratedCooTwo();
		PreferenceFragment details = (PreferenceFragment) settingsAt(MonitorSettingsFragment.class.getName()).getFragmentManager().findFragmentByTag("SENSOR_FRAGMENT");
		run(2);
		// Each pair is a preference key and the summary expected for it once two seconds of
		// readings have arrived.
		String[][] shown = {{"monitor_sensor_mv", "16.00 mV"}, {"monitor_sensor_o2mix", "32.0"}, {"monitor_sensor_comix", "7 ppm"},
				{"monitor_sensor_airPress", "1013 mbar"}, {"monitor_sensor_airTemp", "20.0 °C"}, {"monitor_battery", "85%"}, {"monitor_signal", "-60 db"}};
		for (String[] row : shown) {
			assertEquals(row[1], details.findPreference(row[0]).getSummary().toString());
		}
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lbl_sensor_status_ok), details.findPreference("monitor_sensor_status").getSummary().toString());
		device.setGas(0.5f, 3f);
		run(2);
		assertEquals("50.0", details.findPreference("monitor_sensor_o2mix").getSummary().toString());
		assertEquals("3 ppm", details.findPreference("monitor_sensor_comix").getSummary().toString());
	}

	/**
	 * In air the screen reads 10.45 mV; Set stores that as the CooTwo reference, shows a toast and
	 * leaves the screen.
	 */
	@Test
	public void setReferenceValueTurnsTheDeviceReferenceOn() {
		StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		device.setGas(0.209f, 0f);
		MainActivity main = startCalibratedCooTwo();
		Activity settings = settingsAt(SetReferenceValueFragment.class.getName());
		run(2);
		assertEquals("10.45 mV", text(settings, R.id.lbl_reading));
		settings.findViewById(R.id.btn_set).performClick();
		run(1);
		assertEquals(settings.getString(R.string.toast_device_ref_value_set), ShadowToast.getTextOfLatestToast());
		// The fragment in android.R.id.content is no longer SetReferenceValueFragment, so Set
		// closed the screen.
		assertFalse(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof SetReferenceValueFragment);
		assertEquals(10.45f, AppPreferences.getCooTwoRefValue(settings), 0.01f);

		// The device reference now bounds the validity range: an air calibration is accepted.
		chooseCalibration(main, 0, 0);
		startAndRun(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.label_complete).getVisibility());
	}

	/**
	 * The validity range is switched off and the reference value removed first, so the screen
	 * opens with the unset label and the dialog about a missing reference appears.
	 */
	@Test
	public void calibrationSettingsAreShownAndStoredAndTheDeviceReferenceOpensSetReferenceValue() {
		setPref("calibrations_validitiy_range_use", false);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("calibrations_ref_value").commit();
		SettingsActivity settings = SensorCare.hub(StandInAnalyzer.cooTwo(COOTWO_ADDRESS), COOTWO_ADDRESS);
		PreferenceFragment prefs = (PreferenceFragment) SensorCare.open(settings, "act_calibration");
		assertEquals(settings.getString(R.string.lbl_mV_unset), prefs.findPreference("calibrations_ref_value").getSummary().toString());
		assertEquals("12 hours", prefs.findPreference("calibrations_validity_period").getSummary().toString());
		SensorCare.slide(prefs, "calibrations_validity_period", 24);
		SensorCare.slide(prefs, "calibrations_validity_range_air", 10);
		assertEquals("24 hours", prefs.findPreference("calibrations_validity_period").getSummary().toString());
		assertEquals("10%", prefs.findPreference("calibrations_validity_range_air").getSummary().toString());
		assertEquals(24, AppPreferences.getCalibrationValidityPeriod(settings));
		// The screen shows percent, but the stored value is a fraction: 10 % reads back as 0.10.
		assertEquals(0.10f, AppPreferences.getCalibrationValidityRangeAir(settings), 0.0001f);

		// The validity range switched on without a reference value: explained, yet kept.
		SensorCare.click(prefs, "calibrations_validitiy_range_use");
		assertEquals(settings.getString(R.string.dialog_validity_range_ref_value_message), latestDialogMessage());
		assertTrue(AppPreferences.isCalibrationValidityRangeUsed(settings));
		SensorCare.click(prefs, "calibrations_ref_value");
		((EditTextPreference) prefs.findPreference("calibrations_ref_value")).getEditText().setText("10.6");
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("10.60 mV", prefs.findPreference("calibrations_ref_value").getSummary().toString());
		// Entered in millivolts, the value is stored ×1000: 10.6 becomes 10600.
		assertEquals(10600f, AppPreferences.getCalibrationRefValue(settings), 0.1f);

		SensorCare.click(prefs, "calibrations_device_ref_value");
		assertTrue(SensorCare.top(settings) instanceof SetReferenceValueFragment);
	}

	/**
	 * The device reference preference is absent until a CooTwo connects; once it connects, the
	 * open screen gains it without being reopened.
	 */
	@Test
	public void theDeviceReferenceSwitchShowsOnceAnAnalyzerConnectsUnderTheOpenScreen() {
		StandInAnalyzer.cooTwo(COOTWO_ADDRESS).install();
		SettingsActivity settings = SensorCare.settings(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		PreferenceFragment prefs = (PreferenceFragment) SensorCare.open(settings, "act_calibration");
		assertNull(prefs.findPreference("calibrations_device_ref_value"));
		CooTwoCommunicationManager.getInstance().connect(COOTWO_ADDRESS);
		idle();
		SensorCare.click(prefs, "calibrations_device_ref_value");
		assertTrue(SensorCare.top(settings) instanceof SetReferenceValueFragment);
	}

	/** Starts a CO calibration of the shown screen and returns the outcome dialog's message. */
	private static String calibrateCo(PreferenceFragment co) {
		SensorCare.click(co, "co_calibrations_begin");
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		settle();
		return latestDialogMessage();
	}

	/**
	 * With auto calibration off by default, a click turns it on. Offset mode passes in clean air;
	 * scale mode expects 20 ppm CO and fails at 0 ppm. Reopening the screen shows that a new
	 * calibration still reports to the screen now shown.
	 */
	@Test
	public void coCalibrationJudgesOffsetAndScaleRunsAndSetsAutoCalibration() {
		setPref("co_calibrations_exposure", 2);
		StandInCooTwo device = StandInAnalyzer.cooTwo(COOTWO_ADDRESS);
		device.setGas(0.209f, 0f);
		SettingsActivity settings = SensorCare.hub(device, COOTWO_ADDRESS);
		SensorCare.openHub(settings);
		SensorCare.open(settings, "act_sensor_status");
		PreferenceFragment co = (PreferenceFragment) SensorCare.open(settings, "act_pref_calibrate_co");
		SwitchPreference auto = (SwitchPreference) co.findPreference("co_calibrations_auto_calibrate");
		assertTrue(auto.isEnabled());
		assertFalse(auto.isChecked());
		SensorCare.click(co, "co_calibrations_auto_calibrate");
		assertTrue(auto.isEnabled());
		assertTrue(auto.isChecked());

		String success = settings.getString(R.string.dialog_co_calibration_success);
		assertEquals(success, calibrateCo(co));
		// Scale mode (20 ppm gas): no CO in the gas fails, 20 ppm passes.
		SensorCare.click(co, "co_calibrations_mode");
		assertEquals(settings.getString(R.string.dialog_co_calibration_failure), calibrateCo(co));
		device.setGas(0.209f, 20f);
		assertEquals(success, calibrateCo(co));

		// Back, then the screen again: only the shown screen gets the result.
		SensorCare.back(settings);
		co = (PreferenceFragment) SensorCare.open(settings, "act_pref_calibrate_co");
		assertEquals(success, calibrateCo(co));
	}
}
