package gde.io;

import gde.utils.StringHelper;

/**
 * Reads values out of device data buffers.
 */
public class DataParser {

	/**
	 * @return the little-endian signed 16 bit value at buffer[offset], buffer[offset+1]
	 */
	public static short parse2Short(byte[] buffer, int offset) {
		return StringHelper.parse2Short(buffer, offset);
	}
}
