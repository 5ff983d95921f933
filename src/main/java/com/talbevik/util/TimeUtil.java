/*
 * Converts between epoch milliseconds and "yyyy/MM/dd HH:mm:ss" text in the default zone, and
 * formats durations as a clock reading.
 */
package com.talbevik.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    private static final String TAG = "TimeUtil";

	public static String getDateTime(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
        return sdf.format(date);
    }

    public static String getTime(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        // UTC keeps zone offsets out, so a duration formats as-is: 3,725,000 ms gives "01:02:05",
        // and from 24 hours up the reading wraps.
        TimeZone zone = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(zone);
        return sdf.format(date);
    }

    public static long getTime(String dateTime) {
        Date date;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
        long time = 0;
        try {
            date = sdf.parse(dateTime);
            time = date.getTime();
        } catch (ParseException e) {
        	// Text that does not parse yields 0.
        	android.util.Log.e(TAG, e.toString());
        }
        return time;
    }
}
