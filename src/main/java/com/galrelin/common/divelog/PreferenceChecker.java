package com.galrelin.common.divelog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.util.PreferencesBase;

public class PreferenceChecker extends PreferencesBase {
	
	/**
	 * @param context the given context
	 * @param intent an intent supplied to an activity
	 * @param intentKey the key of the extra holding the *name* of the preference to look up
	 * @return false if the named preference is unset or "i", true o/w
	 */
	public static boolean isEnabled (Context context, Intent intent, String intentKey) {
		
		boolean isEnabled = true;
		
		if (intent.hasExtra(intentKey)) {
		
			String prefName = intent.getStringExtra(intentKey);
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);  
			
			String preference = preferences.getString(prefName, "i");
		
			isEnabled = ! preference.equals("i");
		}
		
		return isEnabled;
	}
	
}
