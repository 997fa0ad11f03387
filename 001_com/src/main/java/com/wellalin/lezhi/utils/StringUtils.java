/*
 * Static string helpers: dates formatted and parsed in two fixed patterns, a relative address
 * resolved against a base URI, and ids joined into a comma list.
 */
package com.wellalin.lezhi.utils;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 字符串工具
 */
public final class StringUtils {

	/**
	 * 与书签服务器交换时间用的格式（pushList.action的lastTime和消息的createdAt）
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** 显示用的时间格式 */
	private static final String DISPLAY_FORMAT = "yyyy-MM-dd HH:mm";

	private StringUtils() {
	}

	/**
	 * 去掉首尾空白，null返回null
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String formatDate(Date date) {
		// A new SimpleDateFormat on every call means no instance of this non-thread-safe class is
		// shared; a null date throws.
		return new SimpleDateFormat(DISPLAY_FORMAT).format(date);
	}

	public static String convertDate2String(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static Date convertString2Date(String s) throws ParseException {
		if (s == null) {
			throw new ParseException("null", 0);
		}
		return new SimpleDateFormat(DATE_FORMAT).parse(s);
	}

	/**
	 * 以base为基准解析相对地址rel，得到绝对地址；解析失败时返回rel
	 */
	public static String getAbsoluteAddress(String base, String rel) {
		try {
			return new URI(base.trim()).resolve(rel.trim()).toString();
		} catch (Exception e) {
			return rel;
		}
	}

	/**
	 * [1,2,3] -> "1,2,3"，用于SQL的IN (...)
	 */
	public static String convertListToStringForDB(List<Long> ids) {
		StringBuilder sb = new StringBuilder();
		if (ids != null) {
			for (Long id : ids) {
				// Commas go only between ids. A null or empty list gives "", and a null element
				// appears as "null".
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(id);
			}
		}
		return sb.toString();
	}
}
