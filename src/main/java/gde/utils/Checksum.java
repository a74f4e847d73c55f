package gde.utils;

/**
 * Checksums over device frames.
 */
public class Checksum {

	/**
	 * CRC-16/CCITT as XMODEM: polynomial 0x1021, start value 0, bits most significant first, no final XOR. The sender stores
	 * it low byte first behind the covered bytes.
	 * @return the CRC over buffer[start] .. buffer[start+length-1]
	 */
	public static short CRC16CCITT(byte[] buffer, int start, int length) {
		int crc = 0;
		for (int i = start; i < start + length; i++) {
			crc ^= (buffer[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}
}
