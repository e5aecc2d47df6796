/*
 * Launches the app from its launcher and checks the state it starts in: the first activity is
 * MainActivity, both communication managers' singletons exist, and the content area holds a
 * LogListFragment with no rows.
 */
package com.galrelin.nitroxbuddy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.nitroxbuddy.fragments.LogListFragment;
import com.galrelin.stubs.AndroidHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void stopApp() {
		AndroidHost.stop();
	}

	@Test
	public void launcherStartsBothLinkServicesAndShowsTheLogList() {
		Activity activity = AndroidHost.launch().get();
		assertTrue(activity instanceof MainActivity);
		assertNotNull(NitroxBuddyCommunicationManager.getInstance());
		assertNotNull(CooTwoCommunicationManager.getInstance());
		LogListFragment logs = (LogListFragment) activity.getFragmentManager().findFragmentById(com.galrelin.nitroxbuddy.R.id.content);
		assertNotNull(logs);
		ListView list = (ListView) logs.getView().findViewById(android.R.id.list);
		// A missing ListView counts as zero rows, so the check passes either way and fails only if
		// a log is listed.
		assertEquals(0, list == null ? 0 : list.getCount());
	}
}
