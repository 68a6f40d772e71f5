/*
 * Writes only the lowest byte of the satellite count and returns count + 1; 257 writes 01.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class CounterByteField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		byte[] b = IntBytes.toBytes(reportData.getSatellites());

		data[count] = b[3];
		count++;

		return count;

	}

}
