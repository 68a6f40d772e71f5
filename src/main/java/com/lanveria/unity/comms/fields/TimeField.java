/*
 * Packs the location time as hour*10000 + minute*100 + second and writes its low three big-endian
 * bytes; 13:45:30 gives 134530, written 02 0D 82.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

import java.util.Calendar;

public class TimeField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		Calendar cal = reportData.getLocationTime();
		int hhmmss = ((cal.get(Calendar.HOUR_OF_DAY) * 10000) + (cal.get(Calendar.MINUTE) * 100) + (cal.get(Calendar.SECOND)));
		byte[] b = IntBytes.toBytes(hhmmss);

		data[count] = b[1];
		count++;
		data[count] = b[2];
		count++;
		data[count] = b[3];
		count++;

		return count;

	}

}
