package gde.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChecksumTest {

	/**
	 * CRC-16/XMODEM check value of "123456789" is 0x31C3; only the given part of the frame counts.
	 */
	@Test
	public void crcCoversOnlyTheGivenPartOfTheFrame() {
		byte[] frame = "\u0000\u0001123456789\u00AA\u00BB".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		assertEquals((short) 0x31C3, Checksum.CRC16CCITT(frame, 2, 9));
	}
}
