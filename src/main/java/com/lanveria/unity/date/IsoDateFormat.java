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
		// A literal Z is turned into an explicit +00:00 offset before parsing with the Z zone
		// letter.
		isoDate = isoDate.replace("Z", "+00:00");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		return sdf.parse(isoDate);
	}

}
