/*
 * Runs the registration screen. It checks the form fields locally and shows the first failed check
 * as a toast. Once the form is valid, it hashes the password with MD5 to hex, shows the terms
 * dialog, and on acceptance sends the request through the static accountService with
 * registerCallback. On success it saves the username and hash to the default SharedPreferences and
 * finishes, running postRegisterHook first when one is set, with RESULT_OK as the result.
 * Otherwise onStop sets RESULT_CANCELED. Both static fields must be set before the activity
 * starts, because onCreate finishes at once when accountService is null.
 */
package com.galrelin.common.networking.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.common.networking.R;
import com.galrelin.common.networking.ResponseCallback;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RegisterAccountActivity extends AppCompatActivity {

	private EditText usernameField;
	private EditText emailField;
	private EditText passwordField;
	private EditText passwordConfirmField;
	private EditText firstNameField;
	private EditText lastNameField;
	private CheckBox tosCheckBox;
	/**
	 * Captured when the terms are accepted, and read later by the success callback to save the
	 * credentials, since the form may have changed by then.
	 */
	private String userName;
	private String userPasswordHash;
	/**
	 * Stops onStop from replacing RESULT_OK with RESULT_CANCELED once registration has succeeded.
	 */
	private boolean registrationSucceeded;

	/**
	 * The hook gets the finishing Runnable, which saves the credentials and closes the activity,
	 * so neither happens unless the hook runs it. The boolean it returns is not read here.
	 */
	public static interface PostRegisterHook {
		public boolean proceed(Context context, String username,
				Runnable callback);
	}

	public static PostRegisterHook postRegisterHook = null;

	/**
	 * Static, so it is shared by every instance, and it must be set before launch. onCreate
	 * finishes the activity when it is null.
	 */
	public static LoginService accountService = null;

	private OnClickListener tosClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// ACTION_VIEW with a web Uri hands the terms page to whatever app handles that Uri,
			// usually a browser.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.vendor.example/tos"));
			startActivity(i);
		}
	};

	private OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener registerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final String username = usernameField.getText().toString();
			final String password = passwordField.getText().toString();
			final String passwordConfirm = passwordConfirmField.getText()
					.toString();
			final String email = emailField.getText().toString();
			final String firstName = firstNameField.getText().toString();
			final String lastName = lastNameField.getText().toString();
			boolean tosChecked = tosCheckBox.isChecked();

			// The checks run in a fixed order and only the first failure is shown. Missing fields
			// come first, then username length 6 to 20 inclusive, then password length of at least
			// 6, then the confirmation match.
			if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)
					|| StringUtils.isEmpty(passwordConfirm) || StringUtils.isEmpty(email)
					|| StringUtils.isEmpty(firstName) || StringUtils.isEmpty(lastName)) {
				Toast.makeText(RegisterAccountActivity.this,
						R.string.register_failed_incomplete,
						Toast.LENGTH_LONG).show();
			} else if (username.length() < 6) {
				Toast.makeText(RegisterAccountActivity.this,
						R.string.register_failed_nameshort,
						Toast.LENGTH_LONG).show();
			} else if (username.length() > 20) {
				Toast.makeText(RegisterAccountActivity.this,
						R.string.register_failed_namelong,
						Toast.LENGTH_LONG).show();
			} else if (password.length() < 6) {
				Toast.makeText(RegisterAccountActivity.this,
						R.string.register_failed_pwshort,
						Toast.LENGTH_LONG).show();
			} else if (!password.equals(passwordConfirm)) {
				Toast.makeText(RegisterAccountActivity.this,
						R.string.register_failed_pwmatch,
						Toast.LENGTH_LONG).show();
			} else {
				// Validate email address
				int indexAt = email.indexOf('@');
				if (indexAt <= 1) {
					Toast.makeText(RegisterAccountActivity.this,
							R.string.register_failed_emailinvalid,
							Toast.LENGTH_LONG).show();
				} else {
					int indexDot = email.indexOf('.', indexAt + 1);
					if (indexDot <= indexAt + 2
							|| indexDot == email.length() - 2) {
						Toast.makeText(RegisterAccountActivity.this,
								R.string.register_failed_emailinvalid,
								Toast.LENGTH_LONG).show();
					} else {
						if (!tosChecked) {
							Toast.makeText(RegisterAccountActivity.this, R.string.register_tos_not_accepted, Toast.LENGTH_LONG).show();
						} else {
							MessageDigest md;
							String hashedPassword = "";

							try {
								md = MessageDigest.getInstance("MD5");
								byte[] pwBytes = md.digest(password.getBytes("UTF-8"));
								for (int i=0; i<pwBytes.length; i++) {
									// Formatter treats a negative Byte as unsigned, so each byte
									// becomes exactly two hex digits. For example, -1 becomes
									// "ff", giving a 32-character digest.
									hashedPassword += String.format("%02x", pwBytes[i]);
								}
							} catch (NoSuchAlgorithmException e1) {
								e1.printStackTrace();
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}

							// Show confirm TOS window
							AlertDialog.Builder builder;
							builder = new AlertDialog.Builder(
									RegisterAccountActivity.this);

							builder.setTitle(getString(R.string.tos_title));
							// The dialog body is the text of the raw tos resource.
							builder.setMessage(StringUtils.readStream(getResources()
									.openRawResource(R.raw.tos), 256));

							// The anonymous listener can only capture an effectively final local,
							// and hashedPassword is reassigned in the loop.
							final String hashedPasswordCopy = hashedPassword;
							builder.setPositiveButton(R.string.tos_accept,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// The progress dialog stays up until registerCallback
											// dismisses it in onError or onSuccess.
											ProgressDialogHelper.show(RegisterAccountActivity.this);
											userName = username;
											userPasswordHash = hashedPasswordCopy;

											// The request is sent only when a service is set.
											// onCreate already finishes the activity when it is
											// not.
											if (accountService != null) {
												accountService.register(username,
														hashedPasswordCopy, email, firstName,
														lastName, registerCallback);
											}
										}
									});

							// Declining closes the dialog and leaves the form filled in, so the
							// user can press register again.
							builder.setNegativeButton(getString(android.R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											// Do nothing
										}
									});

							// Create the alert dialog
							builder.show();
						}
					}
				}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		final Button registerButton = (Button) findViewById(R.id.button_login);
		final Button cancelButton = (Button) findViewById(R.id.button_cancel);
		final View tosTextView = findViewById(R.id.txt_view_tos);
		usernameField = (EditText) findViewById(R.id.edit_username);
		passwordField = (EditText) findViewById(R.id.edit_password);
		passwordConfirmField = (EditText) findViewById(R.id.edit_password_confirm);
		emailField = (EditText) findViewById(R.id.edit_email);
		firstNameField = (EditText) findViewById(R.id.edit_firstname);
		lastNameField = (EditText) findViewById(R.id.edit_lastname);
		tosCheckBox = (CheckBox) findViewById(R.id.chk_accept_tos);

		cancelButton.setOnClickListener(cancelClickListener);
		registerButton.setOnClickListener(registerClickListener);
		tosTextView.setOnClickListener(tosClickListener);

		// finish() does not return early, so the rest of onCreate still runs before the activity
		// closes.
		if (accountService == null) {
			finish();
		}
		
		registrationSucceeded = false;
		ActivityHelper.configure(this);
	}

	/**
	 * Maps the error codes the service reports to string resources. A null code or any unknown
	 * code shows register_failed_unknown.
	 */
	private ResponseCallback<String> registerCallback = new ResponseCallback<String>() {

		@Override
		public void onError(String szError) {

			Toast toast = null;

			if (szError == null) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_unknown), Toast.LENGTH_LONG);
			} else if (szError.equals("all_fields_required")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_incomplete), Toast.LENGTH_LONG);
			} else if (szError.equals("email_in_use")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_emailtaken), Toast.LENGTH_LONG);
			} else if (szError.equals("username_taken")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_nametaken), Toast.LENGTH_LONG);
			} else if (szError.equals("username_bad_length")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_namelength), Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_unknown), Toast.LENGTH_LONG);
			}

			// Shown at the top centre, above the form and the keyboard.
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
			toast.show();

			ProgressDialogHelper.dismiss();
		}

		@Override
		public void onSuccess(String result) {
			ProgressDialogHelper.dismiss();
			// the end of the register flow
			Runnable callback = new Runnable() {
				public void run() {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("hashed_password", userPasswordHash);
					editor.putString("user", userName);
					// commit() writes synchronously, so the preferences are stored before finish()
					// closes the activity.
					editor.commit();

					finish();
				}
			};

			// The flag is set before the hook runs, so RESULT_OK survives if the activity stops
			// while the hook is showing something else.
			registrationSucceeded = true;
			setResult(RESULT_OK);
			Toast toast = Toast.makeText(RegisterAccountActivity.this, R.string.register_success, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 20);
			toast.show();

			if (postRegisterHook != null) {
				// The username passed here is read from the field again, while the saved
				// preference uses the value captured when the terms were accepted.
				postRegisterHook.proceed(
						RegisterAccountActivity.this,
						usernameField.getText().toString(),
						callback);
			} else {
				callback.run();				
			}
		}
	};

	@Override
	protected void onStop() {
		// Any exit without success, including Cancel, Back or the early finish in onCreate,
		// reports RESULT_CANCELED.
		if (!registrationSucceeded) {
			setResult(RESULT_CANCELED);
		}
		super.onStop();
	}
}
