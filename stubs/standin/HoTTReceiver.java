package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the HoTT RC receiver and its telemetry sensors (receiver, vario, GPS, general/GAM) at the far
 * end of the app's serial line, answering what gde.device.meltetor.HoTTAdapter asks over a plain stream pair
 * (a Bluetooth socket's feeder/sink, or the USB line). The protocol follows from what arrives:
 * - 115200: a 9-byte frame 0, cntUp, cntDown, 0, 0, 0x04, id, CRC low, CRC high (frames with a wrong CRC get no
 *   answer). The answer is the block getData(byte[]) reads: header 0, cntUp, cntDown, 0, 0, 4, 1, the fields
 *   convertDataBytes decodes, CRC-16 CCITT over answer bytes 3..n-3, little-endian at the end. Ids: 0x34
 *   receiver, 0x37 vario, 0x38 GPS, 0x35 general, 0x42 control 1 (switch bits), 0x43 control 2 (slot 24),
 *   0x33 RF dBm (slot 26 in the 75 bytes isRxTxSignal averages).
 * - 19200 V4 (single wire): every byte comes back as echo. After 0x80 + sensor byte (0x80 receiver, 0x89 vario,
 *   0x8A GPS, 0x8D general) the answer follows: 0x7C, the fields, 0x7D and a sum byte, 57 bytes with the two
 *   query bytes (17 for the receiver). After 0x7F + (sensor 0x80/0x90/0xA0/0xD0 | button) a text block follows:
 *   0x7B, two bytes, the 8x21 character page, 0x7D and a sum byte (175 with the query bytes).
 * A sensor not enabled answers nothing (nor do electric and speed control), so detection finds only the enabled
 * ones. On 115200 detection also needs non-zero probe fields: receiver slots 0 and 1, vario slot 6 or 3, general
 * slot 9, 16 or 17. fromApp is polled with available(), as pipes report it.
 * API:
 * - HoTTReceiver(InputStream fromApp, OutputStream toApp), start() (daemon thread), stop()
 * - enableSensor(int sensor): RECEIVER 0, VARIO 1, GPS 2, GENERAL 3 (the indexes of HoTTAdapter.isSensorType);
 *   each sensor enables the receiver too
 * - setValue(int slot, double value): slot 0..26 as convertDataBytes fills it, value in the shown unit
 *   (slot value / 1000); slots 22/23 (latitude/longitude) as deg.minmin, 48.0744 meaning 48°07.44', negative
 *   for south/west; slots 14/15 (cell spread mV, cell average V) are sent as two cells; 24 comes with control 2
 * - setSwitch(String name, boolean on): transmitter switch "S1".."S16", "G1".."G8", "L1".."L8" (control 1)
 * - setTextPage(String page): the 168 characters every text answer shows; without it the page names the sensor
 *   and the button that came (NONE, ESC, SET, DEC, INC, INC+DEC)
 * - getLastTextQuery(): the last text query byte (sensor | button), -1 before any
 */
public class HoTTReceiver implements Runnable {
	public static final int	RECEIVER	= 0, VARIO = 1, GPS = 2, GENERAL = 3;

	private final InputStream		fromApp;
	private final OutputStream	toApp;
	private final boolean[]			isSensor			= new boolean[4];
	private final double[]			values				= new double[27];
	// switch bits as control 1 carries them: S1..S16, G1..G8, L1..L8
	private int									switchS, switchG, switchL;
	private String							textPage;
	private volatile int				lastTextQuery	= -1;
	private volatile Thread			thread;

	public HoTTReceiver(InputStream fromApp, OutputStream toApp) {
		this.fromApp = fromApp;
		this.toApp = toApp;
	}

	/** Sensors talk through the receiver, so each brings the receiver along. */
	public synchronized void enableSensor(int sensor) {
		this.isSensor[RECEIVER] = true;
		this.isSensor[sensor] = true;
	}

	public synchronized void setValue(int slot, double value) {
		this.values[slot] = value;
	}

	public synchronized void setSwitch(String name, boolean on) {
		int bit = 1 << (Integer.parseInt(name.substring(1)) - 1);
		switch (name.charAt(0)) {
		case 'S':
			this.switchS = on ? this.switchS | bit : this.switchS & ~bit;
			break;
		case 'G':
			this.switchG = on ? this.switchG | bit : this.switchG & ~bit;
			break;
		case 'L':
			this.switchL = on ? this.switchL | bit : this.switchL & ~bit;
			break;
		default:
			throw new IllegalArgumentException(name);
		}
	}

	public synchronized void setTextPage(String page) {
		this.textPage = page;
	}

	public int getLastTextQuery() {
		return this.lastTextQuery;
	}

	public void start() {
		this.thread = new Thread(this, "HoTTReceiver");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	public void stop() {
		Thread tmpThread = this.thread;
		this.thread = null;
		if (tmpThread != null) tmpThread.interrupt();
	}

	@Override
	public void run() {
		int queryStart = -1;
		while (this.thread == Thread.currentThread()) {
			try {
				int b = readByte();
				if (queryStart < 0 && b == 0) {
					byte[] frame = new byte[9];
					for (int i = 1; i < frame.length; i++)
						frame[i] = (byte) readByte();
					send(answer115200(frame), 1);
				}
				else {
					send(new byte[] { (byte) b }, 0); // single-wire echo
					if (queryStart < 0) {
						if (b == 0x80 || b == 0x7F) queryStart = b;
					}
					else {
						// The sensor's turnaround keeps the echo apart from the answer for a reader that takes whatever
						// has arrived (HoTTAdapter reads the echo on its own, then the answer after a longer wait).
						Thread.sleep(30);
						send(queryStart == 0x80 ? answerBinary19200((byte) b) : answerText19200(b), 2);
						queryStart = -1;
					}
				}
			}
			catch (IOException e) {
				// A pipe fails while the app's thread on its other end is gone; a real line stays silent then.
			}
			catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Polls available() instead of blocking in read(): a pipe's blocked reader only wakes once a second
	 * unless the writer flushes, and the app does not flush.
	 */
	private int readByte() throws IOException, InterruptedException {
		while (this.fromApp.available() == 0)
			Thread.sleep(1);
		return this.fromApp.read();
	}

	/** Writes block from offset; the bytes before it are the ones the app fills in itself. */
	private void send(byte[] block, int offset) throws IOException {
		if (block == null) return;
		this.toApp.write(block, offset, block.length - offset);
		this.toApp.flush();
	}

	/**
	 * Builds the block in the indexes HoTTAdapter reads it with: index 0 is the id getData(byte[]) puts in
	 * front, the answer sent is from index 1 on.
	 */
	private synchronized byte[] answer115200(byte[] frame) {
		if (crc16(frame, 3, 4) != ((frame[7] & 0xFF) | (frame[8] & 0xFF) << 8)) return null;
		byte[] b;
		switch (frame[6]) {
		case 0x34:
			if (!this.isSensor[RECEIVER]) return null;
			b = new byte[21];
			b[10] = (byte) raw(2, 1);
			b[15] = (byte) raw(1, 10);
			b[16] = dbmByte();
			b[17] = (byte) raw(0, 1);
			break;
		case 0x37:
			if (!this.isSensor[VARIO]) return null;
			b = new byte[51];
			put2(b, 10, raw(6, 1));
			put2(b, 16, raw(3, 100));
			put2(b, 18, raw(4, 100));
			put2(b, 20, raw(5, 100));
			break;
		case 0x38:
			if (!this.isSensor[GPS]) return null;
			b = new byte[52];
			put2(b, 10, raw(7, 1));
			put2(b, 12, raw(20, 1));
			put2(b, 14, raw(6, 1));
			putCoordinate(b, 16, 26, this.values[22]);
			putCoordinate(b, 20, 27, this.values[23]);
			put2(b, 24, raw(21, 1));
			put2(b, 28, raw(3, 100));
			b[30] = (byte) raw(4, 1);
			b[31] = 1; // fix, which detection looks for
			break;
		case 0x35:
			if (!this.isSensor[GENERAL]) return null;
			b = new byte[60];
			int[] cells = cells(10);
			put2(b, 10, cells[0]);
			put2(b, 12, cells[1]);
			put2(b, 22, raw(18, 10));
			put2(b, 24, raw(19, 10));
			put2(b, 26, raw(16, 1));
			put2(b, 28, raw(17, 1));
			put2(b, 30, raw(8, 0.1));
			put2(b, 32, raw(6, 1));
			put2(b, 34, raw(10, 10));
			put2(b, 36, raw(9, 10));
			put2(b, 38, raw(11, 0.1));
			put2(b, 40, raw(13, 1));
			put2(b, 42, raw(3, 100));
			b[44] = (byte) raw(4, 1);
			put2(b, 48, raw(7, 1));
			break;
		case 0x42:
			b = new byte[179];
			put2(b, 161, this.switchS);
			b[169] = (byte) this.switchG;
			b[173] = (byte) this.switchL;
			break;
		case 0x43:
			b = new byte[29];
			put2(b, 24, raw(24, 10));
			break;
		case 0x33:
			b = new byte[235];
			for (int i = 158; i < 233; i++)
				b[i] = (byte) -raw(26, 1);
			break;
		default:
			return null;
		}
		b[2] = frame[1];
		b[3] = frame[2];
		b[6] = 4;
		b[7] = 1;
		int crc = crc16(b, 4, b.length - 6);
		b[b.length - 2] = (byte) crc;
		b[b.length - 1] = (byte) (crc >> 8);
		return b;
	}

	/**
	 * Builds the block as getData(boolean) assembles it, the two echoed query bytes at 0 and 1. Receiver values
	 * come with every answer.
	 */
	private synchronized byte[] answerBinary19200(byte sensor) {
		byte[] b = new byte[57];
		switch (sensor) {
		case (byte) 0x80:
			if (!this.isSensor[RECEIVER]) return null;
			b = new byte[17];
			break;
		case (byte) 0x89:
			if (!this.isSensor[VARIO]) return null;
			b[15] = (byte) 0x90;
			put2(b, 16, raw(6, 1) + 500);
			put2(b, 22, raw(3, 100) + 30000);
			put2(b, 24, raw(4, 100) + 30000);
			put2(b, 26, raw(5, 100) + 30000);
			break;
		case (byte) 0x8A:
			if (!this.isSensor[GPS]) return null;
			b[15] = (byte) 0xA0;
			put2(b, 17, raw(7, 1));
			putCoordinate(b, 20, 19, this.values[22]);
			putCoordinate(b, 25, 24, this.values[23]);
			put2(b, 29, raw(20, 1));
			put2(b, 31, raw(6, 1) + 500);
			put2(b, 33, raw(3, 100) + 30000);
			b[35] = (byte) (raw(4, 1) + 120);
			b[38] = (byte) raw(21, 0.5);
			break;
		case (byte) 0x8D:
			if (!this.isSensor[GENERAL]) return null;
			b[15] = (byte) 0xD0;
			int[] cells = cells(20);
			b[16] = (byte) cells[0];
			b[17] = (byte) cells[1];
			put2(b, 22, raw(18, 10));
			put2(b, 24, raw(19, 10));
			b[26] = (byte) (raw(16, 1) + 20);
			b[27] = (byte) (raw(17, 1) + 20);
			put2(b, 29, raw(13, 1));
			put2(b, 31, raw(8, 0.1));
			put2(b, 33, raw(6, 1) + 500);
			put2(b, 35, raw(3, 100) + 30000);
			b[37] = (byte) (raw(4, 1) + 120);
			put2(b, 38, raw(10, 10));
			put2(b, 40, raw(9, 10));
			put2(b, 42, raw(11, 0.1));
			put2(b, 44, raw(7, 1));
			break;
		default:
			return null;
		}
		b[6] = (byte) raw(1, 10);
		b[7] = (byte) (raw(2, 1) + 20);
		b[8] = dbmByte();
		b[9] = (byte) raw(0, 1);
		return frame19200(b, (byte) 0x7C);
	}

	/** Builds the 175-byte text block as getTextData assembles it; the page sits at 5..172. */
	private synchronized byte[] answerText19200(int query) {
		this.lastTextQuery = query;
		int high = query & 0xF0;
		int sensor = high == 0x80 ? RECEIVER : high == 0x90 ? VARIO : high == 0xA0 ? GPS : high == 0xD0 ? GENERAL : -1;
		if (sensor < 0 || !this.isSensor[sensor]) return null;
		String page = this.textPage;
		if (page == null) {
			int button = query & 0x0F;
			String buttonName = button == 0x07 ? "ESC" : button == 0x09 ? "SET" : button == 0x0B ? "DEC" : button == 0x0D ? "INC" : button == 0x0E ? "INC+DEC" : "NONE";
			page = String.format("%-21s%-21s", new String[] { "RECEIVER", "VARIO", "GPS", "GENERAL" }[sensor], "BUTTON " + buttonName);
		}
		page = String.format("%-168.168s", page);
		byte[] b = new byte[175];
		System.arraycopy(page.getBytes(StandardCharsets.ISO_8859_1), 0, b, 5, 168);
		return frame19200(b, (byte) 0x7B);
	}

	private static byte[] frame19200(byte[] b, byte begin) {
		b[2] = begin;
		b[b.length - 2] = 0x7D;
		int sum = 0;
		for (int i = 2; i < b.length - 1; i++)
			sum += b[i];
		b[b.length - 1] = (byte) sum;
		return b;
	}

	/** The slot's shown value times factor as an integer field value (slot = field * 1000 / factor). */
	private int raw(int slot, double factor) {
		return (int) Math.round(this.values[slot] * factor);
	}

	/** Inverse of HoTTAdapter's Calc_RF_DBM for slot 26 (-9..-136 dBm); 0 means no reading, so -72 sends 1. */
	private byte dbmByte() {
		if (this.values[26] == 0) return 0;
		int value = (72 + raw(26, 1)) * 2;
		return (byte) (value == 0 ? 1 : value);
	}

	/** deg.minmin as degrees*100+minutes at index, 1/10000 minutes at index+2, and the sign flag byte. */
	private static void putCoordinate(byte[] b, int index, int signIndex, double value) {
		long tmpValue = Math.round(Math.abs(value) * 1000000);
		put2(b, index, (int) (tmpValue / 10000));
		put2(b, index + 2, (int) (tmpValue % 10000));
		b[signIndex] = (byte) (value < 0 ? 1 : 0);
	}

	/** Two cells in steps of unitMv giving cell average slot 15 (V) and spread slot 14 (mV). */
	private int[] cells(int unitMv) {
		if (this.values[15] <= 0) return new int[2];
		double average = this.values[15] * 1000, spread = this.values[14];
		return new int[] { (int) Math.round((average - spread / 2) / unitMv), (int) Math.round((average + spread / 2) / unitMv) };
	}

	private static void put2(byte[] b, int index, int value) {
		b[index] = (byte) value;
		b[index + 1] = (byte) (value >> 8);
	}

	/** CRC-16 CCITT (polynomial 0x1021, start 0, no final XOR) as HoTTAdapter checks it with gde.utils.Checksum. */
	private static int crc16(byte[] b, int start, int length) {
		int crc = 0;
		for (int i = start; i < start + length; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
