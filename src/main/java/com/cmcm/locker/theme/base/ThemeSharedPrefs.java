/*
 * Reads and writes the theme id string in a private `SharedPreferences` file opened through the
 * application context.
 */
package com.cmcm.locker.theme.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 *  Theme SharedPreferences
 *
 */
public class ThemeSharedPrefs {

	private static String PREF_NAME = "theme-share-preference";
	private static String KEY_THEME_ID = "key_theme_id";
	
	public static String getThemeId(Context context) {
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// An empty string is returned when no id has been stored.
		return pref.getString(KEY_THEME_ID, "");
	}
	
	public static void setThemeId(Context context, String value) {
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// `commit` writes synchronously on the calling thread.
		pref.edit().putString(KEY_THEME_ID, value).commit();
	}
}
