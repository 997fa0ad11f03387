/*
 * Routes each platform event to one handler chosen at call time: the registered handler if one is
 * set, else the fallback. The fallback starts as a DefaultHandler that ignores every event.
 */
package com.fenrilin.core;

/**
 * 把平台的事件同步转给当前登记的 DefaultHandler(在调用线程上, onShareStart 里改写的内容随即被平台读取)。
 * 没有登记时转给默认处理者。
 */
public class BShareMessageDispatcher {
	/**
	 * Volatile, so a handler set on one thread is seen by platforms sharing on another. Calling
	 * setHandler(null) switches back to the fallback.
	 */
	private static volatile DefaultHandler handler;
	private static volatile DefaultHandler defaultHandler = new DefaultHandler();

	public static void setHandler(DefaultHandler h) {
		handler = h;
	}

	public static void setDefaultHandler(DefaultHandler h) {
		defaultHandler = h;
	}

	private static DefaultHandler current() {
		// Read once into a local, so a concurrent setHandler(null) cannot change the value between
		// the null check and the return.
		DefaultHandler h = handler;
		return h != null ? h : defaultHandler;
	}

	public static void onShareStart(PlatformType platform, BSShareItem shareItem) {
		current().onShareStart(platform, shareItem);
	}

	public static void onShareComplete(PlatformType platform, ShareResult sr) {
		current().onShareComplete(platform, sr);
	}

	public static void onVerifyError(PlatformType platform) {
		current().onVerifyError(platform);
	}

	public static void onVerifySuccess(PlatformType platform, TokenInfo tokenInfo) {
		current().onVerifySuccess(platform, tokenInfo);
	}
}
