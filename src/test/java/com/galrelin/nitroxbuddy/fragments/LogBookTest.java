package com.galrelin.nitroxbuddy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.LogViewActivity;
import com.galrelin.nitroxbuddy.activities.MainActivity;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.nitroxbuddy.log.StoredLogs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogBookTest {
	private Context ctx;

	@Before
	public void storeLogs() {
		ctx = RuntimeEnvironment.getApplication();
		StoredLogs.storeTwo(ctx);
	}

	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ListView list(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private static void prefs(Context ctx, String... pairs) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		for (int i = 0; i < pairs.length; i += 2) e.putString(pairs[i], pairs[i + 1]);
		e.commit();
	}

	@Test
	public void logListSortsAndFilters() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = list(main.get());
		assertEquals(2, list.getAdapter().getCount());
		// default: newest first
		assertEquals("Bravo", rowText(list, 0, R.id.lbl_name));
		assertEquals("Analysis: 32.0%", rowText(list, 1, R.id.lbl_reading));
		assertTrue(rowText(list, 1, R.id.lbl_log_extra), rowText(list, 1, R.id.lbl_log_extra).matches(".*: 3\\d m"));

		prefs(ctx, "pref_log_sort_orderby_diver", "name", "pref_log_sort_direction", "desc", "pref_log_filter_type", "analysis");
		main.pause().resume();
		list = list(main.get());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Alpha", rowText(list, 0, R.id.lbl_name));

		prefs(ctx, "pref_log_filter_type", "all", "pref_log_filter_date_after", "2023-01-10", "pref_log_filter_date_before", "2023-01-10");
		main.pause().resume();
		assertEquals("Alpha", rowText(list(main.get()), 0, R.id.lbl_name));

		prefs(ctx, "pref_log_filter_date_after", "", "pref_log_filter_date_before", "", "pref_log_filter_operator_name", "nobody");
		main.pause().resume();
		assertEquals(0, list(main.get()).getAdapter().getCount());
	}

	private static void edit(View section, int rowId, String text) {
		ViewGroup row = (ViewGroup) section.findViewById(rowId);
		((EditText) row.getChildAt(2)).setText(text);
	}

	@Test
	public void logViewEditsAreStored() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = list(main.get());
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		LogViewActivity view = Robolectric.buildActivity(LogViewActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		TextView title = (TextView) ((ViewGroup) view.findViewById(R.id.row_gen_title)).getChildAt(1);
		assertEquals("Alpha", title.getText().toString());

		View general = view.findViewById(R.id.section_general);
		general.performClick();
		edit(general, R.id.row_gen_title, "");
		general.findViewById(R.id.btn_ok).performClick();

		View summary = view.findViewById(R.id.section_summary);
		summary.performClick();
		edit(summary, R.id.row_sum_notes, "Fill for Sunday");
		edit(summary, R.id.row_sum_pressure, "180");
		edit(summary, R.id.row_sum_cost, "7.5");
		summary.findViewById(R.id.btn_ok).performClick();

		View limits = view.findViewById(R.id.section_limits);
		TextView mod = (TextView) ((ViewGroup) view.findViewById(R.id.row_limits_mod)).getChildAt(1);
		String modBefore = mod.getText().toString();
		limits.performClick();
		edit(limits, R.id.row_limits_po2, "1.6");
		limits.findViewById(R.id.btn_ok).performClick();
		assertTrue(modBefore + " -> " + mod.getText(), !modBefore.equals(mod.getText().toString()));

		View operator = view.findViewById(R.id.section_operator);
		operator.performClick();
		edit(operator, R.id.row_operator, "Kim");
		operator.findViewById(R.id.btn_ok).performClick();

		NitroxBuddyLog stored = LogManager.getInstance().loadLogAt(view, open.getIntExtra("com.galrelin.nitroxbuddy.activities.LOG_INDEX", -1));
		assertEquals("", stored.getTitle());
		assertEquals("Fill for Sunday", stored.getNote());
		assertEquals(180f, stored.getTankPressure(), 0.01f);
		assertEquals(7.5f, stored.getCost(), 0.01f);
		assertEquals(1.6f, stored.getCalcPo2(), 0.001f);
		assertEquals("Kim", stored.getOperator());
		assertEquals(5, stored.getProfile().getSet(0).length);
	}
}
