/*
 * Shows a login screen and reports the outcome to whoever started it through the activity result.
 * The host app sets the static loginHandler, and optionally loginHook and registerActivity, before
 * launching it. A login click hashes the password and passes it to loginHandler, whose answer
 * arrives in loginCallback. A valid answer goes through handleLoginResult, which may wait for
 * loginHook's confirmation, then saves the user, the hash and login type 1 to the default shared
 * preferences and finishes with RESULT_OK. Registration (request 3), the padi login (request 4)
 * and password recovery branch off from the same screen, and subclasses change the behaviour by
 * overriding attemptLogin, handleLoginResult and getLayoutId.
 */
package com.galrelin.common.networking.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.networking.ProgressDialogHelper;
import com.galrelin.common.networking.R;
import com.galrelin.common.networking.ResponseCallback;
import com.galrelin.common.security.DeviceSecurity;
import com.galrelin.common.security.VerifyResult;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StringUtils;

public class LoginActivity extends AppCompatActivity { 	
	/**
	 * These statics are shared by every instance, including PadiLoginActivity, and must be set
	 * before the activity starts; onCreate finishes at once when loginHandler is null.
	 */
	public static LoginHook loginHook = null;	
	public static LoginService loginHandler = null;
	public static Class<? extends Activity> registerActivity = RegisterAccountActivity.class;

