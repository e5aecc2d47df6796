/*
 * Drives log download from the main menu against StandInCooTwo devices whose stored dives lie a
 * chosen number of days back. The tests check which log numbers the all, new and range buttons
 * offer, the progress text and toasts, and how many logs the main list holds afterwards. The two
 * controller fields carry MainActivity and the download screen between helper calls. open tears
 * down any earlier download screen before it starts a new one, and logListCount closes the screen
 * and clears the field, so the next open does not destroy it twice.
 */
package com.galrelin.nitroxbuddy.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.util.Clock;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.CooTwoDownloadActivity;
import com.galrelin.nitroxbuddy.activities.MainActivity;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;
import com.galrelin.stubs.StandInCooTwo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Logs → Download (MainActivity menu → CooTwoDownloadActivity → LogDownloadFragment → CooTwoLogDownloader) on the CooTwo stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogDownloadFragmentTest {
	/**
	 * Saved as the device address in preferences and given to each device when it is built, so the
	 * app connects to that device.
	 */
	private static final String ADDRESS = "AA:BB:CC:DD:EE:11";
	private ActivityController<MainActivity> main;
	private ActivityController<CooTwoDownloadActivity> screen;

	/**
	 * Runs after each test, so connections and activities started through AndroidHost do not carry
	 * into the next test.
	 */
	@After
	public void stopApp() {
		AndroidHost.stop();
	}

	/**
	 * Advances the main looper's clock by whole seconds, running everything due in that time.
	 */
	private static void idle(int seconds) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Today minus days, at hour:minute with seconds and milliseconds zeroed, so two calls with the
	 * same arguments give equal getTime() values, which the date assertions compare.
	 */
	private static Clock daysAgo(int days, int hour, int minute) {
		Clock day = new Clock();
		day.add(Calendar.DAY_OF_MONTH, -days);
		day.set(Calendar.HOUR_OF_DAY, hour);
		day.set(Calendar.MINUTE, minute);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * Installs the device and stores its address and type before MainActivity starts, then allows
	 * one second for startup.
	 */
	private StandInCooTwo start(String type, StandInCooTwo device) {
		device.install();
		AppPreferences.setDeviceAddress(RuntimeEnvironment.getApplication(), ADDRESS);
		AppPreferences.setDeviceType(RuntimeEnvironment.getApplication(), type);
		main = AndroidHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		idle(1);
		return device;
	}

	/** Opens the screen from the menu; when the analyzer is not connected it shows the disconnected screen, whose button reconnects. */
	private Activity open() {
		if (screen != null) {
			screen.pause().stop().destroy();
			main.resume();
		}
		main.pause();
		shadowOf(main.get()).clickMenuItem(R.id.item_download);
		screen = AndroidHost.start(shadowOf(main.get()).getNextStartedActivity());
		idle(1);
		Activity activity = screen.get();
		// The download button exists only on the connected layout; when it is missing, Reconnect
		// is pressed and two seconds are allowed for the connection.
		if (activity.findViewById(R.id.btn_download_all) == null) {
			activity.findViewById(R.id.btn_reconnect).performClick();
			idle(2);
		}
		return activity;
	}

	/**
	 * Collects logNumber from each DiveData row in the order listed.
	 */
	private static List<Integer> offered(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.list_logs);
		List<Integer> numbers = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			numbers.add(((DiveData) list.getItemAtPosition(i)).logNumber);
		}
		return numbers;
	}

	private static void click(Activity activity, int id, int seconds) {
		activity.findViewById(id).performClick();
		idle(seconds);
	}

	/**
	 * Opens the date dialog for the button and sets it from the Clock; Calendar and
	 * DatePickerDialog both count months from 0, so MONTH passes through unchanged.
	 */
	private static void pick(Activity activity, int button, Clock day) {
		activity.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Closes the download screen first, so the main list that resumes reflects the logs just
	 * stored.
	 */
	private int logListCount() {
		screen.pause().stop().destroy();
		screen = null;
		main.resume();
		return ((ListView) main.get().findViewById(android.R.id.list)).getCount();
	}

	/**
	 * Stores dives 1 to 3 at 40, 20 and 10 days back, then covers download all, download new and
	 * two range searches in order, with the log count growing from 2 to 4.
	 */
	@Test
	public void downloadAllNewAndRangeFromTheMenu() {
		StandInCooTwo device = start("GalreLin-GasAnalyzer", StandInAnalyzer.gasAnalyzer(ADDRESS)
				.addStoredDive(daysAgo(40, 10, 0), 20, 5).addStoredDive(daysAgo(20, 10, 0), 20, 5).addStoredDive(daysAgo(10, 10, 0), 20, 5));
		Activity activity = open();
		click(activity, R.id.btn_download_all, 3);
		assertEquals("[1, 2, 3]", offered(activity).toString());
		((ListView) activity.findViewById(R.id.list_logs)).performItemClick(null, 1, 0);
		click(activity, R.id.btn_get, 1);
		assertEquals("Log 3: 2 of 2", ((android.widget.TextView) activity.findViewById(R.id.lbl_progress_total)).getText().toString());
		// leaving the screen and coming back keeps the running download
		screen.pause().resume();
		idle(10);
		assertEquals(activity.getString(R.string.toast_download_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(2, logListCount());
		NitroxBuddyLog[] logs = LogManager.getInstance().getAllLogs();
		assertEquals(daysAgo(40, 10, 0).getTime(), logs[0].getDate().getTime());
		assertEquals(daysAgo(10, 10, 0).getTime(), logs[1].getDate().getTime());
		// five samples, each an O2 and a CO reading
		assertEquals(10, LogManager.getInstance().loadLogAt(activity, 1).getProfile().getSet(0).length);

		// Dive 4 is added five days back; although dive 2 was never stored, only dive 4 is offered
		// as new.
		device.addStoredDive(daysAgo(5, 10, 0), 20, 5);
		activity = open();
		click(activity, R.id.btn_download_new, 3);
		assertEquals("[4]", offered(activity).toString());
		click(activity, R.id.btn_get, 10);
		assertEquals(3, logListCount());

		activity = open();
		// The first click shows the range controls and the second runs the search with the default
		// dates; only dive 2, the one not yet stored, is offered.
		click(activity, R.id.btn_download_range, 1);
		click(activity, R.id.btn_download_range, 3);
		assertEquals("[2]", offered(activity).toString());
		click(activity, R.id.btn_get, 10);
		assertEquals(4, logListCount());

		activity = open();
		click(activity, R.id.btn_download_range, 1);
		// From 30 to 25 days back covers none of the dives at 40, 20, 10 and 5 days, so nothing is
		// offered and the no-new toast shows.
		pick(activity, R.id.btn_date_from, daysAgo(30, 0, 0));
		pick(activity, R.id.btn_date_to, daysAgo(25, 0, 0));
		click(activity, R.id.btn_download_range, 3);
		assertEquals(activity.getString(R.string.toast_download_no_new), ShadowToast.getTextOfLatestToast());
		assertEquals(4, logListCount());
	}

	/** The range keeps whole days, from 00:00 of the first to 23:59 of the last; stored dives are not offered again. */
	@Test
	public void rangeBoundsAndStoredDives() {
		start("GalreLin-cootwo", StandInAnalyzer.cooTwo(ADDRESS).addStoredDive(daysAgo(11, 23, 30), 10, 5).addStoredDive(daysAgo(10, 0, 30), 10, 5)
				.addStoredDive(daysAgo(5, 23, 30), 10, 5).addStoredDive(daysAgo(4, 0, 30), 10, 5));
		for (int pass = 0; pass < 2; pass++) {
			Activity activity = open();
			click(activity, R.id.btn_download_range, 1);
			pick(activity, R.id.btn_date_from, daysAgo(10, 0, 0));
			pick(activity, R.id.btn_date_to, daysAgo(5, 0, 0));
			click(activity, R.id.btn_download_range, 3);
			if (pass == 0) {
				assertEquals("[2, 3]", offered(activity).toString());
				click(activity, R.id.btn_get, 10);
			} else {
				assertEquals(activity.getString(R.string.toast_download_no_new), ShadowToast.getTextOfLatestToast());
			}
		}
		assertEquals(2, logListCount());
	}
}
