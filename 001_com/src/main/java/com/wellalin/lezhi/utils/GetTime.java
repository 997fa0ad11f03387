/*
 * Formats a timestamp in milliseconds as a relative label within the last 24 hours, and otherwise
 * as a date with or without the year.
 */
package com.wellalin.lezhi.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间显示：刚刚 / N分钟前 / N小时前 / 今年内 MM-dd HH:mm / 更早 yyyy-MM-dd HH:mm
 */
public final class GetTime {

	private GetTime() {
	}

	public static String getTime(long millis) {
		long diff = System.currentTimeMillis() - millis;
		// diff >= 0 keeps future timestamps out of the relative labels, so they are shown as
		// dates.
		if (diff >= 0 && diff < 60 * 1000L) {
			return "刚刚";
		}
		// Integer division floors: 59 minutes 59 seconds shows "59分钟前", and 90 minutes falls
		// through to "1小时前".
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			return diff / (60 * 1000L) + "分钟前";
		}
		if (diff >= 0 && diff < 24 * 60 * 60 * 1000L) {
			return diff / (60 * 60 * 1000L) + "小时前";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		String pattern = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
		// A new SimpleDateFormat is created on each call and uses the default time zone and
		// locale.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
