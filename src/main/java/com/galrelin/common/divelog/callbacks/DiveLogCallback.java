/*
 * Listener contract: text messages plus a completion notice.
 */
package com.galrelin.common.divelog.callbacks;

public interface DiveLogCallback {
	
	public void onMessage(String msg);
	
	public void onComplete();

}
