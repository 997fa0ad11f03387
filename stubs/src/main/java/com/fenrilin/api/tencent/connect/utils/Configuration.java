// Stand-in for the Tencent Weibo client library: the client IP sent with each post.
package com.fenrilin.api.tencent.connect.utils;

public class Configuration {
	public static String wifiIp;
}
