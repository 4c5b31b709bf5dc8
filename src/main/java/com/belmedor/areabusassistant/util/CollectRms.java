/*
 * Reads boolean user settings from the app's default shared preferences, giving the caller's
 * default for a key that was never stored.
 */
package com.belmedor.areabusassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 用户设置
 */
public class CollectRms {
	private final SharedPreferences preferences;

	public CollectRms(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean loadConfigData(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}
}
