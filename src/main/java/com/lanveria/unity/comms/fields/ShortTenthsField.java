/*
 * Writes the heading times ten, truncated to an int, as its low two big-endian bytes; 123.45 gives
 * 1234, written 04 D2.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class ShortTenthsField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		int headingTenths = (int) (reportData.getHeading() * 10);
		byte[] b = IntBytes.toBytes(headingTenths);

		data[count] = b[2];
		count++;
		data[count] = b[3];
		count++;

		return count;

	}

}
