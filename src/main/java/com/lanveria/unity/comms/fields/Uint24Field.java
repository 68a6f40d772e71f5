/*
 * Writes the altitude's low three big-endian bytes, skipping the top one, and returns count + 3;
 * 70000 is written 01 11 70.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class Uint24Field extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		byte[] b = IntBytes.toBytes(reportData.getAltitude());

		for (int i = 1; i < b.length; i++) {
			data[count] = b[i];
			count++;
		}

		return count;

	}

}
