/*
 * Formats the current time or a given epoch-millisecond time in fixed patterns, and parses text to
 * a Date, using the default time zone and locale.
 */
package com.talbevik.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MUtil {
	public static String getTimeStamp() {
		// Each call makes a new SimpleDateFormat, because one instance is not safe to share
		// between threads.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static String getStringDate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	public static String getStringTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static String getStringMonth() {
		return new SimpleDateFormat("yyyy-MM").format(new Date());
	}

	// null when the text does not match the pattern
	public static Date strDate2ObjDate(String pattern, String date) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
