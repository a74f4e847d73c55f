package gde.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Conversions between bytes, lists and strings.
 */
public class StringHelper {

	/**
	 * @return the little-endian signed 16 bit value at buffer[offset] (low byte), buffer[offset+1] (high byte)
	 */
	public static short parse2Short(byte[] buffer, int offset) {
		return (short) ((buffer[offset] & 0xFF) | (buffer[offset + 1] << 8));
	}

	/**
	 * @param isSpaced true puts a space between the two nibbles
	 * @return the 8 bits of value, most significant first
	 */
	public static String printBinary(byte value, boolean isSpaced) {
		String bits = String.format("%8s", Integer.toBinaryString(value & 0xFF)).replace(' ', '0');
		return isSpaced ? bits.substring(0, 4) + " " + bits.substring(4) : bits;
	}

	public static String byte2Hex2CharString(byte[] bytes) {
		return byte2Hex2CharString(bytes, bytes.length);
	}

	/**
	 * @return the first length bytes as two-digit hex values separated by spaces
	 */
	public static String byte2Hex2CharString(byte[] bytes, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length && i < bytes.length; i++) {
			sb.append(String.format("%02X ", bytes[i]));
		}
		return sb.toString().trim();
	}

	/**
	 * @return the parts of text between separators, empty fields kept; an empty text gives an empty list
	 */
	public static List<String> stringToList(String text, char separator) {
		if (text.length() == 0) return new ArrayList<String>();
		return new ArrayList<String>(Arrays.asList(text.split(Pattern.quote(String.valueOf(separator)), -1)));
	}

	public static String listToString(List<String> list, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) sb.append(separator);
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public static String getFormatedTime(String pattern, long timeStamp) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeStamp));
	}
}
