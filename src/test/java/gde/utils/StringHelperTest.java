/*
 * Checks the parsing of little-endian signed shorts and the split and join of a delimited list.
 */
package gde.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void parse2ShortIsLittleEndianAndSigned() {
		// At offset 1 the bytes 0x34 and 0x12, read low byte first, give 0x1234. At offset 3 the
		// bytes 0xFE and 0xFF give 0xFFFE, which is -2 as a signed short.
		byte[] buffer = { 0x00, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF };
		assertEquals(0x1234, StringHelper.parse2Short(buffer, 1));
		assertEquals(-2, StringHelper.parse2Short(buffer, 3));
	}

	@Test
	public void listAndStringRoundTrip() {
		// The empty item between "::" is kept, so the list has 4 items and joins back to the same
		// text. An empty string gives an empty list, not one empty item.
		String text = "00;true;255,0,0:01;false;0,0,255::03";
		assertEquals(text, StringHelper.listToString(StringHelper.stringToList(text, ':'), ':'));
		assertEquals(4, StringHelper.stringToList(text, ':').size());
		assertTrue(StringHelper.stringToList("", ':').isEmpty());
	}
}
