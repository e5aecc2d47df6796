/*
 * A variant of the login screen, started from LoginActivity with request code 4, that uses the
 * padi_login layout. It sends the password exactly as typed through loginHashed, and on a valid
 * answer saves the user, an md5 hash of that password and login type 2. Its RESULT_OK makes the
 * parent login screen finish with RESULT_OK as well.
 */
package com.galrelin.common.networking.login;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.galrelin.common.networking.R;
import com.galrelin.common.security.DeviceSecurity;
import com.galrelin.common.security.VerifyResult;

public class PadiLoginActivity extends LoginActivity {
	/**
	 * Captured when the login is attempted, so the saved values match what was sent even if the
	 * fields change before confirmation.
	 */
	private String padiUser;
	private String padiPassword;
	private OnClickListener disclaimerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder b = new AlertDialog.Builder(PadiLoginActivity.this);
			b.setMessage(R.string.padi_disclaimer);
			b.setPositiveButton(android.R.string.ok, null);
			b.show();
		}		
	};

	@Override
	protected void handleLoginResult(VerifyResult verifyResult) {
		Runnable onConfirmed = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putString("user", padiUser);
			    editor.putString("hashed_password", DeviceSecurity.md5Hex(padiPassword));
			    editor.putInt("login_type", 2);
			    editor.apply();
		
				setResult(RESULT_OK);
				finishedSuccessfully = true;
				finish();			
			}
		};
		if (loginHook != null) {
			loginHook.confirm(this, padiUser, verifyResult, 2, onConfirmed);
		} else {
			onConfirmed.run();
		}
	}

	@Override
	protected boolean attemptLogin(String username, String password) {
		padiUser = username;
		padiPassword = password;
		if (loginHandler != null) {     		
     		return loginHandler.loginHashed(username, password, DeviceSecurity.deviceUuid(getBaseContext()), loginCallback);
  	    } else {
  	    	return false;    			
  	    }
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.padi_login;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the parent's onCreate has already called finish because loginHandler is null, these
        // lines still run against the inflated padi_login layout, so txt_pitch and button_about
        // must exist in it.
        super.onCreate(savedInstanceState);
        findViewById(R.id.txt_pitch).setVisibility(View.GONE);
        findViewById(R.id.button_about).setOnClickListener(disclaimerListener);
    }
}
