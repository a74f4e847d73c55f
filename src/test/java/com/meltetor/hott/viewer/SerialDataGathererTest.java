/*
 * Drives the viewer end to end under Robolectric. Each test starts it through the shared base
 * class, then opens a data source through the start/stop menu entry, and for Bluetooth also
 * through the paired-device list. It then polls with waitFor until the data table shows the
 * expected values. The sources are a HoTTReceiver over a Bluetooth socket, the same receiver on a
 * USB serial line built from piped streams, a socket set to refuse, and a CSV file replayed in
 * simulation mode. Checks read the DataGatheringService state and the start/stop menu title, which
 * return to disconnected and the start text once gathering ends.
 */
package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;

import gde.device.meltetor.HoTTAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.HoTTReceiver;

/**
 * Live data through the app's own start and menu: the HoTT receiver stand-in answers over a Bluetooth socket or the
 * USB serial line, or a simulation file is replayed; the data table shows what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialDataGathererTest extends ViewerTestBase {
	@Test
	public void bluetooth115200ShowsReceiverValuesAndStops() throws Exception {
		// The receiver must exist before startViewer, so it is ready by the time the device list
		// is picked.
		this.receiver = bluetoothReceiver();
		startViewer();
		pickPairedDeviceAndConnect();

		// Polls because the values arrive on a background thread; row 1 and row 6 are the two
		// cells every live test checks.
		waitFor(() -> "4.80".equals(tableValue(1)) && "123.0".equals(tableValue(6)));
		assertEquals(DataGatheringService.STATE_CONNECTED, this.viewer.getDataGatheringService().getState());

		// The same menu entry that started gathering stops it once connected, and its title goes
		// back to the start text.
		selectMenu(R.id.bt_request_connect_start_data_gathering);
		idle();
		assertEquals(DataGatheringService.STATE_DISCONNECTED, this.viewer.getDataGatheringService().getState());
		assertEquals(this.viewer.getString(R.string.request_connect_start_data_gathering), startStopTitle());
	}

	@Test
	public void bluetooth19200V4ShowsValuesAndSmartBoxPage() throws Exception {
		// Committed before the viewer starts, so the protocol choice is in place for the
		// connection made below.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("protocol_type", "1").commit();
		this.receiver = bluetoothReceiver();
		// Padded with spaces to 168 characters, so the first 21 characters are exactly the text
		// that line_0 is expected to show.
		String page = String.format(Locale.ENGLISH, "%-168s", "SMARTBOX PAGE LINE 0");
		this.receiver.setTextPage(page);
		startViewer();
		pickPairedDeviceAndConnect();
		waitFor(() -> "4.80".equals(tableValue(1)) && "123.0".equals(tableValue(6)));

		selectMenu(R.id.smart_box);
		Intent smartBoxIntent = shadowOf(this.viewer).getNextStartedActivity();
		SmartBoxActivity smartBox = Robolectric.buildActivity(SmartBoxActivity.class, smartBoxIntent).setup().get();
		TextView line0 = smartBox.findViewById(R.id.line_0);
		// Polls until line_0 shows the first 21 characters of the page served by the receiver.
		waitFor(() -> page.substring(0, 21).equals(line0.getText().toString()));

		smartBox.findViewById(R.id.button_set).performClick();
		// The query the receiver last saw must be the set-button constant with the high bit set.
		waitFor(() -> this.receiver.getLastTextQuery() == (0x80 | HoTTAdapter.TEXT_BUTTON_SET_19200));

		// a sensor chosen after the device is disconnected changes nothing
		selectMenu(R.id.bt_request_connect_start_data_gathering);
		idle();
		this.controller.pause().resume(); // the viewer beside it, as in split screen, lets the gatherer go
		// Picks the receiver sensor from the smart box menu; the assertion below shows the service
		// stays disconnected.
		shadowOf(smartBox).clickMenuItem(R.id.receiver);
		assertEquals(DataGatheringService.STATE_DISCONNECTED, this.viewer.getDataGatheringService().getState());
	}

	@Test
	public void refusedBluetoothConnectionToastsUnableToConnect() throws Exception {
		// Built from the bonded device with the service's own UUID before the viewer starts; the
		// connect exception is then set on this socket's shadow.
		BluetoothSocket socket = bondedDevice().createRfcommSocketToServiceRecord(DataGatheringService.SerialPortServiceClass_UUID);
		// the receiver's end refuses: the socket closes and connecting fails
		((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("refused"));
		socket.close();
		startViewer();
		pickPairedDeviceAndConnect();

		// The failure is reported as a toast, and the service ends disconnected rather than stuck
		// while connecting.
		waitFor(() -> this.viewer.getString(R.string.bt_msg_unable_to_connect).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(DataGatheringService.STATE_DISCONNECTED, this.viewer.getDataGatheringService().getState());
	}

	@Test
	public void usbAdapterGathersIntoTable() throws Exception {
		// Two pipes: whatever the app writes through the output stream given to setSerialLine
		// reaches fromApp for the receiver to read, and whatever the receiver writes to toApp
		// reaches appReads for the app.
		PipedInputStream fromApp = new PipedInputStream();
		PipedOutputStream toApp = new PipedOutputStream();
		PipedInputStream appReads = new PipedInputStream(toApp);
		UsbSerialDevice.setSerialLine(appReads, new PipedOutputStream(fromApp));
		this.receiver = sensors(new HoTTReceiver(fromApp, toApp));

		// The boolean passed to addOrUpdateUsbDevice grants permission, so the adapter is usable
		// without a permission prompt.
		UsbDevice adapter = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(adapter, "mName", "/dev/bus/usb/001/002");
		shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(adapter, true);
		startViewer();
		// The toast shows the USB adapter was found while the viewer started.
		assertEquals("USB2Serial OK", ShadowToast.getTextOfLatestToast());

		// With the USB line open, the menu entry starts gathering directly, without a device list.
		selectMenu(R.id.bt_request_connect_start_data_gathering);
		waitFor(() -> "4.80".equals(tableValue(1)) && "123.0".equals(tableValue(6)));
	}

	@Test
	public void simulationReplaysFileUntilItsEnd() throws Exception {
		File storage = Environment.getExternalStoragePublicDirectory("");
		File voiceFiles = new File(storage, HottDataViewer.MELTETOR_VOICE_FILES_DIR);
		voiceFiles.mkdirs();
		// Runs from 0 to the minimum inclusive, so the folder holds one file more than
		// MINIMUM_AVAILABLE_VOICE_FILES, named 1_voice.wav upward.
		for (int i = 0; i <= HottDataViewer.MINIMUM_AVAILABLE_VOICE_FILES; i++)
			new File(voiceFiles, (i + 1) + "_voice.wav").createNewFile();
		try (FileWriter writer = new FileWriter(new File(storage, HottDataViewer.HOTT_SIMULATION_CSV))) {
			for (int sample = 1; sample <= 3; sample++) {
				for (int line = 0; line < 2; line++) { // the gatherer uses every second line
					StringBuilder sb = new StringBuilder();
					for (int column = 0; column < 27; column++)
						sb.append(column == 1 ? 4.0 + sample / 10.0 : column == 6 ? 100 * sample : 0).append(';');
					writer.write(sb.append('\n').toString());
				}
			}
		}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startViewer();
		// simulation switched on in the settings, then back to the viewer
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("is_simulation", "true").commit();
		// Runs the lifecycle an activity goes through when the settings screen closes, so the
		// viewer is restarted after is_simulation has been set.
		this.controller.pause().stop().restart().start().resume();
		idle();

		selectMenu(R.id.bt_request_connect_start_data_gathering);
		idle();
		// Right after the start the service reports simulation; reaching disconnected below means
		// the replay has run through to the end of the file.
		assertEquals(DataGatheringService.STATE_SIMULATION, this.viewer.getDataGatheringService().getState());
		waitFor(() -> this.viewer.getDataGatheringService().getState() == DataGatheringService.STATE_DISCONNECTED);
		idle();
		// The table keeps the last sample: 4.0 + 3 / 10.0 = 4.3 shown as 4.30, and 100 * 3 shown
		// as 300.0.
		assertEquals("4.30", tableValue(1));
		assertEquals("300.0", tableValue(6));
		assertEquals(this.viewer.getString(R.string.request_connect_start_data_gathering), startStopTitle());
	}
}
