/*
 * Packs the location date as day*10000 + month*100 + (year-2000) and writes its low three
 * big-endian bytes; year 2024, zero-based month 2, day 15 gives 150324, written 02 4B 34.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

import java.util.Calendar;

public class DateYymmddField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		Calendar cal = reportData.getLocationTime();
		int ddmmyy = ((cal.get(Calendar.YEAR) - 2000) + (100 * (cal.get(Calendar.MONTH) + 1)) + (10000 * cal.get(Calendar.DATE)));
		byte[] b = IntBytes.toBytes(ddmmyy);

		data[count] = b[1];
		count++;
		data[count] = b[2];
		count++;
		data[count] = b[3];
		count++;

		return count;

	}

}
