/*
 * Drives the app's menu, first-run dialog and settings screens the way a user would, starting from
 * the launcher. The helpers chain together: openSettings taps the drawer row and starts the intent
 * it records, screen returns whichever PreferenceFragment is current, and tap finds a preference's
 * row and clicks it. pick opens a list preference and chooses the entry for a value, slide sets a
 * slider and releases it, and summary reads what a row shows. Each test then checks the stored
 * value through AppPreferences, NitroxBuddyLog.createFromMeasurement or DiveSettings, and the app
 * is stopped after every test.
 */
package com.galrelin.nitroxbuddy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.simulation.tank.TankType;
import com.galrelin.common.ui.activities.InfoActivity;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.DiveSettings;
import com.galrelin.nitroxbuddy.fragments.DisconnectedFragment;
import com.galrelin.nitroxbuddy.fragments.PrivacySettingsFragment;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1 menu and first-run dialog, J35 settings screens and J40 promo screen, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * The application context, used here to resolve string resources for the expected titles and
	 * summaries.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Lets queued looper work finish so that dialogs, fragment changes and preference writes are
	 * visible before the next check.
	 */
	static void idle() { AndroidHost.idle(); }

	@After
	public void stopApp() {
		AndroidHost.stop();
	}

	/**
	 * The cast holds because the launcher activity is MainActivity, as MainActivityTest asserts.
	 */
	private MainActivity start() {
		return (MainActivity) AndroidHost.launch().get();
	}

	/** Drawer → Settings, as the user opens it. */
	private SettingsActivity openSettings(MainActivity main) {
		// Drawer position 5 is expected to be Settings, and the next assertion confirms it. The
		// click only records an intent, so the activity is then started from that intent.
		ListView drawer = (ListView) main.findViewById(R.id.ui_drawer_list);
		drawer.performItemClick(null, 5, 5);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		return AndroidHost.<SettingsActivity>start(next).get();
	}

	static PreferenceFragment screen(Activity a) {
		// After a tap opens a sub-screen, this returns the new fragment, which is why the tests
		// call screen again after each tap or back.
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Activity.onBackPressed pops the fragment back stack (Robolectric's shadow only finishes). */
	static void back(Activity a) {
		// Popping immediately and then idling leaves the parent screen in place before the caller
		// looks it up again.
		a.getFragmentManager().popBackStackImmediate();
		idle();
	}

	static int row(ListView list, Preference pref) {
		// Matches by identity against the adapter's items. A preference that has no row fails with
		// its key, so the -1 return is never reached.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref) return i;
		fail(pref.getKey());
		return -1;
	}

	static void tap(PreferenceFragment f, String key) {
		// Idling first lets the list adapter catch up with earlier changes, so the row index is
		// looked up in the list as it now stands.
		idle();
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		list.performItemClick(null, row(list, f.findPreference(key)), 0);
		idle();
	}

	static void pick(PreferenceFragment f, String key, String value) {
		tap(f, key);
		ListPreference pref = (ListPreference) f.findPreference(key);
		// findIndexOfValue turns a stored value into its entry position. For example, AL80's name
		// maps to that tank's row in the dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pref.findIndexOfValue(value));
		idle();
	}

	/** Moves the slider to value and lets it go. */
	static void slide(PreferenceFragment f, String key, int value) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		SeekBarPreference pref = (SeekBarPreference) f.findPreference(key);
		// The row view is built from the adapter just to reach its SeekBar. The bar and the
		// preference are then driven directly rather than through touch events.
		SeekBar bar = (SeekBar) list.getAdapter().getView(row(list, pref), null, list).findViewById(R.id.ui_seekbar);
		bar.setProgress(value);
		// Calling the release handler stands for the user letting go of the thumb, and the summary
		// and stored-value checks that follow rely on it.
		pref.onStopTrackingTouch(bar);
		idle();
	}

	static String summary(PreferenceFragment f, String key) {
		// String.valueOf turns a null summary into the text "null" instead of throwing, so a
		// missing summary shows up as a failed comparison.
		return String.valueOf(f.findPreference(key).getSummary());
	}

	@Test
	public void firstRunDialogOnceAndMenuOpensSettingsSortFilterDownload() {
		MainActivity main = start();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ui_first_run_title), shadowOf(welcome).getTitle());
		// opened and items are parallel arrays: the menu item at each index must start the
		// activity at the same index.
		Class<?>[] opened = { SettingsActivity.class, LogSearchActivity.class, CooTwoDownloadActivity.class };
		int[] items = { R.id.item_settings, R.id.item_search, R.id.item_download };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			// getNextStartedActivity takes the recorded intent off the queue, so each pass of the
			// loop sees only the activity its own click started.
			assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// A second launch, destroyed straight away, must not raise a new welcome dialog. The
		// latest dialog therefore stays the first one.
		AndroidHost.launch().destroy();
		idle();
		assertEquals(welcome, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sensorEntryFollowsTheDeviceState() {
		MainActivity main = start();
		PreferenceFragment root = screen(openSettings(main));
		assertEquals(app.getString(R.string.prefs_sensor), root.findPreference("act_nb_sensor").getTitle());
		// With no analyzer ever connected, the sensor entry keeps its default title, shows the
		// no-connection summary and opens the scan screen.
		assertEquals(app.getString(R.string.prefs_sensor_summary_noconn), summary(root, "act_nb_sensor"));
		assertEquals(ScanFragment.class.getName(), root.findPreference("act_nb_sensor").getFragment());

		StandInAnalyzer.cooTwo("AA:BB:CC:DD:EE:01").install();
		CooTwoCommunicationManager.getInstance().connect("AA:BB:CC:DD:EE:01");
		idle();
		// The device name is read after connecting because both the connected and the
		// previously-connected summaries are formatted with it.
		String name = AppPreferences.getDeviceName(app);
		// Settings are reopened at each stage so that the root screen is built from the device
		// state at that moment.
		root = screen(openSettings(main));
		assertEquals(app.getString(R.string.prefs_sensor_coo2), root.findPreference("act_nb_sensor").getTitle());
		assertEquals(app.getString(R.string.prefs_sensor_summary_conn, name), summary(root, "act_nb_sensor"));
		assertEquals(PrivacySettingsFragment.class.getName(), root.findPreference("act_nb_sensor").getFragment());

		CooTwoCommunicationManager.getInstance().disconnect();
		idle();
		root = screen(openSettings(main));
		assertEquals(app.getString(R.string.prefs_sensor_summary_prevconn, name), summary(root, "act_nb_sensor"));
		// After a disconnect the name is still shown, and the entry now opens the disconnected
		// screen instead of scanning again.
		assertEquals(DisconnectedFragment.class.getName(), root.findPreference("act_nb_sensor").getFragment());
	}

	@Test
	public void unitsAndGearDefaultsAreStoredInBarAndMetresForNewLogs() {
		SettingsActivity settings = openSettings(start());
		pick(screen(settings), "pref_units", app.getString(R.string.pref_units_imperial));
		assertEquals(app.getString(R.string.pref_units_imperial), summary(screen(settings), "pref_units"));
		tap(screen(settings), "act_gear");
		PreferenceFragment gear = screen(settings);
		// In imperial units the tank list offers exactly the imperial tanks.
		assertEquals(TankType.getImperialTanks().length, ((ListPreference) gear.findPreference("gear_default_tank")).getEntries().length);
		pick(gear, "gear_default_tank", TankType.TankModel.AL80.name());
		slide(gear, "_gear_default_pressure", 3000);
		slide(gear, "_gear_default_elevation", 1000);
		pick(gear, "gear_default_po2", "1.6");
		pick(gear, "gear_default_water_type", app.getString(R.string.pref_gear_water_fresh));
		assertEquals("3000 psi", summary(gear, "_gear_default_pressure"));
		assertEquals("1000 ft", summary(gear, "_gear_default_elevation"));
		assertEquals("1.60", summary(gear, "gear_default_po2"));
		NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(null, settings);
		// Values entered in imperial units are stored in metric: 3000 psi × 0.0689 ≈ 206.8 bar,
		// and 1000 ft × 0.3048 = 304.8 m.
		assertEquals(206.8f, log.getTankPressure(), 0.1f);
		assertEquals(304.8f, log.getCalcElevation(), 0.1f);
		assertEquals(1.6f, log.getCalcPo2(), 0.001f);
		assertEquals(DiveSiteAttributes.WaterType.Fresh, log.getCalcWaterType());
		assertEquals(TankType.TankModel.AL80, log.getTankType().key);
		// Units are a root-screen setting, so the test goes back before switching to metric.
		back(settings);

		pick(screen(settings), "pref_units", app.getString(R.string.pref_units_metric));
		tap(screen(settings), "act_gear");
		gear = screen(settings);
		// The stored values are shown rounded in metric: 206.8 bar reads as "207 bar" and 304.8 m
		// as "305 m".
		assertEquals("207 bar", summary(gear, "_gear_default_pressure"));
		assertEquals("305 m", summary(gear, "_gear_default_elevation"));
		slide(gear, "_gear_default_pressure", 232);
		pick(gear, "gear_default_po2", "1.4");
		pick(gear, "gear_default_water_type", app.getString(R.string.pref_gear_water_salt));
		log = NitroxBuddyLog.createFromMeasurement(null, settings);
		// A value set in metric is stored without conversion, so 232 stays 232.
		assertEquals(232f, log.getTankPressure(), 0.001f);
		assertEquals(1.4f, log.getCalcPo2(), 0.001f);
		assertEquals(DiveSiteAttributes.WaterType.Salt, log.getCalcWaterType());
		slide(gear, "_gear_default_pressure", 5000);
		// Sliding to 5000 leaves 300 stored and shown, so the pressure is capped at 300 bar.
		assertEquals(300f, AppPreferences.getDefaultPressure(settings), 0.001f);
		assertEquals("300 bar", summary(gear, "_gear_default_pressure"));
	}

	@Test
	public void measurementPreferencesShowTheirValuesAndFeedTheAnalysis() {
		SettingsActivity settings = openSettings(start());
		tap(screen(settings), "act_measurements");
		PreferenceFragment prefs = screen(settings);
		// Before any change, the maximum measurement time shows its default of 60 seconds.
		assertEquals("60 seconds", summary(prefs, "measurement_maxtime"));
		// Each row gives maximum time, warm-up, auto-estimate time and auto-estimate error in
		// percent. Two rows make sure the second round of values replaces the first.
		int[][] values = { { 120, 30, 40, 8 }, { 90, 10, 15, 3 } };
		for (int[] v : values) {
			slide(prefs, "measurement_maxtime", v[0]);
			slide(prefs, "measurement_warmup", v[1]);
			slide(prefs, "measurement_autoestimate_time", v[2]);
			slide(prefs, "measurement_autoestimate_error", v[3]);
			assertEquals(v[0] + " seconds", summary(prefs, "measurement_maxtime"));
			assertEquals(v[1] + " seconds", summary(prefs, "measurement_warmup"));
			assertEquals(v[2] + " seconds", summary(prefs, "measurement_autoestimate_time"));
			assertEquals(v[3] + "%", summary(prefs, "measurement_autoestimate_error"));
			DiveSettings analysis = new DiveSettings(settings);
			assertEquals(v[0], analysis.maxMeasurementTime);
			assertEquals(v[1], analysis.warmupTime);
			assertEquals(v[2], analysis.autoEstimateTime);
			// The error is stored in percent, and DiveSettings turns it into a fraction, for
			// example 8 becomes 0.08.
			assertEquals(v[3] / 100f, analysis.autoEstimateError, 0.0001f);
		}
		slide(prefs, "measurement_autoestimate_error", 50);
		assertEquals("20%", summary(prefs, "measurement_autoestimate_error"));
		// Sliding to 50 ends at 20 in both the summary and storage, so the error setting is capped
		// at 20 %.
		assertEquals(20, AppPreferences.getMeasurementAutoEstimateError(settings));
	}

	@Test
	public void aboutSupportInfoWhatsNewAndPromoCode() {
		SettingsActivity settings = openSettings(start());
		tap(screen(settings), "act_about");
		TextView link = (TextView) settings.findViewById(R.id.lbl_promo_store_link);
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		// The store link is a clickable span whose URL comes from the string resource, not from
		// text typed into the layout.
		assertEquals(app.getString(R.string.lbl_promo_store_link_url), spans[0].getURL());
		back(settings);

		tap(screen(settings), "act_support");
		Intent support = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		// Support opens a web page through a view intent instead of an activity inside the app.
		assertTrue(support.getDataString().startsWith("http"));
		tap(screen(settings), "act_info");
		Intent info = shadowOf(settings).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		// The info intent is started as a real activity to check that its text view is filled.
		Activity infoScreen = AndroidHost.start(info).get();
		assertTrue(((TextView) infoScreen.findViewById(R.id.ui_info_text)).getText().length() > 0);

		tap(screen(settings), "act_whats_new");
		assertEquals(app.getString(R.string.ui_whats_new_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		tap(screen(settings), "act_promo_code");
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(promo.isShowing());
		assertTrue(shadowOf(promo).getView() != null);
		// The info intent was already taken off the queue above, so null here means neither What's
		// new nor the promo code dialog started an activity.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void promoScreenButtonOpensTheStore() {
		// The promo screen is started directly from its class rather than reached through the
		// menus.
		Activity promo = AndroidHost.start(new Intent(app, CooTwoPromoActivity.class)).get();
		promo.findViewById(R.id.btn_go_to_store).performClick();
		Intent store = shadowOf(promo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store button hands an https page to whatever handles view intents.
		assertTrue(store.getDataString().startsWith("https://"));
	}
}
