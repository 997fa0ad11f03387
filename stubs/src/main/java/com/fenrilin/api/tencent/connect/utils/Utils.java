// Stand-in for the Tencent Weibo client library: helpers.
package com.fenrilin.api.tencent.connect.utils;

public class Utils {
	/** Dotted form of an IPv4 address held little-endian in an int (as WifiInfo gives it). */
	public static String intToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
