/*
 * Drives the login screen under Robolectric as the product registration page in settings opens it,
 * against an AccountServerStub seeded with two accounts before each test. Replies arrive
 * asynchronously, so the helpers type input, press a button and poll with
 * AccountServerStub.idleUntil for the toast or dialog that marks the answer. The first test walks
 * refused logins, password recovery for a known and an unknown address, and the alternate login
 * screen. The second checks that the register and alternate entry points hide when their target
 * screens are unavailable. loginIntent is shared with the registration tests.
 */
package com.galrelin.common.networking.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.common.networking.R;
import com.galrelin.common.security.DeviceSecurity;
import com.galrelin.nitroxbuddy.AccountService;
import com.galrelin.nitroxbuddy.activities.SettingsActivity;
import com.galrelin.nitroxbuddy.fragments.ProductRegistrationFragment;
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

/** J37: the login screens as product registration opens them, against the stand-in that refuses every login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final AccountServerStub server = new AccountServerStub();

	@Before
	public void setUp() throws Exception {
		server.start();
		// Accounts are stored with the MD5 hex of their password, yet the first test still sees
		// both of these correct pairs refused.
		server.addAccount("diver01", "ann@mail.example", DeviceSecurity.md5Hex("secret1"), "Ann", "Lee");
		server.addAccount("diver02", "bob@mail.example", DeviceSecurity.md5Hex("secret2"), "Bob", "Ray");
	}

	@After
	public void tearDown() {
		server.stop();
		AndroidHost.stop();
	}

	/** Product registration, not logged in, opens the login screen. */
	static Intent loginIntent() {
		// Opens settings and the registration fragment, then idles so the fragment's launch of the
		// login screen is recorded; the intent is returned unstarted so each caller hosts its own
		// LoginActivity.
		SettingsActivity settings = AndroidHost.<SettingsActivity>start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
		settings.showFragment(ProductRegistrationFragment.class.getName());
		AndroidHost.idle();
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		return login;
	}

	/**
	 * Fails with the expected text if no matching toast appears, then clears recorded toasts so
	 * two equal refusals in a row each need a toast of their own.
	 */
	private static void assertToast(int message) throws InterruptedException {
		String text = RuntimeEnvironment.getApplication().getString(message);
		assertTrue(text, AccountServerStub.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
		ShadowToast.reset();
	}

	/**
	 * Besides the refusal toast, the shared AccountService must stay logged out and the screen
	 * must stay open.
	 */
	private static void logIn(Activity screen, String user, String password, int refusal) throws InterruptedException {
		((EditText) screen.findViewById(R.id.edit_username)).setText(user);
		((EditText) screen.findViewById(R.id.edit_password)).setText(password);
		screen.findViewById(R.id.button_login).performClick();
		assertToast(refusal);
		assertFalse(AccountService.getInstance().isLoggedIn());
		assertFalse(screen.isFinishing());
	}

	/**
	 * The dialog is returned so the caller can wait until a different dialog has replaced it.
	 */
	private static AlertDialog recover(Activity screen, String email) {
		screen.findViewById(R.id.button_forgot_password).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_email)).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void refusedLoginsRecoveryAndAlternateLogin() throws Exception {
		LoginActivity login = AndroidHost.<LoginActivity>start(loginIntent()).get();
		// With both target screens resolvable, the register button and the alternate login row are
		// visible.
		assertEquals(View.VISIBLE, login.findViewById(R.id.button_register).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_padi).getVisibility());

		logIn(login, "diver01", "secret1", R.string.login_failed_invalid);
		logIn(login, "diver02", "secret2", R.string.login_failed_invalid);
		logIn(login, "", "secret2", R.string.login_failed_missingparam);

		AlertDialog asked = recover(login, "bob@mail.example");
		// Success is a new dialog shown after the progress dialog has gone; comparing against the
		// asking dialog keeps the wait from ending on that one.
		assertTrue(AccountServerStub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != asked && !ProgressDialogHelper.isShowing()));
		assertEquals(login.getString(R.string.recovery_complete_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		recover(login, "nobody@mail.example");
		assertToast(R.string.recovery_failed_email_does_not_exist);

		login.findViewById(R.id.button_padi).performClick();
		// The alternate login is started for a result, so its intent is read from the shadow and
		// hosted separately, where the same pair is still refused.
		Intent padi = shadowOf(login).getNextStartedActivityForResult().intent;
		PadiLoginActivity alternate = AndroidHost.<PadiLoginActivity>start(padi).get();
		logIn(alternate, "diver01", "secret1", R.string.login_failed_invalid);
	}

	@Test
	public void registerAndAlternateButtonsOnlyWhenTheirScreensResolve() {
		Intent login = loginIntent();
		// Both targets are made unavailable before the login screen starts, after which the
		// register button and the alternate row come up GONE.
		LoginActivity.registerActivity = Activity.class;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removeActivity(new ComponentName(RuntimeEnvironment.getApplication(), PadiLoginActivity.class));
		LoginActivity screen = AndroidHost.<LoginActivity>start(login).get();
		assertEquals(View.GONE, screen.findViewById(R.id.button_register).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.layout_padi).getVisibility());
	}
}
