/*
 * Holds shared app constants; the private constructor prevents instances.
 */
package com.wellalin.lezhi.constant;

/**
 * 常量
 */
public final class Constants {

	/** 正文默认字号 */
	public static final int DEFAULT_FONT_SIZE = 16;

	private Constants() {
	}
}
