/*
 * Declares one callback, onAccount, which is handed a VerifyResult.
 */
package com.galrelin.common.networking.login;

import com.galrelin.common.security.VerifyResult;

public interface AccountListener {
	
	public void onAccount(VerifyResult result);
}
