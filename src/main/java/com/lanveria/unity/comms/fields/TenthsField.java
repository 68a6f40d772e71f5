/*
 * Writes the velocity times ten, truncated to an int, as its low two big-endian bytes, dropping
 * the higher ones; 12.5 gives 125, written 00 7D.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class TenthsField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		int velocityTenths = (int) (reportData.getVelocity() * 10);
		byte[] b = IntBytes.toBytes(velocityTenths);

		data[count] = b[2];
		count++;
		data[count] = b[3];
		count++;

		return count;

	}

}
