/*
 * Each call fetches the default shared preferences again and reads or writes a single key. Setters
 * commit synchronously and return whether the write reached storage.
 */
package com.galrelin.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the default shared preferences, the file the preference screens use too.
 */
public class PreferencesBase {

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	public static boolean setString(Context context, String key, String value) {
		// commit blocks the calling thread until the write is done and returns false when it
		// fails.
		return preferences(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public static boolean setBoolean(Context context, String key, boolean value) {
		return preferences(context).edit().putBoolean(key, value).commit();
	}

	public static float getFloat(Context context, String key, float defaultValue) {
		// Reading a key stored under another type, such as an int persisted by SeekBarPreference,
		// throws ClassCastException.
		return preferences(context).getFloat(key, defaultValue);
	}

	public static boolean setFloat(Context context, String key, float value) {
		return preferences(context).edit().putFloat(key, value).commit();
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	public static boolean setInt(Context context, String key, int value) {
		return preferences(context).edit().putInt(key, value).commit();
	}
}
