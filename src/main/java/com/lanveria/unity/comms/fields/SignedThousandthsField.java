/*
 * Writes the latitude in thousandths as a 24-bit sign-and-magnitude value: the low three bytes of
 * the absolute value, with the top bit set when negative; -33.8688 gives 33868, written 80 84 4C.
 */
package com.lanveria.unity.comms.fields;

import com.lanveria.unity.comms.channels.mobi.ReportData;

public class SignedThousandthsField extends FieldWriter {

	@Override
	public int write(int count, byte[] data, ReportData reportData) {

		int latitudeThousandths = (int) (reportData.getLatitude() * 1000);
		byte[] b;

		boolean neg = false;

		if (latitudeThousandths < 0) {
			latitudeThousandths *= -1;
			neg = true;
		}

		b = IntBytes.toBytes(latitudeThousandths);

		if (neg) {
			data[count] = (byte) (b[1] | 0x80);
			count++;
		} else {
			data[count] = b[1];
			count++;
		}

		data[count] = b[2];
		count++;
		data[count] = b[3];
		count++;

		return count;

	}

}
