/*
 * Drawer-based main screen with pages for the log list, the live monitor, calibration and
 * analysis, plus an entry that opens settings. For each selection the communication manager is
 * chosen from the stored device type, and the device pages appear only while that manager is
 * connected; otherwise a not-connected fragment stands in. The download menu item is visible only
 * on the log list. The selected page is rebuilt on each resume and on each switch to Connected or
 * Disconnected reported to onStateChanged.
 */
package com.galrelin.nitroxbuddy.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.ui.activities.NavigationDrawerActivity;
import com.galrelin.common.ui.dialogs.FirstRunDialog;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.NitroxBuddyApplication;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.fragments.AnalyzeFragment;
import com.galrelin.nitroxbuddy.fragments.CalibrationFragment;
import com.galrelin.nitroxbuddy.fragments.DisconnectedFragment;
import com.galrelin.nitroxbuddy.fragments.LogListFragment;
import com.galrelin.nitroxbuddy.fragments.MonitorFragment;

public class MainActivity extends NavigationDrawerActivity implements
		BaseCommunicationManager.ConnectionListener {

	@SuppressWarnings("WeakerAccess")
	protected NitroxBuddyApplication app;

	/**
	 * Null until onCreateOptionsMenu runs, which is why every use below is guarded.
	 */
	private MenuItem downloadMenuItem;

	/**
	 * Call whenever this activity is no longer active
	 */
	private void clearCurrentActivity() {
		Activity current = app.getCurrentActivity();
		if (current != null && current.equals(this)) {
			app.setCurrentActivity(null);
		}
	}

	/**
	 * Show the fragment for the currently selected item
	 */
	private void showSelectedFragment() {
		FragmentManager fmgr = getFragmentManager();
		FragmentTransaction transaction = fmgr.beginTransaction();

		int selectedAction = getSelectedPosition();
		if (selectedAction == 4) {
			// Position 4 opens settings, so a redraw maps it to the log list instead of reopening
			// SettingsActivity on every resume.
			selectedAction = 0;
		}

		onNavigationItemSelected(selectedAction, transaction);
		transaction.commit();
	}

	@SuppressWarnings("WeakerAccess")
	@Override
	protected void onNavigationItemSelected(int position, FragmentTransaction transaction) {
		BaseCommunicationManager communicationManager;

		// Determine current connection state
		if (AppPreferences.getDeviceType(this).equals("GalreLinNitroxbuddy")) {
			communicationManager = NitroxBuddyCommunicationManager.getInstance();
		} else if (AppPreferences.getDeviceType(this).equals("GalreLin-cootwo") ||
				AppPreferences.getDeviceType(this).equals("GalreLin-GasAnalyzer")){
			communicationManager = CooTwoCommunicationManager.getInstance();
		}
		else {
			communicationManager = null;
		}

		// Hide the keyboard if shown
		hideKeyboard();

		// Select the one to use
		switch (position) {
			case 0:
				// View for log list
				LogListFragment logList = new LogListFragment();
				transaction.replace(R.id.content, logList);
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(true);
				}
				break;
			case 1:
				// Example: a device type using the CooTwo manager while it is disconnected shows
				// DisconnectedFragment here instead of the monitor.
				if (communicationManager != null && communicationManager.isConnected()) {
					MonitorFragment fragment = new MonitorFragment();
					transaction.replace(R.id.content, fragment);
				}
				else {
					DisconnectedFragment notConnected = new DisconnectedFragment();
					transaction.replace(R.id.content, notConnected);
				}
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(false);
				}
				break;
			case 2:
				if (communicationManager != null && communicationManager.isConnected()) {
					CalibrationFragment calibrate = new CalibrationFragment();
					transaction.replace(R.id.content, calibrate);
				}
				else {
					DisconnectedFragment notConnected = new DisconnectedFragment();
					transaction.replace(R.id.content, notConnected);
				}
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(false);
				}
				break;
			case 3:
				if (communicationManager != null && communicationManager.isConnected()) {
					AnalyzeFragment analyzeFragment = new AnalyzeFragment();
					transaction.replace(R.id.content, analyzeFragment);
				}
				else {
					DisconnectedFragment notConnected = new DisconnectedFragment();
					transaction.replace(R.id.content, notConnected);
				}
				if (downloadMenuItem != null) {
					downloadMenuItem.setVisible(false);
				}
				break;
			case 4:
				// This case adds nothing to the transaction, so the current page stays under the
				// settings screen.
				startActivity(new Intent(getBaseContext(), SettingsActivity.class));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add navigation items
		addNavigationItem(R.string.title_log, R.drawable.ic_action_log_light);
		addNavigationItem(R.string.title_monitor, R.drawable.ic_action_monitor_light);
		addNavigationItem(R.string.title_calibrate_o2, R.drawable.ic_action_calibrate_light);
		addNavigationItem(R.string.title_analyze, R.drawable.ic_action_analyze_light);
		addNavigationSeparator();
		addNavigationItem(R.string.action_settings, android.R.drawable.ic_menu_preferences);
		app = (NitroxBuddyApplication) getApplicationContext();
		ActivityHelper.configure(this);

		if (!FirstRunDialog.hasBeenShown(this)) {
			FirstRunDialog.show(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// Get the download item
		downloadMenuItem = menu.findItem(R.id.item_download);
		// The item is shown only when the log list is the selected page.
		downloadMenuItem.setVisible(getSelectedPosition() == 0);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		clearCurrentActivity();
		// Unregisters from both managers, whichever device type was in use.
		CooTwoCommunicationManager.getInstance().unregisterConnectionListener(this);
		NitroxBuddyCommunicationManager.getInstance().unregisterConnectionListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.item_settings:
				startActivity(new Intent(getBaseContext(), SettingsActivity.class));
				break;
			case R.id.item_search:
				startActivity(new Intent(this, LogSearchActivity.class));
				break;
			case R.id.item_download:
				startActivity(new Intent(this, CooTwoDownloadActivity.class));
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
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

		// Rebuilding on resume picks up any connection change that happened while paused.
		showSelectedFragment();
	}

	@Override
	public void onSignalChanged(int rssi) {
	}

	@Override
	public void onStateChanged(BaseCommunicationManager.ConnectionState connectionState) {
		// If connected or disconnected, redraw
		if (connectionState == BaseCommunicationManager.ConnectionState.Connected ||
				connectionState == BaseCommunicationManager.ConnectionState.Disconnected) {
			showSelectedFragment();
		}
	}
}
