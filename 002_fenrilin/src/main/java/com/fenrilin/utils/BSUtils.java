/*
 * Opens the component's private preference file named "bshare" and resolves resource ids by name
 * in the host app's package. Every other class here relies on these two lookups.
 */
package com.fenrilin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 分享组件的偏好文件, 以及按名称查找应用包里的资源(组件没有自己的 R)。
 */
public class BSUtils {
	private static final String PREFS_NAME = "bshare";

	public static SharedPreferences getSharedPreference(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// 找不到时返回 0
	public static int getResourseIdByName(Context context, String type, String name) {
		// The lookup runs on every call and searches the app's own package, so the resources must
		// be bundled in the app.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
