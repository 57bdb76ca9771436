/*
 * Encodes a byte array as standard Base64 with = padding and no line breaks; null or empty input
 * gives an empty string.
 */
package com.almero.app.serviceid.util;

public final class Base64Encoder {

	final static String s_base64Chars = 
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"abcdefghijklmnopqrstuvwxyz" +
  		"0123456789+/";

	public static String encode(byte[] data) {
		if (data == null || data.length == 0) {
			return "";
		}

		// Four characters per full 3-byte group plus four for any remainder; for example, 5 bytes
		// give 4 + 4 = 8.
		int size = ((data.length / 3) * 4);
		int mod = (data.length % 3);

		if (mod > 0) {
			size += 4;
		}

		char[] ret = new char[size];

		int[] three = new int[3];
		int dataPos = 0;
		int retPos = 0;

		for (int i = 0; i < data.length; i++) {

			three[dataPos++] = ((int) data[i] & 0x00FF);

			// A group is flushed when full or at the last byte, and dataPos then counts its real
			// bytes, so 1 byte ends in == and 2 bytes in one =. Unused slots are zero from the
			// reset below.
			if (dataPos == 3 || i == (data.length - 1)) {

				ret[retPos++] = s_base64Chars.charAt(three[0] >>> 2);
				ret[retPos++] = s_base64Chars.charAt(((three[0] & 0x0003) << 4) | (three[1] >>> 4));
				ret[retPos++] = ((dataPos > 1) ? s_base64Chars.charAt(((three[1] & 0x000F) << 2) | (three[2] >>> 6)) : '=');
				ret[retPos++] = ((dataPos > 2) ? s_base64Chars.charAt((three[2] & 0x003f)) : '=');

				for (int j = 0; j < three.length; j++) {
					three[j] = 0;
				}

				dataPos = 0;
			}
		}

		return new String(ret);
	}	
}
