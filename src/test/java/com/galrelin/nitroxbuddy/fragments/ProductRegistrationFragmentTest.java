/*
 * Walks Settings into the connected analyzer's hub and on to the product registration form, with
 * an AccountServerStub running for each test. open() connects a CooTwo through StandInAnalyzer,
 * then taps the hub entry and the registration entry. It checks that the form is showing, that a
 * LoginActivity launch was requested and that no account is logged in. Each test then compares the
 * form's summaries and enabled states with what the stub server holds.
 */
package com.galrelin.nitroxbuddy.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.communication.cootwo.CooTwoCommunicationManager;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.nitroxbuddy.AccountService;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.stubs.AccountServerStub;
import com.galrelin.stubs.AndroidHost;
import com.galrelin.stubs.StandInAnalyzer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** J39: product registration from the connected analyzer's hub in Settings, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProductRegistrationFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AccountServerStub server = new AccountServerStub();

	@Before
	public void setUp() throws Exception {
		// The server is started before each test so that addRegistration calls made before open()
		// are already present when the form asks for its data.
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		AndroidHost.stop();
	}

	private static PreferenceFragment screen(SettingsActivity settings) {
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Finds the list row whose adapter item is the same Preference object as the key's, then
	 * clicks it. If no row matches, nothing is clicked and no error is raised here.
	 */
	private static void tap(PreferenceFragment screen, String key) {
		// Idles first so the list belongs to the screen now on top, not the one before the last
		// tap.
		AndroidHost.idle();
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, 0);
			}
		}
		AndroidHost.idle();
	}

	private static String summary(PreferenceFragment screen, String key) {
		// String.valueOf turns a null summary into "null", so comparing a field that has not
		// loaded yet fails the assertion instead of throwing.
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	/** Settings → analyzer hub → product registration, with a stand-in CooTwo connected. */
	private PreferenceFragment open() {
		// The services, device install and connect all run before Settings starts, so the hub sees
		// a connected CooTwo.
		AndroidHost.runStartedServices();
		StandInAnalyzer.cooTwo("AA:BB:CC:DD:EE:01").install();
		CooTwoCommunicationManager.getInstance().connect("AA:BB:CC:DD:EE:01");
		AndroidHost.idle();
		SettingsActivity settings = AndroidHost.<SettingsActivity>start(new Intent(app, SettingsActivity.class)).get();
		tap(screen(settings), "act_nb_sensor");
		tap(screen(settings), "act_pref_register");
		PreferenceFragment form = screen(settings);
		assertTrue(form instanceof ProductRegistrationFragment);
		// No account is logged in, so opening the form is expected to request the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertFalse(AccountService.getInstance().isLoggedIn());
		return form;
	}

	private static void assertLocked(PreferenceFragment form) throws InterruptedException {
		// Polls until the store name summary is filled in, so the disabled states are checked
		// after the server's answer has been applied.
		assertTrue(AccountServerStub.idleUntil(() -> form.findPreference("product_reg.store.name").getSummary() != null));
		for (String key : new String[] { "product_reg.purcahse_time", "product_reg.store.name", "product_reg.store.website", "product_reg.owner.email", "product_reg.submit" }) {
			assertFalse(key, form.findPreference(key).isEnabled());
		}
	}

	@Test
	public void storedRegistrationIsShownLocked() throws Exception {
		Map<String, String> stored = new HashMap<String, String>();
		stored.put("purchase_date", "2026-03-01 10:00:00");
		stored.put("store_name", "Reef Divers");
		stored.put("store_city", "Dahab");
		// The registration key is the expected uid without colons, and the serial matches the one
		// the form shows below.
		server.addRegistration("AABBCCFFFEDDEE01", "SNDDEE01", stored);
		PreferenceFragment form = open();

		assertEquals("GalreLin-cootwo", summary(form, "product_reg.product_name"));
		// The uid is the connect address with FF:FE inserted after its third byte.
		assertEquals("AA:BB:CC:FF:FE:DD:EE:01", summary(form, "product_reg.uid"));
		assertEquals("SNDDEE01", summary(form, "product_reg.upc"));
		// The activation time is expected to be today's date in the device's medium date format.
		assertEquals(DateFormat.getMediumDateFormat(app).format(new Date()), summary(form, "product_reg.activation_time"));
		// assertTrue fails if idleUntil never sees the stored store name arrive from the server.
		assertTrue(AccountServerStub.idleUntil(() -> "Reef Divers".equals(summary(form, "product_reg.store.name"))));
		assertEquals("Dahab", summary(form, "product_reg.store.city"));
		assertEquals(app.getString(R.string.pref_register_submit_already), summary(form, "product_reg.submit"));
		assertLocked(form);
	}

	@Test
	public void notLoggedInTheUnregisteredFormStaysLocked() throws Exception {
		PreferenceFragment form = open();
		assertLocked(form);
		// An unregistered form seen while logged out asks for a login in its submit summary,
		// instead of showing the already-registered text.
		assertEquals(app.getString(R.string.pref_register_submit_login), summary(form, "product_reg.submit"));
	}
}
