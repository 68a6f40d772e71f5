/*
 * Writes the callsign right-aligned in fieldWidth bytes, spaces first; "AB1" gives 19 spaces, then
 * its 3 bytes.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class PaddedStringField extends FieldWriter {

	public static int fieldWidth = 22;

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		byte[] b = reportData.getCallsign().getBytes();

		// A longer callsign gets no padding and runs past fieldWidth.
		int padding_size = fieldWidth - b.length;
		for (int i = 0; i < padding_size; i++) {
			data[count] = 0x20;
			count++;
		}

		for (int i = 0; i < b.length; i++) {
			data[count] = b[i];
			count++;
		}

		return count;

	}

}
