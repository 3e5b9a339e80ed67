// Part of the stand-in replacement for the MAX! device library, written from its callers.
package de.eq3.max.al.core;

/** Byte helpers for the cube's binary structures (big-endian). */
public class Conversion {

	/** Reads a big-endian unsigned number from the first {@code length} bytes of {@code data}. */
	public static int parseInteger(byte[] data, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | toUnsignedByte(data[i]);
		}
		return value;
	}

	public static int toUnsignedByte(byte b) {
		return b & 0xFF;
	}
}
