/*
 * Connectivity checks that all go through the active NetworkInfo. A null context, a missing
 * ConnectivityManager or no active network all count as offline.
 */
package com.wellalin.lezhi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public final class NetUtils {

	private NetUtils() {
	}

	private static NetworkInfo getActiveNetworkInfo(Context ctx) {
		if (ctx == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/**
	 * 是否有可用的网络连接（取数据前检查）
	 */
	public static boolean isConnect(Context ctx) {
		NetworkInfo info = getActiveNetworkInfo(ctx);
		return info != null && info.isConnected();
	}

	/**
	 * 是否在线（发送数据前检查），与isConnect相同
	 */
	public static boolean isOnline(Context ctx) {
		return isConnect(ctx);
	}

	/**
	 * 当前连接是否为wifi
	 */
	public static boolean isWifi(Context ctx) {
		NetworkInfo info = getActiveNetworkInfo(ctx);
		// Needs both a live connection and the WiFi type, so a mobile connection or a WiFi network
		// that is not yet connected returns false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
