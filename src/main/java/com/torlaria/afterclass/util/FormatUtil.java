/*
 * Formats millisecond timestamps into several fixed patterns using the default time zone, and maps
 * a yyyy-MM-dd string back to its Chinese weekday name.
 */
package com.torlaria.afterclass.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化（参数为毫秒）
 */
public class FormatUtil {

	private static final String SHORT_PATTERN = "yyyy-MM-dd";
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 through Saturday
	 * 7.
	 */
	private static final String[] WEEKS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	private static String format(String pattern, long time) {
		// A new formatter is made for each call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared between threads; Locale.CHINA fixes the output regardless of the
		// device language.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	// 2016-03-08 14:30
	public static String longToStr(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	// 2016-03-08 14:30:05
	public static String longToStr2(long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	// 2016-03-08，按天分组的键，也是 getWeekStr 的参数
	public static String longToShortStr(long time) {
		return format(SHORT_PATTERN, time);
	}

	// 03-08 14:30
	public static String longToShortStr2(long time) {
		return format("MM-dd HH:mm", time);
	}

	// longToShortStr 格式的日期对应的星期，无法解析时返回空串
	public static String getWeekStr(String date) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new SimpleDateFormat(SHORT_PATTERN, Locale.CHINA).parse(date));
			// For example, "2016-03-08" parses to a Tuesday, DAY_OF_WEEK 3, which gives WEEKS[2].
			// The parser is lenient, so month 13 rolls into the next year instead of failing.
			return WEEKS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
		} catch (ParseException e) {
			return "";
		}
	}
}
