/*
 * Drives the share submenu of LogViewActivity for a stored analysis. It registers a mail activity
 * that accepts ACTION_SEND of image/png, marks external storage mounted and stores two logs;
 * MainActivity then opens the log, and its options menu is built into a PopupMenu's menu. The
 * first CSV export only asks for WRITE_EXTERNAL_STORAGE and shares nothing. Once granted, it
 * starts a chooser around a send intent whose file holds a header and one row. The mail item then
 * sends a non-empty PNG straight to that activity.
 */
package com.galrelin.nitroxbuddy.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.LogViewActivity;
import com.galrelin.nitroxbuddy.activities.MainActivity;
import com.galrelin.nitroxbuddy.log.StoredLogs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareLogTest {
	/**
	 * Finds the share item whose title contains the text, searching from the last item so the last
	 * match wins, and runs it through the item's own invoke method by reflection; with no match it
	 * fails, listing all titles separated by '|'.
	 */
	private static void click(Menu menu, String title) throws Exception {
		Menu share = menu.findItem(R.id.menuitem_share_log).getSubMenu();
		for (int i = share.size() - 1; i >= 0; i--) {
			MenuItem item = share.getItem(i);
			if (item.getTitle().toString().contains(title)) {
				item.getClass().getMethod("invoke").invoke(item);
				return;
			}
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < share.size(); i++) all.append(share.getItem(i).getTitle()).append('|');
		throw new AssertionError("no share item " + title + " in " + all);
	}

	@Test
	public void sharesCsvAndChart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
		// Registers the activity with an ACTION_SEND filter for image/png; the click on "Compose"
		// below is expected to reach it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/png");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailer, filter);
		ShareOptions.getInstance().loadOptions(app);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		StoredLogs.storeTwo(app);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		LogViewActivity view = Robolectric.buildActivity(LogViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Menu menu = new PopupMenu(view, view.getWindow().getDecorView()).getMenu();
		view.onCreateOptionsMenu(menu);

		// no storage permission yet: it is asked, nothing is shared
		click(menu, app.getString(R.string.action_export_csv));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(view).getLastRequestedPermission().requestedPermissions[0]);
		assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(view).getNextStartedActivity().getAction());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		click(menu, app.getString(R.string.action_export_csv));
		Intent chooser = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Rows are split on a carriage return; the expected two are the header and the Alpha row.
		String[] rows = new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath())).split("\r");
		assertEquals(2, rows.length);
		// Expected order: title, date as yyyy-MM-dd HH:mm:ss, type, then the fraction 0.32 shown
		// as 32.0.
		assertTrue(rows[1], rows[1].startsWith("Alpha,2023-01-10 09:30:00,Analysis,32.0,"));
		// Limit -1 keeps trailing empty fields, so header and row must have the same number of
		// columns.
		assertEquals(rows[0].split(",", -1).length, rows[1].split(",", -1).length);

		click(menu, "Compose");
		Intent png = shadowOf(view).getNextStartedActivity();
		assertEquals(mailer, png.getComponent());
		assertTrue(png.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Alpha"));
		assertTrue(new File(((Uri) png.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}
}
