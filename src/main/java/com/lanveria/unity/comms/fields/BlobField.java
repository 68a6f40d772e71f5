/*
 * Writes reportData's quality as four big-endian bytes at offset count and returns count + 4; 258
 * becomes 00 00 01 02.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class BlobField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		byte[] b = IntBytes.toBytes(reportData.getQuality());

		for (int i = 0; i < b.length; i++) {
			data[count] = b[i];
			count++;
		}

		return count;

	}

}
