/*
 * Carries one share's outcome as a success flag and an untyped result, both of which can be
 * changed after construction.
 */
package com.fenrilin.core;

/**
 * 一次分享的结果: 是否成功, 以及平台的应答(String)或错误对象。
 */
public class ShareResult {
	private boolean success;
	private Object result;

	public ShareResult(boolean success, Object result) {
		this.success = success;
		this.result = result;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
