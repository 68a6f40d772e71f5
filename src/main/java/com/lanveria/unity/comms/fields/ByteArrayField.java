/*
 * Writes the event id as four big-endian bytes starting at offset count and returns the offset
 * just past them, count + 4.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class ByteArrayField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		byte[] b = IntBytes.toBytes(reportData.getEventId());

		for (int i = 0; i < b.length; i++) {
			data[count] = b[i];
			count++;
		}

		return count;

	}

}
