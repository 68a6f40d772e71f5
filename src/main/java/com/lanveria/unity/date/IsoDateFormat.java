package com.lanveria.unity.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IsoDateFormat {
	
	/**
	 * A new formatter is built on every call because SimpleDateFormat is not thread-safe. The
	 * output uses the device time zone with a numeric offset.
	 */
	public static String formatDate(long millis) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		return sdf.format(new Date(millis));
	}
	
	public static Date parseDate(String isoDate) throws ParseException {
		// A literal Z, or an offset with a colon, is turned into the +hhmm form that the Z zone
		// letter parses.
		isoDate = isoDate.replace("Z", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		return sdf.parse(isoDate);
	}

}
