/*
 * Writes only the lowest byte of the signal strength and returns count + 1, so values outside 0 to
 * 255 wrap.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class StatusByteField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		byte[] b = IntBytes.toBytes(reportData.getSignalStrength());

		data[count] = b[3];
		count++;

		return count;

	}

}
