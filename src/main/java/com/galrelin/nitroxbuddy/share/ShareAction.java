/*
 * An export target: attach a context, optionally set a listener, then share one log.
 */
package com.galrelin.nitroxbuddy.share;

import android.content.Context;

import com.galrelin.common.divelog.callbacks.DiveLogCallback;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

public interface ShareAction
{
	void attachContext(Context context);
	void setListener(DiveLogCallback listener);
	void shareLog(NitroxBuddyLog log);
}