	/**
	 * Set whenever the activity has already chosen its own result, including on cancel, so onStop
	 * does not overwrite that result.
	 */
	protected boolean finishedSuccessfully;	
	/**
	 * Keeps the last hash sent, so attemptLogin can tell whether the field already holds a hash.
	 */
	protected String hashedPassword;	
	private EditText usernameField;
	private EditText passwordField;	
	/**
	 * Set only after a valid answer; onStop reports RESULT_OK when it is non-null.
	 */
	private VerifyResult loginResult;	
	private Intent registerIntent;
	private Intent padiIntent;
	private OnClickListener cancelListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finishedSuccessfully = true;
			finish();
		}		
	};
	private OnClickListener registerListener = new OnClickListener() { 
		@Override
		public void onClick(View v) {		
			// The register screen receives the same service through its own static field, assigned
			// just before launch; the matching result arrives under request code 3.
			RegisterAccountActivity.accountService = loginHandler;
			startActivityForResult(registerIntent, 3);		
		}
	};
	private OnClickListener forgotPasswordListener = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);
			View dialogView = inflater.inflate(R.layout.dialog_password_recovery, null);
			AlertDialog.Builder b = new AlertDialog.Builder(LoginActivity.this);
			b.setTitle(R.string.recovery_title);
			b.setView(dialogView);		
			final EditText emailField = (EditText)dialogView.findViewById(R.id.edit_email);
			b.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String email = emailField.getText().toString();
					// Recovery input must be non-empty and contain both '@' and '.' somewhere, so
					// "a@b" is rejected while "a.b@c" passes. Only a passing address shows the
					// progress dialog, which recoveryCallback dismisses.
					if (StringUtils.isEmpty(email)) {
						Toast toast = Toast.makeText(LoginActivity.this, R.string.recovery_failed_no_entry, Toast.LENGTH_LONG);
						toast.show();
					} else if ((email.indexOf('@') < 0) || (email.indexOf('.') < 0)) {
						Toast toast = Toast.makeText(LoginActivity.this, R.string.recovery_failed_invalid_entry, Toast.LENGTH_LONG);
						toast.show();
					} else {
						ProgressDialogHelper.show(LoginActivity.this);
						loginHandler.sendPasswordReset(email, recoveryCallback);
					}				
				}
			});
			b.setNegativeButton(android.R.string.cancel, null);
			b.show();
		}
	};
	private OnClickListener padiListener = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			startActivityForResult(padiIntent, 4);		
		}
	};
	private OnClickListener loginListener = new OnClickListener() { 
		@Override
		public void onClick(View v) {
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			// The progress dialog appears only when attemptLogin returns true; with no
			// loginHandler it returns false and nothing is shown.
			if (attemptLogin(username, password)) {
				ProgressDialogHelper.show(LoginActivity.this);
  		    }			
		}
	};
	protected ResponseCallback<VerifyResult> loginCallback = new ResponseCallback<VerifyResult>() {
		@Override
		public void onSuccess(VerifyResult verifyResult) {
	    	ProgressDialogHelper.dismiss();
			// An answer that arrives but is not valid is reported like an error without a code,
			// which shows the generic failure message.
			if (verifyResult.valid) {
				handleLoginResult(verifyResult);
				loginResult = verifyResult;
		    } else {
		    	onError((String)null);	
		    }		
		}

		@Override
		public void onError(String errorCode) {
			// Maps each server error code to a message. Any code not listed gets the generic
			// message and is logged under the "LoginActivity" tag.
			Toast toast;
		    if (errorCode == null) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_unknown), 
		                               Toast.LENGTH_LONG);		    	
		    } else if (errorCode.equals("incorrect_login") ||
		    		   errorCode.equals("incorrect_padi_login")) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_invalid), 
                                       Toast.LENGTH_LONG);		    		    	
		    } else if (errorCode.equals("missing_parameters")) {
				toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_missingparam), 
                        Toast.LENGTH_LONG);				
		    } else if (errorCode.equals("banned_user")) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_banneduser), 
                        Toast.LENGTH_LONG);				
			} else if (errorCode.equals("banned_ip")) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_bannedip), 
                        Toast.LENGTH_LONG);
			} else if (errorCode.equals("too_many_devices")) {
				toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_devicelimit), 
			            Toast.LENGTH_LONG);				
			} else if (errorCode.equals("padi_user_not_linked_to_divepal_user")) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_padiusernotlinked), 
                        Toast.LENGTH_LONG);				
			} else if (errorCode.equals("user_not_enrolled_in_program")) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_padiusernotenrolled), 
                        Toast.LENGTH_LONG);				
		    } else {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.login_failed_unknown), 
                        Toast.LENGTH_LONG);
		    	Log.w("LoginActivity", "Login failure for unknown reason:");
		    	Log.w("LoginActivity", "    " + errorCode);
		    }
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		    ProgressDialogHelper.dismiss();
		}		
	};
	private ResponseCallback<String> recoveryCallback = new ResponseCallback<String>() {
		@Override
		public void onSuccess(String reply) {
			// The reply text is not used; success always shows the same instructions dialog.
			showRecoveryComplete(reply);
		}

		@Override
		public void onError(String errorCode) {
			Toast toast;
		    if (errorCode == null) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.recovery_failed_unknown), 
		                               Toast.LENGTH_LONG);		    	
		    } else if (errorCode.equals("all_fields_required")) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.recovery_failed_all_field_required), 
                                       Toast.LENGTH_LONG);		    	
		    } else if (errorCode.equals("email_does_not_exist")) {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.recovery_failed_email_does_not_exist), 
	                Toast.LENGTH_LONG);				
		    } else {
		    	toast = Toast.makeText(LoginActivity.this, getString(R.string.recovery_failed_unknown), 
                        Toast.LENGTH_LONG);
		    	Log.w("LoginActivity", "Password recovery failure for unknown reason:");
		    	Log.w("LoginActivity", "    " + errorCode);
		    }
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		    ProgressDialogHelper.dismiss();
		}		
		
	    public void showRecoveryComplete(String reply) {
	    	ProgressDialogHelper.dismiss();	    	
	    	AlertDialog.Builder b = new AlertDialog.Builder(LoginActivity.this);
	    	b.setTitle(R.string.recovery_complete_title);
	    	b.setMessage(R.string.recovery_complete_instructions);
	    	b.setNegativeButton(android.R.string.ok, null);
	    	b.show();
	    }
	};	

	/**
	 * onConfirmed saves the name currently in the username field, the hash and login type 1, then
	 * finishes with RESULT_OK. With a hook installed, the activity stays open until the hook runs
	 * onConfirmed, and confirm's boolean return is ignored.
	 */
	protected void handleLoginResult(VerifyResult verifyResult) {
		Runnable onConfirmed = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putString("user", usernameField.getText().toString());
			    editor.putString("hashed_password", hashedPassword);
			    editor.putInt("login_type", 1);
			    editor.apply();
		
				setResult(RESULT_OK);
				finishedSuccessfully = true;
				finish();			
			}
		};
		if (loginHook != null) {
			loginHook.confirm(this, usernameField.getText().toString(), verifyResult, 1, onConfirmed);
		} else {
			onConfirmed.run();
		}
	}
	
	protected boolean attemptLogin(String username, String password) {
		// Hash only when the entered text is not already the current hash
		if ((hashedPassword == null) || 
			!password.equals(hashedPassword)) {
	        hashedPassword = DeviceSecurity.md5Hex(password);
		}		
     	// Without a service nothing is sent and false is returned. Otherwise the caller treats
     	// login's return value as "request sent".
     	if (loginHandler != null) {     		
     		return loginHandler.login(username, hashedPassword, DeviceSecurity.deviceUuid(getBaseContext()), loginCallback); 		    			
  	    } else {
  	    	return false;
  	    }
	}
	
	protected int getLayoutId() {
		return R.layout.login;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful registration, the username field is refilled from the "user"
		// preference if one is stored there. A successful padi login (request 4) passes RESULT_OK
		// straight through and closes this screen; any other result is ignored.
		if ((requestCode == 3) && (resultCode == RESULT_OK)) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    String username = sharedPreferences.getString("user", null);
		    if (username != null) {
		    	usernameField.setText(username);
		    }		
		} else if ((requestCode == 4) && (resultCode == RESULT_OK)) {
			setResult(resultCode);
			finishedSuccessfully = true;
			finish();								
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutId, so a subclass layout must provide the login and
        // cancel buttons and both text fields. The register, forgot-password and padi buttons are
        // null-checked and may be absent.
        setContentView(getLayoutId());
        Button loginButton = (Button)findViewById(R.id.button_login);
        Button cancelButton = (Button)findViewById(R.id.button_cancel);
        Button registerButton = (Button)findViewById(R.id.button_register);
        Button forgotPasswordButton = (Button)findViewById(R.id.button_forgot_password);
        Button padiButton = (Button)findViewById(R.id.button_padi);        
        View padiLayout = findViewById(R.id.layout_padi);
        usernameField = (EditText)findViewById(R.id.edit_username);
        passwordField = (EditText)findViewById(R.id.edit_password);
        cancelButton.setOnClickListener(cancelListener);
        loginButton.setOnClickListener(loginListener);
        
        registerIntent = new Intent(this, registerActivity);
        padiIntent = new Intent(this, PadiLoginActivity.class);
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String username = sharedPreferences.getString("user", null);      
        // Finishing here sets no result, so onStop reports RESULT_CANCELED because loginResult is
        // still null.
        if (loginHandler == null) {
        	finish();
        	return;
        }
        if (registerButton != null) {
        	registerButton.setOnClickListener(registerListener);
        	// The register button is hidden when ActivityHelper.isIntentAvailable reports that
        	// registerActivity cannot be started.
        	if (!ActivityHelper.isIntentAvailable(this, registerIntent)) {
        		registerButton.setVisibility(View.GONE);
        	}
        }
        if (padiButton != null) {
        	if (ActivityHelper.isIntentAvailable(this, padiIntent)) {
        		padiButton.setOnClickListener(padiListener);        		
        	} else {
         		// This hides the whole layout_padi container, which is expected to exist whenever
         		// button_padi does.
         		padiLayout.setVisibility(View.GONE);        		
        	}        	
        }
        if (forgotPasswordButton != null) {
        	forgotPasswordButton.setOnClickListener(forgotPasswordListener);
        }
        if (username != null) {
        	usernameField.setText(username);
        }
        ActivityHelper.configure(this);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		Window w = getWindow();
		// Applied on every resume, so the keyboard stays closed when the user returns to this
		// screen.
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onStop() {
		// Used only when no explicit result was set: RESULT_OK if a valid answer had been
		// received, otherwise RESULT_CANCELED.
		if (!finishedSuccessfully) {
			if (loginResult == null) {
				setResult(RESULT_CANCELED);	    			
			} else {
				setResult(RESULT_OK);
			}	
		}
		super.onStop();
	}
		
	/**
	 * confirm receives the user name, the answer and the login type (1 here, 2 from
	 * PadiLoginActivity). The login completes only when the implementation runs onConfirmed.
	 */
	public interface LoginHook {
		public boolean confirm(Context context, String user, VerifyResult verifyResult, int loginType, Runnable onConfirmed);		                       
	};
}
