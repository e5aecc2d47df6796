/*
 * Shows either the log download screen or a not-connected message, depending on whether the CooTwo
 * communication manager is running. While resumed, the activity is the application's current
 * activity and a connection listener, and each switch to Connected or Disconnected rebuilds the
 * screen. A download in progress blocks every rebuild, so the user is never pulled off an active
 * transfer. On pause an idle download fragment is removed, so the next resume starts from a fresh
 * fragment.
 */
package com.galrelin.nitroxbuddy.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.nitroxbuddy.NitroxBuddyApplication;
import com.galrelin.nitroxbuddy.fragments.DisconnectedFragment;
import com.galrelin.nitroxbuddy.fragments.LogDownloadFragment;

public class CooTwoDownloadActivity extends AppCompatActivity implements
		BaseCommunicationManager.ConnectionListener {

	@SuppressWarnings("WeakerAccess")
	protected NitroxBuddyApplication app;

	/**
	 * Assigned only when the manager was running at the last rebuild, and not cleared when the
	 * not-connected fragment replaces it, so it can point at a detached fragment.
	 */
	private LogDownloadFragment downloadFragment;
	private DisconnectedFragment notConnectedFragment;

	/**
	 * Call whenever this activity is no longer active
	 */
	private void clearCurrentActivity() {
		// Clears the slot only if it still holds this instance, so an activity that has already
		// set itself in its own onResume is not wiped.
		Activity current = app.getCurrentActivity();
		if (current != null && current.equals(this)) {
			app.setCurrentActivity(null);
		}
	}

	@Override
	public void onSignalChanged(int rssi) {
		// Ignore
	}

	private void showContentFragment() {

		FragmentManager fmgr = getFragmentManager();
		FragmentTransaction transact = fmgr.beginTransaction();
		// The running state of the manager, not the connection state passed to onStateChanged,
		// decides which fragment is shown.
		if (CooTwoCommunicationManager.isRunning()) {
			// Show Download fragment
			downloadFragment = new LogDownloadFragment();
			transact.replace(android.R.id.content, downloadFragment);
		}
		else {
			// Show message not connected
			notConnectedFragment = new DisconnectedFragment();
			transact.replace(android.R.id.content, notConnectedFragment);
		}

		transact.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (NitroxBuddyApplication) getApplicationContext();
		ActivityHelper.configure(this);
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

		// An idle download fragment is detached here; a running one stays so the transfer
		// continues and onResume keeps it.
		if (downloadFragment != null && !downloadFragment.isDownloading()) {
			FragmentManager fmgr = getFragmentManager();
			FragmentTransaction transact = fmgr.beginTransaction();
			transact.remove(downloadFragment);
			transact.commit();
		}

		// getInstance can return null, so both listener calls are guarded.
		if(CooTwoCommunicationManager.getInstance() != null) {
			CooTwoCommunicationManager.getInstance().unregisterConnectionListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setCurrentActivity(this);
		// A download still running keeps the screen that onPause left attached.
		if (downloadFragment == null || !downloadFragment.isDownloading()) {
			showContentFragment();
		}
		if(CooTwoCommunicationManager.getInstance() != null) {
			CooTwoCommunicationManager.getInstance().registerConnectionListener(this);
		}
	}

	@Override
	public void onStateChanged(BaseCommunicationManager.ConnectionState connectionState) {
		// If no download in progress, redraw
		if ((connectionState == BaseCommunicationManager.ConnectionState.Disconnected ||
				connectionState == BaseCommunicationManager.ConnectionState.Connected) &&
				(downloadFragment == null || !downloadFragment.isDownloading())) {
			showContentFragment();
		}
	}
}
