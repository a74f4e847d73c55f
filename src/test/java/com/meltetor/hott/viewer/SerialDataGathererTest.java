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
public class SerialDataGathererTest {
	static final String										ADDRESS	= "00:11:22:33:44:55";

	ActivityController<HottDataViewer>		controller;
	HottDataViewer												viewer;
	HoTTReceiver													receiver;
	ServiceController<UsbService>					usbService;

	@After
	public void tearDown() {
		if (this.viewer != null && this.viewer.getDataGatheringService() != null) this.viewer.getDataGatheringService().stop();
		if (this.receiver != null) this.receiver.stop();
		if (this.controller != null) this.controller.pause().stop().destroy();
		if (this.usbService != null) this.usbService.destroy();
	}

	@Test
	public void bluetooth115200ShowsReceiverValuesAndStops() throws Exception {
		this.receiver = bluetoothReceiver();
		startViewer();
		pickPairedDeviceAndConnect();

		waitFor(() -> "4.80".equals(tableValue(1)) && "123.0".equals(tableValue(6)));
		assertEquals(DataGatheringService.STATE_CONNECTED, this.viewer.getDataGatheringService().getState());

		selectMenu(R.id.bt_request_connect_start_data_gathering);
		idle();
		assertEquals(DataGatheringService.STATE_DISCONNECTED, this.viewer.getDataGatheringService().getState());
		assertEquals(this.viewer.getString(R.string.request_connect_start_data_gathering), startStopTitle());
	}

	@Test
	public void bluetooth19200V4ShowsValuesAndSmartBoxPage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("protocol_type", "1").commit();
		this.receiver = bluetoothReceiver();
		String page = String.format(Locale.ENGLISH, "%-168s", "SMARTBOX PAGE LINE 0");
		this.receiver.setTextPage(page);
		startViewer();
		pickPairedDeviceAndConnect();
		waitFor(() -> "4.80".equals(tableValue(1)) && "123.0".equals(tableValue(6)));

		selectMenu(R.id.smart_box);
		Intent smartBoxIntent = shadowOf(this.viewer).getNextStartedActivity();
		SmartBoxActivity smartBox = Robolectric.buildActivity(SmartBoxActivity.class, smartBoxIntent).setup().get();
		TextView line0 = smartBox.findViewById(R.id.line_0);
		waitFor(() -> page.substring(0, 21).equals(line0.getText().toString()));

		smartBox.findViewById(R.id.button_set).performClick();
		waitFor(() -> this.receiver.getLastTextQuery() == (0x80 | HoTTAdapter.TEXT_BUTTON_SET_19200));
	}

	@Test
	public void refusedBluetoothConnectionToastsUnableToConnect() throws Exception {
		BluetoothSocket socket = bondedDevice().createRfcommSocketToServiceRecord(DataGatheringService.SerialPortServiceClass_UUID);
		// the receiver's end refuses: the socket closes and connecting fails
		((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("refused"));
		socket.close();
		startViewer();
		pickPairedDeviceAndConnect();

		waitFor(() -> this.viewer.getString(R.string.bt_msg_unable_to_connect).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(DataGatheringService.STATE_DISCONNECTED, this.viewer.getDataGatheringService().getState());
	}

	@Test
	public void usbAdapterGathersIntoTable() throws Exception {
		PipedInputStream fromApp = new PipedInputStream();
		PipedOutputStream toApp = new PipedOutputStream();
		PipedInputStream appReads = new PipedInputStream(toApp);
		UsbSerialDevice.setSerialLine(appReads, new PipedOutputStream(fromApp));
		this.receiver = sensors(new HoTTReceiver(fromApp, toApp));

		UsbDevice adapter = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(adapter, "mName", "/dev/bus/usb/001/002");
		shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(adapter, true);
		startViewer();
		assertEquals("USB2Serial OK", ShadowToast.getTextOfLatestToast());

		selectMenu(R.id.bt_request_connect_start_data_gathering);
		waitFor(() -> "4.80".equals(tableValue(1)) && "123.0".equals(tableValue(6)));
	}

	@Test
	public void simulationReplaysFileUntilItsEnd() throws Exception {
		File storage = Environment.getExternalStoragePublicDirectory("");
		File voiceFiles = new File(storage, HottDataViewer.MELTETOR_VOICE_FILES_DIR);
		voiceFiles.mkdirs();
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
		this.controller.pause().stop().restart().start().resume();
		idle();

		selectMenu(R.id.bt_request_connect_start_data_gathering);
		idle();
		assertEquals(DataGatheringService.STATE_SIMULATION, this.viewer.getDataGatheringService().getState());
		waitFor(() -> this.viewer.getDataGatheringService().getState() == DataGatheringService.STATE_DISCONNECTED);
		idle();
		assertEquals("4.30", tableValue(1));
		assertEquals("300.0", tableValue(6));
		assertEquals(this.viewer.getString(R.string.request_connect_start_data_gathering), startStopTitle());
	}

	/** receiver, vario and GPS with known values */
	HoTTReceiver sensors(HoTTReceiver standIn) {
		standIn.enableSensor(HoTTReceiver.RECEIVER);
		standIn.enableSensor(HoTTReceiver.VARIO);
		standIn.enableSensor(HoTTReceiver.GPS);
		standIn.setValue(0, 100);
		standIn.setValue(1, 4.8);
		standIn.setValue(2, 25);
		standIn.setValue(6, 123);
		standIn.setValue(7, 45);
		standIn.start();
		return standIn;
	}

	/** the stand-in on the socket the app will create for the paired device */
	HoTTReceiver bluetoothReceiver() throws IOException {
		BluetoothSocket socket = bondedDevice().createRfcommSocketToServiceRecord(DataGatheringService.SerialPortServiceClass_UUID);
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		return sensors(new HoTTReceiver(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder()));
	}

	BluetoothDevice bondedDevice() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName("HoTT receiver");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** start the viewer on a mounted storage, with the USB service it binds created as the system would */
	void startViewer() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.usbService = Robolectric.buildService(UsbService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context(), UsbService.class),
				this.usbService.get().onBind(null));
		this.controller = Robolectric.buildActivity(HottDataViewer.class).setup();
		this.viewer = this.controller.get();
		this.usbService.create();
		idle();
	}

	/** start, pick the paired device in the device list and hand its result back */
	void pickPairedDeviceAndConnect() {
		selectMenu(R.id.bt_request_connect_start_data_gathering);
		Intent request = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		ActivityController<BluetoothDeviceList> list = Robolectric.buildActivity(BluetoothDeviceList.class, request).setup();
		ListView devices = list.get().findViewById(R.id.bt_paired_devices);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		shadowOf(this.viewer).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		idle();
	}

	void selectMenu(int id) {
		Toolbar toolbar = this.viewer.findViewById(android.support.v7.appcompat.R.id.action_bar);
		toolbar.showOverflowMenu();
		toolbar.getMenu().performIdentifierAction(id, 0);
	}

	String startStopTitle() {
		Toolbar toolbar = this.viewer.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return toolbar.getMenu().findItem(R.id.bt_request_connect_start_data_gathering).getTitle().toString();
	}

	/** @return the value shown in the table row of the given measurement ordinal */
	String tableValue(int ordinal) {
		int row = this.viewer.getTableRowMeasurementOrdinals().indexOf((short) ordinal);
		return ((TextView) ((TableRow) DataTableView.dataTable.getChildAt(row)).getChildAt(1)).getText().toString();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(50);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
