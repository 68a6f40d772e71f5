/*
 * Writes only the lowest byte of the battery value and returns count + 1; a value of 300 writes
 * 0x2C (44).
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class LowestByteField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		byte[] b = IntBytes.toBytes(reportData.getBattery());

		data[count] = b[3];
		count++;

		return count;

	}

}
