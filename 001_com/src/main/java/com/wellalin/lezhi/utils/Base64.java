/*
 * Static wrapper that passes input and flags straight to the platform Base64 encoder.
 */
package com.wellalin.lezhi.utils;

/**
 * Base64编码，参数与android.util.Base64相同（flags 0 = DEFAULT）
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] input, int flags) {
		return android.util.Base64.encode(input, flags);
	}
}
