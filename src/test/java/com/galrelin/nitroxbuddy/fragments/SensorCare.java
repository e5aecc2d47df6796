package com.galrelin.nitroxbuddy.fragments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galrelin.common.ui.preferences.SeekBarPreference;

import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.common.bluebuddy.communication.BaseCommunicationManager;
import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.bluebuddy.communication.nxbuddy.NitroxBuddyCommunicationManager;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;
import com.galrelin.stubs.StandInNitroxBuddy;

import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;


/** Test helper: runs the app from its launcher to the connected-device hub with a stand-in analyzer. */
public final class SensorCare {
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Fragment top(Activity activity) {
		idle();
		return activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The Back key: pops the fragment back stack (Robolectric's onBackPressed would finish the activity). */
	public static void back(Activity activity) {
		activity.getFragmentManager().popBackStackImmediate();
		idle();
	}

	/** Drags a SeekBarPreference of the shown screen to value. */
	public static void slide(PreferenceFragment fragment, String key, int value) {
		idle();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		Preference preference = fragment.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				SeekBar bar = (SeekBar) list.getAdapter().getView(i, null, list).findViewById(R.id.ui_seekbar);
				bar.setProgress(value);
				((SeekBarPreference) preference).onStopTrackingTouch(bar);
				idle();
				return;
			}
		}
		fail("no entry " + key);
	}

	public static void click(PreferenceFragment fragment, String key) {
		idle();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		Preference preference = fragment.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no entry " + key);
	}

	private static final List<ActivityController<? extends Activity>> shown = new ArrayList<ActivityController<? extends Activity>>();

	/** The stand-in connected from the app's start (as a remembered device), then launcher, drawer Settings. */
	public static SettingsActivity hub(StandInAnalyzer device, String address) {
		device.install();
		ActivityController<? extends Activity> launcher = AndroidHost.launch();
		shown.add(launcher);
		BaseCommunicationManager manager = device instanceof StandInNitroxBuddy ? NitroxBuddyCommunicationManager.getInstance() : CooTwoCommunicationManager.getInstance();
		manager.connect(address);
		idle();
		ListView drawer = (ListView) launcher.get().findViewById(R.id.ui_drawer_list);
		drawer.performItemClick(null, 5, 5);
		idle();
		return settings(shadowOf(launcher.get()).getNextStartedActivity());
	}

	public static SettingsActivity settings(Intent intent) {
		ActivityController<SettingsActivity> settings = AndroidHost.start(intent);
		shown.add(settings);
		return settings.get();
	}

	/** Closes the screens, then the app's services (a service gone under a shown screen is no case of the app). */
	public static void stop() {
		for (int i = shown.size() - 1; i >= 0; i--) {
			shown.get(i).pause().stop().destroy();
		}
		shown.clear();
		AndroidHost.stop();
	}

	/** From the settings root to the connected-device hub. */
	public static PreferenceFragment openHub(SettingsActivity settings) {
		click((PreferenceFragment) top(settings), "act_nb_sensor");
		return (PreferenceFragment) top(settings);
	}

	/** Opens an entry of the shown preference screen and returns the screen it opens. */
	public static Fragment open(SettingsActivity settings, String key) {
		click((PreferenceFragment) top(settings), key);
		return top(settings);
	}
}
