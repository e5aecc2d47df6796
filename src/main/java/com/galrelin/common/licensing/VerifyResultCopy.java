/*
 * VerifyResult subtype whose copy constructor takes keyIndex, timestamp and valid from another
 * result.
 */
package com.galrelin.common.licensing;

import com.galrelin.common.security.VerifyResult;

public class VerifyResultCopy extends VerifyResult {
	
	public VerifyResultCopy ()
	{
		super();
	}
	
	public VerifyResultCopy(VerifyResult other)
	{
		keyIndex = other.keyIndex;
		timestamp = other.timestamp;
		valid = other.valid;
	}
	
	public VerifyResultCopy (boolean valid)
	{
		super(valid);
	}
}
