/*
 * Exercises the log book end to end under Robolectric. Two logs are stored before every test; each
 * test then drives real activities through their views and menu items and checks what reaches the
 * main list, the log view and storage. The list tests change sorting and filtering through
 * sortFilter, which sets the search screen's preferences and cycles MainActivity so the list
 * reflects them. The log view tests open the second row, take the log index from the started
 * intent, and compare the screen with what LogManager holds or loads back. The settings test
 * exports a CSV of all logs and then deletes them.
 */
package com.galrelin.nitroxbuddy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.LogSearchActivity;
import com.galrelin.nitroxbuddy.activities.LogViewActivity;
import com.galrelin.nitroxbuddy.activities.MainActivity;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.nitroxbuddy.log.StoredLogs;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;
import com.galrelin.common.ui.activities.SignatureEntryActivity;
import com.galrelin.common.ui.widgets.SignatureView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LogBookTest {
	/**
	 * Application context, set before each test and used to seed logs, write shared preferences
	 * and reach the content resolver.
	 */
	private Context ctx;

	/**
	 * Runs before each test, so every test starts from the same two stored logs, named Alpha and
	 * Bravo in the assertions below, whatever an earlier test deleted or edited.
	 */
	@Before
	public void storeLogs() {
		ctx = RuntimeEnvironment.getApplication();
		StoredLogs.storeTwo(ctx);
	}

	/**
	 * Asks the adapter for a fresh row view (null convertView) instead of reading a laid-out
	 * child, so the text can be read even though nothing is measured or drawn; id must name a
	 * TextView in the row layout, or the cast fails.
	 */
	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Idles the main looper first, so work queued during setup or resume has run and the adapter
	 * is current before the list is read.
	 */
	private static ListView list(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Opens Sort and filter from the menu, sets the preferences as their dialogs do, and goes back. */
	private static void sortFilter(ActivityController<MainActivity> main, String... pairs) {
		// pairs alternates preference key and value, so its length must be even; an odd count
		// throws on pairs[i + 1].
		shadowOf(main.get()).clickMenuItem(R.id.item_search);
		ActivityController<LogSearchActivity> search = Robolectric.buildActivity(LogSearchActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		// If the search activity holds no PreferenceFragment, screen stays null and the first
		// findPreference throws; if it holds several, the last one found is used.
		PreferenceFragment screen = null;
		for (android.app.Fragment f : search.get().getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment) screen = (PreferenceFragment) f;
		for (int i = 0; i < pairs.length; i += 2) {
			Preference pref = screen.findPreference(pairs[i]);
			assertNotNull(pairs[i], pref);
			// Only list and text preferences are handled; any other preference type under a given
			// key fails the cast to EditTextPreference.
			if (pref instanceof ListPreference) ((ListPreference) pref).setValue(pairs[i + 1]);
			else ((EditTextPreference) pref).setText(pairs[i + 1]);
		}
		// Closes the search screen and then pauses and resumes MainActivity; the assertions that
		// follow expect the list to show the new preferences after this resume.
		search.pause().stop().destroy();
		main.pause().resume();
	}

	/**
	 * Checks the default order and each sort and filter change in turn; preferences persist
	 * between sortFilter calls, so each step starts from the filters left by the one before.
	 */
	@Test
	public void logListSortsAndFilters() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = list(main.get());
		assertEquals(2, list.getAdapter().getCount());
		// default: newest first
		assertEquals("Bravo", rowText(list, 0, R.id.lbl_name));
		// Under the default newest-first order, row 1 is Alpha, the older of the two logs.
		assertEquals("Analysis: 32.0%", rowText(list, 1, R.id.lbl_reading));
		// The pattern accepts any text, then ": ", a two-digit number starting with 3, and " m";
		// the row text is also used as the failure message.
		assertTrue(rowText(list, 1, R.id.lbl_log_extra), rowText(list, 1, R.id.lbl_log_extra).matches(".*: 3\\d m"));

		sortFilter(main, "pref_log_sort_orderby_diver", "name", "pref_log_sort_direction", "asc");
		assertEquals("Alpha", rowText(list(main.get()), 0, R.id.lbl_name));
		// Ordering by operator only reorders, so both logs stay listed.
		sortFilter(main, "pref_log_sort_orderby_diver", "operator");
		assertEquals(2, list(main.get()).getAdapter().getCount());
		// Only Bravo passes the calibration type filter.
		sortFilter(main, "pref_log_filter_type", "calibration");
		assertEquals(1, list(main.get()).getAdapter().getCount());
		assertEquals("Bravo", rowText(list(main.get()), 0, R.id.lbl_name));
		// With both date bounds on the same day, one log still passes, so that day counts as
		// inside the range; Alpha is the log dated then.
		sortFilter(main, "pref_log_filter_type", "all", "pref_log_filter_date_after", "2023-01-10", "pref_log_filter_date_before", "2023-01-10");
		assertEquals(1, list(main.get()).getAdapter().getCount());
		assertEquals("Alpha", rowText(list(main.get()), 0, R.id.lbl_name));
		// Empty strings clear the date bounds; the operator name then matches neither log, so the
		// list is empty.
		sortFilter(main, "pref_log_filter_date_after", "", "pref_log_filter_date_before", "", "pref_log_filter_operator_name", "nobody");
		assertEquals(0, list(main.get()).getAdapter().getCount());

		// fill station: the customer sort and filter replace the diver ones
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_fill_station", true).commit();
		// The operator filter "nobody" is still stored from the step above, yet both logs show, so
		// in fill station mode that filter no longer applies.
		sortFilter(main, "pref_log_sort_orderby_fs", "customer", "pref_log_filter_customer_name", "");
		assertEquals(2, list(main.get()).getAdapter().getCount());
		sortFilter(main, "pref_log_filter_customer_name", "nobody");
		assertEquals(0, list(main.get()).getAdapter().getCount());
	}

	/**
	 * Relies on the row layout keeping its EditText as the third child, index 2; the section must
	 * already be expanded by a click.
	 */
	private static void edit(View section, int rowId, String text) {
		ViewGroup row = (ViewGroup) section.findViewById(rowId);
		((EditText) row.getChildAt(2)).setText(text);
	}

	/**
	 * Opens a log from the list, edits four sections and checks that the edits are written to
	 * storage, not just shown.
	 */
	@Test
	public void logViewEditsAreStored() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = list(main.get());
		// Position 1 is Alpha under the default newest-first order.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		LogViewActivity view = Robolectric.buildActivity(LogViewActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		TextView title = (TextView) ((ViewGroup) view.findViewById(R.id.row_gen_title)).getChildAt(1);
		assertEquals("Alpha", title.getText().toString());

		View general = view.findViewById(R.id.section_general);
		// Each section is expanded by a click, edited, and committed with its own OK button; the
		// edits below follow that order.
		general.performClick();
		// An empty title is stored as an empty string, as the check on stored.getTitle() shows.
		edit(general, R.id.row_gen_title, "");
		general.findViewById(R.id.btn_ok).performClick();

		View summary = view.findViewById(R.id.section_summary);
		summary.performClick();
		edit(summary, R.id.row_sum_notes, "Fill for Sunday");
		edit(summary, R.id.row_sum_pressure, "180");
		edit(summary, R.id.row_sum_cost, "7.5");
		edit(summary, R.id.row_sum_tank_id, "T-12");
		summary.findViewById(R.id.btn_ok).performClick();

		View limits = view.findViewById(R.id.section_limits);
		TextView mod = (TextView) ((ViewGroup) view.findViewById(R.id.row_limits_mod)).getChildAt(1);
		String modBefore = mod.getText().toString();
		limits.performClick();
		edit(limits, R.id.row_limits_po2, "1.6");
		limits.findViewById(R.id.btn_ok).performClick();
		// Only checks that the MOD label changed after pO2 was set to 1.6, not its new value.
		assertTrue(modBefore + " -> " + mod.getText(), !modBefore.equals(mod.getText().toString()));

		View operator = view.findViewById(R.id.section_operator);
		operator.performClick();
		edit(operator, R.id.row_operator, "Kim");
		operator.findViewById(R.id.btn_ok).performClick();

		view.findViewById(R.id.section_measurement).performClick();
		// Opening the measurement section needs 20 ms of looper time before the graph drawable is
		// set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertNotNull(((ImageView) view.findViewById(R.id.img_main_graph)).getDrawable());

		// loadLogAt reads the log back through LogManager using the index the list put in the
		// intent; -1 is used if the extra is absent.
		NitroxBuddyLog stored = LogManager.getInstance().loadLogAt(view, open.getIntExtra("com.galrelin.nitroxbuddy.activities.LOG_INDEX", -1));
		assertEquals("", stored.getTitle());
		assertEquals("Fill for Sunday", stored.getNote());
		assertEquals(180f, stored.getTankPressure(), 0.01f);
		assertEquals(7.5f, stored.getCost(), 0.01f);
		assertEquals("T-12", stored.getTankId());
		assertEquals(1.6f, stored.getCalcPo2(), 0.001f);
		assertEquals("Kim", stored.getOperator());
		// The first data set of the seeded profile has five entries, so the edits left the profile
		// unchanged.
		assertEquals(5, stored.getProfile().getSet(0).length);
	}

	/**
	 * Opens a fresh MainActivity and then the log view for row 1, idling the main looper so its
	 * sections are filled before the caller uses them.
	 */
	private LogViewActivity openSecondRow() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		list(main.get()).performItemClick(null, 1, 1);
		LogViewActivity view = Robolectric.buildActivity(LogViewActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/**
	 * Looks up the displayed log in LogManager by the LOG_INDEX extra of the view's own intent.
	 */
	private static NitroxBuddyLog shown(LogViewActivity view) {
		return LogManager.getInstance().getLogAt(view.getIntent().getIntExtra("com.galrelin.nitroxbuddy.activities.LOG_INDEX", -1));
	}

	/**
	 * Picks a gallery image for the log, checks that a cancelled pick adds nothing, then checks
	 * that the image is listed, opens in a viewer and is saved in the log's gallery file.
	 */
	@Test
	public void pickedPhotoIsKeptAndViewed() throws Exception {
		android.content.ContentValues image = new android.content.ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "fill.jpg");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting a row into MediaStore gives a content Uri that the activity result can carry
		// back.
		Uri photo = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		LogViewActivity view = openSecondRow();
		view.findViewById(R.id.button_gallery).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The cancelled result comes first; the grid count of 1 below shows that only the OK
		// result added an image.
		shadowOf(view).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		shadowOf(view).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

		GridView grid = (GridView) view.findViewById(R.id.grid_gallery);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent shown = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals(photo, shown.getData());

		// The gallery file sits in a folder named after the log id under the app's files
		// directory.
		File gallery = new File(view.getFilesDir(), shown(view).getId() + "/gallery.xml");
		assertTrue(new String(Files.readAllBytes(gallery.toPath())).contains(photo.toString()));
	}

	/**
	 * A blank signature is refused and nothing is written; a drawn stroke is returned, shown and
	 * saved.
	 */
	@Test
	public void signatureIsStoredAndShown() {
		LogViewActivity view = openSecondRow();
		view.findViewById(R.id.button_signature).performClick();
		ShadowActivity.IntentForResult sign = shadowOf(view).getNextStartedActivityForResult();
		ActivityController<SignatureEntryActivity> blank = Robolectric.buildActivity(SignatureEntryActivity.class, sign.intent).setup();
		// Confirming an empty pad ends with RESULT_CANCELED, so no signature file may appear for
		// the log.
		blank.get().findViewById(R.id.ui_signature_ok).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(blank.get()).getResultCode());
		shadowOf(view).receiveResult(sign.intent, Activity.RESULT_CANCELED, null);
		assertTrue(!new File(view.getFilesDir(), shown(view).getId() + "/signature.xml").exists());

		ActivityController<SignatureEntryActivity> pad = Robolectric.buildActivity(SignatureEntryActivity.class, sign.intent).setup();
		View surface = pad.get().findViewById(R.id.ui_signature_pad);
		// Three events make one stroke: down at (10, 10), a move to (60, 40) after 10 ms, and up
		// at (90, 20) after 20 ms.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
		pad.get().findViewById(R.id.ui_signature_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pad.get()).getResultCode());
		// The pad's own result intent is passed back to the log view, just as the platform would
		// deliver it.
		shadowOf(view).receiveResult(sign.intent, Activity.RESULT_OK, shadowOf(pad.get()).getResultIntent());

		assertNotNull(((SignatureView) view.findViewById(R.id.sign_signature)).getSignature());
		assertTrue(new File(view.getFilesDir(), shown(view).getId() + "/signature.xml").exists());
	}

	/**
	 * Exports the stored logs as CSV, then checks that the delete-all confirmation keeps the logs
	 * on No and removes them and their folders on Yes.
	 */
	@Test
	public void settingsExportAndDeleteAllLogs() throws Exception {
		LogViewActivity view = openSecondRow();
		String id = shown(view).getId();
		// Saving a signature gives this log its own folder under the files directory, so the last
		// assertion can show that the folder is removed.
		LogManager.getInstance().saveSignature(shown(view), new com.galrelin.common.ui.Signature(), view);
		// Export needs the storage permission; it is granted to the application before the
		// settings screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

		Preference export = screen.findPreference("act_export_csv");
		export.getOnPreferenceClickListener().onPreferenceClick(export);
		// The started activity carries the share intent in EXTRA_INTENT; its EXTRA_STREAM Uri
		// points at the written CSV file.
		Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String csv = new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		// Rows are split on carriage returns; two stored logs give three pieces, because
		// String.split drops trailing empty strings.
		String[] rows = csv.split("\r");
		assertEquals(3, rows.length);
		// A limit of -1 keeps trailing empty fields, so every row must have exactly as many
		// columns as the first.
		for (String row : rows) assertEquals(row, rows[0].split(",", -1).length, row.split(",", -1).length);

		Preference delete = screen.findPreference("act_delete_all");
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		// The negative button dismisses without deleting, so both logs remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, LogManager.getInstance().getAllLogs().length);
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles after confirming, so any deletion work queued on the main looper has run before
		// the logs and the folder are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, LogManager.getInstance().getAllLogs().length);
		assertTrue(!new File(settings.getFilesDir(), id).exists());
	}
}
