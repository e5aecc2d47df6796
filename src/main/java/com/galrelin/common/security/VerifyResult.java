/*
 * Outcome of a key check: validity, the matching key index, and a timestamp.
 */
package com.galrelin.common.security;

public class VerifyResult {

	public boolean valid = false;
	public int keyIndex = 0;
	public long timestamp;
	
	public VerifyResult() {
	}
	
	public VerifyResult (boolean valid)
	{
		this.valid = valid;
		this.keyIndex = valid ? 1 : 0;
	}

}
