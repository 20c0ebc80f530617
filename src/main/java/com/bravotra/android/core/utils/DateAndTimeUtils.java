/*
 * Formats the current time or a given epoch-millisecond time as local "yyyy-MM-dd'T'HH:mm:ss"
 * text. It also turns an int-packed IPv4 address into dotted form and gives the default time
 * zone's current UTC offset in hours.
 */
package com.bravotra.android.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateAndTimeUtils {

	public static final int INTERVAL_TIME_SECOND = 1000;
	public static final int INTERVAL_TIME_MINUTE = INTERVAL_TIME_SECOND * 60;

	private static final String timeFormat = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String TIME = "uTm";

	public static String getTimeFormat() {
		// A new formatter is made on each call, so callers on different threads share no formatter
		// state. The default time zone applies.
		SimpleDateFormat s = new SimpleDateFormat(timeFormat);
		return s.format(new Date().getTime());
	}

	public static String getTimeFormat(long time) {
		SimpleDateFormat s = new SimpleDateFormat(timeFormat);
		return s.format(time);
	}

	public static String formatIP(int ipAdress)
	{
		return String.format("%d.%d.%d.%d", (ipAdress & 0xff),
				(ipAdress >> 8 & 0xff), (ipAdress >> 16 & 0xff),
				(ipAdress >> 24 & 0xff));
	}





	public static double getOffset() {
		TimeZone timezone = TimeZone.getDefault();
		// The offset includes daylight saving at this instant. For example, 19800000 ms becomes
		// 330 minutes, which gives 5.5, and -12600000 gives -3.5. Leftover seconds are truncated
		// toward zero.
		int time = timezone.getOffset(System.currentTimeMillis());
		// whole minutes first, then hours as a fraction
		return (time / 1000 / 60) / 60.0D;
	}


}
