package gde.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltetor.hott.viewer.HottDataViewer;

import gde.device.meltetor.HoTTAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ChecksumTest {

	/**
	 * CRC-16/XMODEM check value of "123456789" is 0x31C3; only the given part of the frame counts.
	 */
	@Test
	public void crcCoversOnlyTheGivenPartOfTheFrame() {
		byte[] frame = "\u0000\u0001123456789\u00AA\u00BB".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		assertEquals((short) 0x31C3, Checksum.CRC16CCITT(frame, 2, 9));
	}

	/**
	 * The 9-byte query frame HoTTAdapter builds carries the CRC of its bytes 3..6 that isCheckSumOK checks.
	 */
	@Test
	public void adapterAcceptsItsQueryFrameAndRefusesOneWithAWrongByte() {
		HoTTAdapter adapter = new HoTTAdapter(Robolectric.buildActivity(HottDataViewer.class).get());
		byte[] frame = ReflectionHelpers.callInstanceMethod(adapter, "prepareCmdBytes", ClassParameter.from(byte[].class, new byte[] { 0x04, 0x37 }));
		assertTrue(adapter.isCheckSumOK(3, frame));
		frame[6] = 0x38;
		assertFalse(adapter.isCheckSumOK(3, frame));
	}
}
