/*
 * Shared Random source whose getRandomInt redraws until the value is non-zero.
 */
package com.wellalin.lezhi.utils;

import java.util.Random;

/**
 * 随机数工具
 */
public final class RandomUtils {

	private static final Random RANDOM = new Random();

	private RandomUtils() {
	}

	/**
	 * 非0的随机整数（0表示“尚未加载”）
	 */
	public static int getRandomInt() {
		int r;
		do {
			r = RANDOM.nextInt();
		} while (r == 0);
		return r;
	}
}
