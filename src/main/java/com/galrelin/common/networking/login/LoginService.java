/*
 * Declares the account requests a client can make: login with a plain or an already hashed
 * password, registration, and a password-reset request by email. Each request reports its outcome
 * through the given ResponseCallback and also returns a boolean.
 */
package com.galrelin.common.networking.login;

import com.galrelin.common.networking.ResponseCallback;
import com.galrelin.common.security.VerifyResult;

public interface LoginService {
	boolean login(final String username, final String password,
			final String sessionKey, ResponseCallback<VerifyResult> callback);
	
	boolean loginHashed(final String username, final String hashedPassword,
			final String sessionKey, ResponseCallback<VerifyResult> callback);

	/**
	 * RegisterAccountActivity calls this with the lowercase MD5 hex digest of the password in the
	 * password argument, not the plain text.
	 */
	boolean register(final String username, final String password,
			final String email, final String firstName, final String lastName,
			ResponseCallback<String> callback);
	
	boolean sendPasswordReset(final String email, ResponseCallback<String> callback);

}
