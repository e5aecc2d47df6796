package com.galrelin.nitroxbuddy.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrelin.nitroxbuddy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsProbeTest {
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static void startServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("SERVICE " + i.getComponent());
			Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
		}
	}
	static Fragment top(Activity a) { return a.getFragmentManager().findFragmentById(android.R.id.content); }
	static void click(PreferenceFragment f, String key) {
		idle();
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		ListAdapter ad = list.getAdapter();
		Preference p = f.findPreference(key);
		for (int i = 0; i < ad.getCount(); i++) if (ad.getItem(i) == p) { list.performItemClick(null, i, ad.getItemId(i)); idle(); return; }
		fail(key);
	}

	@Test
	public void probe() throws Exception {
		startServices();
		idle();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG " + d + " " + (d != null ? shadowOf(d).getTitle() : ""));
		shadowOf(main).clickMenuItem(R.id.item_settings);
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("NEXT " + next);
		Activity s = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		idle();
		PreferenceFragment root = (PreferenceFragment) top(s);
		Preference sensor = root.findPreference("act_nb_sensor");
		System.out.println("SENSOR " + sensor.getTitle() + " / " + sensor.getSummary() + " / " + sensor.getFragment());
		for (String k : new String[] {"act_gear", "act_measurements", "act_about"}) {
			click((PreferenceFragment) root, k);
			System.out.println(k + " -> " + top(s));
			s.onBackPressed(); idle();
		}
		for (String k : new String[] {"act_support", "act_info", "act_whats_new", "act_promo_code"}) {
			click(root, k);
			System.out.println(k + " -> " + shadowOf(s).getNextStartedActivity() + " dialog " + ShadowAlertDialog.getLatestAlertDialog());
		}
	}
}
