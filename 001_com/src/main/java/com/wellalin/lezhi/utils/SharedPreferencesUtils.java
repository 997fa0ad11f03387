/*
 * Wraps one private preferences file opened in the constructor. Each put writes with commit, so
 * the value is persisted before the call returns.
 */
package com.wellalin.lezhi.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写工具
 */
public class SharedPreferencesUtils {

	private final SharedPreferences sp;

	public SharedPreferencesUtils(Context ctx, String fileName) {
		sp = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		// The boolean result of commit is discarded, so the caller cannot tell whether the write
		// succeeded.
		sp.edit().putInt(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}
}
