/*
 * Splits an int into four bytes; toBytes(-2) gives FF FF FF FE, the two's-complement bytes that
 * the field writers slice.
 */
package com.lanveria.unity.comms.fields;

public class IntBytes {

	public static byte[] toBytes(int intValue) {

		byte[] result = new byte[4];

		// Big-endian: most significant byte first
		for (int i = 0, j = 3; i < 4; i++, j--) {
			result[j] = (byte) ((intValue >> (8 * i)) & 0xff);
		}

		return result;
	}

}
