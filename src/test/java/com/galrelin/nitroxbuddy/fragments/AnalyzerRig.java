package com.galrelin.nitroxbuddy.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.MainActivity;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.stubs.AndroidHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the app started from its launcher with a stand-in analyzer it last used, reconnected from the drawer. */
final class AnalyzerRig {
	static final String COOTWO = "GalreLin-cootwo";
	static final String NITROX = "GalreLinNitroxbuddy";

	private AnalyzerRig() {}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs for a number of seconds, one at a time: the looper's clock (stand-in ticks) and the wall
	 * clock, which the app's Clock (a GregorianCalendar) and so the sample tasks' elapsed time read.
	 */
	static void run(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			long end = new java.util.Date().getTime() + 1000;
			while (new java.util.Date().getTime() < end) {
				settle();
			}
		}
	}

	/** Lets the sample loop (a real background thread) take the queued readings, then delivers its posts. */
	static void settle() {
		for (int i = 0; i < 5; i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	static void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) editor.putInt(key, (Integer) value);
		else if (value instanceof Float) editor.putFloat(key, (Float) value);
		else editor.putString(key, String.valueOf(value));
		editor.commit();
	}

	/** Starts the app from its launcher (AndroidHost; stop it with AndroidHost.stop()) and reconnects the remembered analyzer. */
	static MainActivity start(String address, String type) {
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.setDeviceAddress(app, address);
		AppPreferences.setDeviceType(app, type);
		MainActivity main = (MainActivity) AndroidHost.launch().get();
		open(main, R.string.title_monitor);
		main.findViewById(R.id.btn_reconnect).performClick();
		idle();
		return main;
	}

	/** Taps a button of the dialog shown last (e.g. BUTTON_POSITIVE "Continue" of the sensor-date warning). */
	static void tapDialog(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		idle();
	}

	/** Picks an entry of the list dialog shown last. */
	static void pick(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	/** The logs the log list shows, newest first as sorted by default. */
	static List<NitroxBuddyLog> shownLogs(MainActivity main) {
		open(main, R.string.title_log);
		ListAdapter adapter = ((ListFragment) content(main, R.id.content)).getListAdapter();
		List<NitroxBuddyLog> logs = new ArrayList<NitroxBuddyLog>();
		for (int i = 0; i < adapter.getCount(); i++) {
			logs.add((NitroxBuddyLog) adapter.getItem(i));
		}
		return logs;
	}

	/** Taps the drawer entry with this title. */
	static void open(Activity main, int titleRes) {
		ListView drawer = (ListView) main.findViewById(R.id.ui_drawer_list);
		String title = main.getString(titleRes);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			android.view.View row = drawer.getAdapter().getView(i, null, drawer);
			if (row instanceof TextView && title.contentEquals(((TextView) row).getText())) {
				drawer.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		fail("no drawer entry " + title);
	}

	static Fragment content(Activity activity, int id) {
		return activity.getFragmentManager().findFragmentById(id);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
