/*
 * Writes the longitude times 1000, truncated toward zero, as all four big-endian two's-complement
 * bytes; -0.5 gives -500, written FF FF FE 0C.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class ThousandthsField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		int longitudeThousandths = (int) (reportData.getLongitude() * 1000);
		byte[] b = IntBytes.toBytes(longitudeThousandths);

		for (int i = 0; i < b.length; i++) {
			data[count] = b[i];
			count++;
		}

		return count;

	}

}
