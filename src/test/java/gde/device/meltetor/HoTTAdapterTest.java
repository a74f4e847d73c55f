package gde.device.meltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.meltetor.hott.viewer.HottDataViewer;

import gde.device.meltetor.HoTTAdapter.Protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HoTTReceiver;

/**
 * HoTTAdapter over the streams of the HoTT receiver stand-in, used as SerialDataGatherer uses it: sensor detection, then
 * one round of the query ring.
 */
@RunWith(RobolectricTestRunner.class)
public class HoTTAdapterTest {
	private HoTTReceiver	receiver;

	@After
	public void tearDown() {
		HoTTAdapter.isDataGatheringActive = false;
		if (this.receiver != null) this.receiver.stop();
	}

	@Test
	public void protocol115200DetectsTheGivenSensorsAndGathersTheirValues() throws Exception {
		detectAndGather(Protocol.TYPE_115200);
	}

	@Test
	public void protocol19200V4DetectsTheGivenSensorsAndGathersTheirValues() throws Exception {
		detectAndGather(Protocol.TYPE_19200_V4);
	}

	/** J30: electric air module on 115200, RPM field 1234 (x10 1/min) taken for the RPM values */
	@Test
	public void electricSensorRpmOn115200IsReadFromTheAnswer() {
		HottDataViewer viewer = Robolectric.buildActivity(HottDataViewer.class).get();
		PreferenceManager.getDefaultSharedPreferences(viewer).edit().putString("query_rpm_values", "4").commit();
		byte[] answer = new byte[64];
		answer[0] = HoTTAdapter.SENSOR_TYPE_ELECTRIC_115200;
		answer[58] = (byte) 0xD2;
		answer[59] = 0x04;
		assertEquals(1234 * 10000, new HoTTAdapter(viewer).convertDataBytes(new int[27], answer, Protocol.TYPE_115200)[8]);
	}

	/** a receiver that keeps answering with a wrong header is given up after the error limit */
	@Test
	public void repeatedTransmissionErrorsEndInAnIOException() throws Exception {
		HoTTAdapter adapter = new HoTTAdapter(Robolectric.buildActivity(HottDataViewer.class).get());
		adapter.protocolType = Protocol.TYPE_115200;
		adapter.setSensorType(HoTTAdapter.SENSOR_TYPE_GPS_115200);
		int[] answers = { 0 }, pending = { 0 };
		adapter.btOutStream = new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) {
				// after the query's two checksum bytes an all-zero answer, whose byte 5 is not 4; at most 100
				if (len == 2 && answers[0] < 100) {
					answers[0]++;
					pending[0] = adapter.ANSWER_DATA.length;
				}
			}
		};
		adapter.btInStream = new InputStream() {
			@Override
			public int read() {
				pending[0]--;
				return 0;
			}

			@Override
			public int available() {
				return pending[0];
			}
		};
		HoTTAdapter.xferErrors = 0;
		try {
			adapter.getData(HoTTAdapter.QUERY_SENSOR_DATA_GPS);
			fail();
		}
		catch (IOException e) {
			// at most, since a gatherer thread of an earlier test may still count into the shared counter
			assertTrue(answers[0] <= HoTTAdapter.XFER_ERROR_LIMIT + 1);
		}
	}

	/** a USB read that brings more bytes than the buffer takes fills the buffer */
	@Test
	public void usbReadOfALongerStreamFillsTheBuffer() throws Exception {
		UsbSerialDevice.setSerialLine(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }), new ByteArrayOutputStream());
		try {
			HoTTAdapter adapter = new HoTTAdapter(Robolectric.buildActivity(HottDataViewer.class).get());
			adapter.usbSerialPort = UsbSerialDevice.createUsbSerialDevice(null, null);
			adapter.usbSerialPort.syncOpen();
			byte[] buffer = new byte[4];
			adapter.read(buffer, 100, 0, false);
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, buffer);
		}
		finally {
			UsbSerialDevice.setSerialLine(null, null);
		}
	}

	private void detectAndGather(Protocol protocol) throws Exception {
		PipedInputStream fromApp = new PipedInputStream();
		PipedOutputStream toApp = new PipedOutputStream();
		this.receiver = new HoTTReceiver(fromApp, toApp);
		this.receiver.enableSensor(HoTTReceiver.VARIO);
		this.receiver.enableSensor(HoTTReceiver.GPS);
		this.receiver.enableSensor(HoTTReceiver.GENERAL);
		this.receiver.setValue(1, 4.8);
		this.receiver.setValue(6, 123);
		this.receiver.setValue(9, 12.3);
		this.receiver.setValue(22, 48.0744);
		this.receiver.setValue(23, -11.305);

		HoTTAdapter adapter = new HoTTAdapter(Robolectric.buildActivity(HottDataViewer.class).get());
		adapter.btInStream = new PipedInputStream(toApp);
		adapter.btOutStream = new PipedOutputStream(fromApp);
		adapter.protocolType = protocol;
		this.receiver.start();

		HoTTAdapter.isDataGatheringActive = true;
		Arrays.fill(HoTTAdapter.isSensorType, false);
		adapter.detectSensorType(HoTTAdapter.isSensorType);
		assertArrayEquals(new boolean[] { true, true, true, true, false, false }, HoTTAdapter.isSensorType);

		// the vario (prioritized sensor) comes each cycle, GPS and general in turn
		HoTTAdapter.isDataGatheringActive = true;
		adapter.queryRing.addAll(Arrays.asList(1, 2, 3));
		int[] points = new int[27];
		for (int i = 0; i < 3; i++)
			points = adapter.getSensorBinData(HoTTAdapter.isSensorType, points);
		assertEquals(4800, points[1]);
		assertEquals(123000, points[6]);
		assertEquals(12300, points[9]);
		assertEquals(48074400, points[22]);
		assertEquals(-11305000, points[23]);
	}
}
