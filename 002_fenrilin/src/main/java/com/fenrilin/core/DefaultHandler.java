/*
 * Base callbacks for sharing and authorization events, each with an empty body. A subclass
 * overrides only the events it needs, and the dispatcher can always call any of them.
 */
package com.fenrilin.core;

/**
 * 分享事件的回调, 在调用平台的线程上同步执行。默认什么都不做, 使用者覆盖需要的方法。
 */
public class DefaultHandler {
	public void onShareStart(PlatformType platform, BSShareItem shareItem) {
	}

	public void onShareComplete(PlatformType platform, ShareResult sr) {
	}

	public void onVerifyError(PlatformType platform) {
	}

	public void onVerifySuccess(PlatformType platform, TokenInfo tokenInfo) {
	}
}
