/*
 * Shows one stored dive log in two tabs, an info page and a profile page. onCreate loads the log
 * selected by the intent's index extra, and each tab selection builds a new fragment bound to that
 * log. The share submenu lists only the export options whose filter accepts the log. Each chosen
 * action reports back through onMessage or onComplete, and onComplete may save the log again.
 * While resumed, the activity is the application's current activity.
 */
package com.galrelin.nitroxbuddy.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.galrelin.common.divelog.DiveLogRegistry;
import com.galrelin.common.divelog.callbacks.DiveLogCallback;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.ui.activities.TabbedActivity;
import com.galrelin.nitroxbuddy.NitroxBuddyApplication;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.share.ExportOption;
import com.galrelin.nitroxbuddy.share.ShareAction;
import com.galrelin.nitroxbuddy.share.ShareOptions;
import com.galrelin.nitroxbuddy.fragments.LogInfoFragment;
import com.galrelin.nitroxbuddy.fragments.LogProfileFragment;
import com.galrelin.nitroxbuddy.log.LogManager;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

public class LogViewActivity extends TabbedActivity implements
		DiveLogCallback {

	@SuppressWarnings("WeakerAccess")
	protected NitroxBuddyApplication app;

	/**
	 * Stays null when the intent has no index extra, and is passed on as is to fragments, filters
	 * and share actions.
	 */
	private NitroxBuddyLog currentLog;

	/**
	 * Call whenever this activity is no longer active
	 */
	private void clearCurrentActivity() {
		Activity current = app.getCurrentActivity();
		if (current != null && current.equals(this)) {
			app.setCurrentActivity(null);
		}
	}

	@Override
	protected void onTabSelected(int position, FragmentTransaction transaction) {
		switch (position) {
			case 0:
				LogInfoFragment logInfoFrag = new LogInfoFragment();
				logInfoFrag.setLog(currentLog);
				// The info fragment can jump to the profile tab through this runnable.
				logInfoFrag.setRefreshListener(profileTabRunnable);
				transaction.replace(R.id.content, logInfoFrag);
				break;
			case 1:
				LogProfileFragment fragment = new LogProfileFragment();
				fragment.setLog(currentLog);
				transaction.replace(R.id.content, fragment);
				break;
		}
	}

	private Runnable profileTabRunnable = new Runnable() {
		@Override
		public void run() {
			selectTab(1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get information about what to load
		Intent data = getIntent();
		if (data.hasExtra("com.galrelin.nitroxbuddy.activities.LOG_INDEX")) {
			// The default of -1 is used only if the extra is present but not an int.
			int idx = data.getIntExtra("com.galrelin.nitroxbuddy.activities.LOG_INDEX", -1);
			LogManager logMgr = LogManager.getInstance();
			currentLog = logMgr.loadLogAt(this, idx);
		}

		// The order of these calls fixes tab positions 0 and 1 that onTabSelected relies on.
		addTab(R.string.title_log, R.drawable.ic_action_log_light);
		addTab(R.string.title_profile, R.drawable.ic_action_monitor_light);
		app = (NitroxBuddyApplication) getApplicationContext();
		ActivityHelper.configure(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_share_log, menu);

		// Add share destinations into the correct menu item
		MenuItem submenuitem = menu.findItem(R.id.menuitem_share_log);
		SubMenu submenu = submenuitem.getSubMenu();

		// Loop over the willing export options
		for (final ExportOption exportOption : ShareOptions.getInstance().getOptions()) {
			// If the option does not match, skip it
			if (!exportOption.passesFilter(currentLog))
				continue;

			final ShareAction shareAction = exportOption.action;
			// Each shown action gets this activity as its result listener and context before it
			// can run.
			shareAction.setListener(this);
			shareAction.attachContext(this);
			MenuItem item = null;
			// Nonzero titleRes and iconRes are used as title and icon resource ids; otherwise
			// label and icon must both be non-null, or the option adds no item.
			if (exportOption.titleRes != 0 && exportOption.iconRes != 0) {
				// The two nonzero resource ids take precedence over label and icon.
				item = submenu.add(exportOption.titleRes).setIcon(exportOption.iconRes);
			}
			else if (exportOption.label != null && exportOption.icon != null) {
				item = submenu.add(exportOption.label).setIcon(exportOption.icon);
			}

			if (item != null) {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						shareAction.shareLog(currentLog);
						return true;
					}
				});
			}
		}

		// If no export options, hide this top level item
		if (submenu.size() == 0) {
			// Every option filtered out or missing a title or icon leaves the submenu empty, so
			// the share entry is removed.
			menu.removeItem(R.id.menuitem_share_log);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onMessage(String message) {
		// The failure message from the share action is inserted into the failure template.
		Toast.makeText(this, String.format(getString(R.string.toast_share_failed), message), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onComplete() {
		Toast.makeText(this, R.string.toast_share_success, Toast.LENGTH_LONG).show();

		// The updated log is stored only when DiveLogRegistry.tag is set.
		if (DiveLogRegistry.tag != null) {
			// Save this log with new info
			LogManager logMgr = LogManager.getInstance();
			logMgr.updateLog(this, currentLog);
			logMgr.setContext(this);
		}
	}

	@Override
	protected void onDestroy() {
		clearCurrentActivity();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		clearCurrentActivity();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setCurrentActivity(this);
	}
}
