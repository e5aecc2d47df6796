/*
 * Checks the tutorial reached from the settings screen. The test opens SettingsActivity, takes the
 * intent of its act_tutorial preference and starts HelpActivity with it. It then moves between
 * video steps with the Next and Previous buttons and with the navigate menu's list dialog.
 * assertShows passes once the fragment in R.id.classcontent is of the expected video class and its
 * WebView last loaded the expected page. An account server runs for the length of each test.
 */
package com.galrelin.nitroxbuddy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.galrelin.common.video.fragments.VzaarFragment;
import com.galrelin.common.video.fragments.YoutubeFragment;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.stubs.AccountServerStub;
import com.galrelin.stubs.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J36: Settings → Tutorial; each step shows the video page the stand-in names. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	private final AccountServerStub server = new AccountServerStub();

	@Before
	public void setUp() throws Exception {
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		AndroidHost.stop();
	}

	/**
	 * Pages load through the looper, so the condition is re-checked through idleUntil rather than
	 * tested once. All three parts must hold together, and a failure message names the fragment
	 * class and the page.
	 */
	private static void assertShows(HelpActivity help, Class<? extends Fragment> kind, String page) throws InterruptedException {
		assertTrue(kind.getSimpleName() + " " + page, AccountServerStub.idleUntil(() -> {
			Fragment shown = help.getSupportFragmentManager().findFragmentById(R.id.classcontent);
			return kind.isInstance(shown) && shown.getView() instanceof WebView
					&& page.equals(shadowOf((WebView) shown.getView()).getLastLoadedUrl());
		}));
	}

	@Test
	public void stepsAndOverlayShowEachStepsVideo() throws Exception {
		SettingsActivity settings = AndroidHost.<SettingsActivity>start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
		PreferenceFragment root = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// Taking the preference's own intent checks the link from settings to the tutorial, not
		// just HelpActivity on its own.
		Intent tutorial = root.findPreference("act_tutorial").getIntent();
		HelpActivity help = AndroidHost.<HelpActivity>start(tutorial).get();

		assertShows(help, VzaarFragment.class, "https://view.vzaar.com/1010/player");
		// On the first step there is nothing to go back to, so Previous starts disabled.
		assertFalse(help.findViewById(R.id.button_previous).isEnabled());

		help.findViewById(R.id.button_next).performClick();
		assertShows(help, VzaarFragment.class, "https://view.vzaar.com/1020/player");
		assertTrue(help.findViewById(R.id.button_previous).isEnabled());

		// The navigate overlay lists every step: 2 + 3 + 2 + 2 before chapter 5's only one
		shadowOf(help).clickMenuItem(R.id.menuitem_navigate);
		AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
		// Index 9 is zero-based, so this picks the tenth row: the first step after the nine
		// counted above.
		shadowOf(overlay).clickOnItem(9);
		assertShows(help, YoutubeFragment.class, "https://www.youtube.com/embed/tutorial5-1?autoplay=1");

		// Previous from chapter 5's first step crosses back into the chapter before it.
		help.findViewById(R.id.button_previous).performClick();
		assertShows(help, VzaarFragment.class, "https://view.vzaar.com/4020/player");
	}
}
