/*
 * Exercises the registration screen reached through the login screen's register button, against an
 * AccountServerStub that starts with no accounts. Each submission fills all six fields and the
 * terms box. Input that fails a local check gets a toast and no dialog, while input that passes
 * raises the terms dialog, and only accepting it sends the request to the server. The first test
 * registers two accounts and checks the saved preferences and the name handed back to the login
 * screen. The second walks each local refusal, then the server's name and address refusals, and a
 * success at the length limits.
 */
package com.galrelin.common.networking.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galrelin.common.networking.R;
import com.galrelin.common.security.DeviceSecurity;
import com.galrelin.stubs.AccountServerStub;
import com.galrelin.stubs.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J38: account registration as the login screen opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAccountActivityTest {

	private final AccountServerStub server = new AccountServerStub();
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		server.start();
		// Each test starts on a fresh login screen opened through the settings flow, because the
		// register button lives there.
		login = AndroidHost.<LoginActivity>start(LoginActivityTest.loginIntent()).get();
	}

	@After
	public void tearDown() {
		server.stop();
		AndroidHost.stop();
	}

	private RegisterAccountActivity open() {
		login.findViewById(R.id.button_register).performClick();
		// The registration screen is started for a result, so its intent is read from the login
		// screen's shadow and hosted separately.
		return AndroidHost.<RegisterAccountActivity>start(shadowOf(login).getNextStartedActivityForResult().intent).get();
	}

	/** Fills the form (password typed twice as given) and presses register. */
	private static void submit(Activity screen, String user, String password, String confirm, String email, boolean tos) {
		// Values pair index by index with the field ids below; first and last name are the same in
		// every submission.
		String[] values = { user, password, confirm, email, "Ann", "Lee" };
		int[] fields = { R.id.edit_username, R.id.edit_password, R.id.edit_password_confirm, R.id.edit_email, R.id.edit_firstname, R.id.edit_lastname };
		for (int i = 0; i < fields.length; i++) {
			((EditText) screen.findViewById(fields[i])).setText(values[i]);
		}
		((CheckBox) screen.findViewById(R.id.chk_accept_tos)).setChecked(tos);
		// Clearing recorded dialogs and toasts first means a null latest dialog afterwards proves
		// no terms dialog came from this press, and the toast waited on is this press's own.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		// On the registration screen the submit button also carries the id button_login.
		screen.findViewById(R.id.button_login).performClick();
	}

	private static void acceptTerms() {
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog is confirmed to be the terms dialog by its title before it is
		// accepted.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tos_title), shadowOf(terms).getTitle());
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void assertToast(int message) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(message);
		// This helper keeps old toasts; submit clears them before every press.
		assertTrue(text, AccountServerStub.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void registersTwoAccountsAndRefusesAShortName() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String[] users = { "diver01", "reef_walker" };
		for (String user : users) {
			RegisterAccountActivity register = open();
			submit(register, user, "secret1", "secret1", user + "@mail.example", true);
			acceptTerms();
			assertToast(R.string.register_success);
			assertTrue(register.isFinishing());
			// A success saves the user name and the MD5 hex of the password in the default
			// preferences.
			assertEquals(user, prefs.getString("user", null));
			assertEquals(DeviceSecurity.md5Hex("secret1"), prefs.getString("hashed_password", null));
			// The result is handed back to the login screen by hand, and its user name field then
			// shows the new name.
			shadowOf(login).receiveResult(register.getIntent(), Activity.RESULT_OK, null);
			assertEquals(user, ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
		}

		RegisterAccountActivity register = open();
		// Five letters is one short of the six that pass, so the name is refused before any terms
		// dialog.
		submit(register, "diver", "secret1", "secret1", "short@mail.example", true);
		assertToast(R.string.register_failed_nameshort);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void localChecksRefuseBadInputAndServerRefusalsShow() throws Exception {
		RegisterAccountActivity register = open();
		// Rows are user, password, confirmation, email, terms ticked, expected toast. The long
		// name has 21 letters, one past the 20 that pass; the short password has 5, one short of
		// 6; the email rows cut the local part, the domain and the top-level domain to one letter
		// each.
		Object[][] cases = {
			{ "", "secret1", "secret1", "ann@mail.example", true, R.string.register_failed_incomplete },
			{ "diver01", "secret1", "", "ann@mail.example", true, R.string.register_failed_incomplete },
			{ "a_name_of_21_letters_", "secret1", "secret1", "ann@mail.example", true, R.string.register_failed_namelong },
			{ "diver01", "short", "short", "ann@mail.example", true, R.string.register_failed_pwshort },
			{ "diver01", "secret1", "secret2", "ann@mail.example", true, R.string.register_failed_pwmatch },
			{ "diver01", "secret1", "secret1", "a@mail.example", true, R.string.register_failed_emailinvalid },
			{ "diver01", "secret1", "secret1", "ann@m.example", true, R.string.register_failed_emailinvalid },
			{ "diver01", "secret1", "secret1", "ann@mail.e", true, R.string.register_failed_emailinvalid },
			{ "diver01", "secret1", "secret1", "ann@mail.example", false, R.string.register_tos_not_accepted },
		};
		for (Object[] c : cases) {
			submit(register, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (Boolean) c[4]);
			assertToast((Integer) c[5]);
			// None of these refusals may reach the terms dialog, so no request is sent.
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		}

		// Boundaries that pass: 6 and 20 letters, a two-letter domain and top-level domain
		server.addAccount("diver01", "ann@mail.example", DeviceSecurity.md5Hex("secret1"), "Ann", "Lee");
		// With diver01 now on the server, the same name passes the local checks but is refused by
		// the server once the terms are accepted.
		submit(register, "diver01", "secret1", "secret1", "bob@mail.example", true);
		acceptTerms();
		assertToast(R.string.register_failed_nametaken);
		// Twenty letters and a six-letter password pass locally; the server then refuses the
		// address that diver01 already holds.
		submit(register, "a_name_of_20_letters", "secret", "secret", "ann@mail.example", true);
		acceptTerms();
		assertToast(R.string.register_failed_emailtaken);
		// Two letters each for the local part, domain and top-level domain pass every check, and
		// the account is created.
		submit(register, "another_diver", "secret1", "secret1", "jo@ab.cd", true);
		acceptTerms();
		assertToast(R.string.register_success);
	}
}
