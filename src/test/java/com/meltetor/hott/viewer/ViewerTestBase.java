package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * Starts HottDataViewer as the launcher would, with the USB service it binds, and drives it as a user would:
 * menus, the paired-device list, the data table. The HoTT receiver stand-in answers on a Bluetooth socket.
 */
public abstract class ViewerTestBase {
	protected static final String					ADDRESS	= "00:11:22:33:44:55";

	protected ActivityController<HottDataViewer>		controller;
	protected HottDataViewer												viewer;
	protected HoTTReceiver													receiver;
	protected ServiceController<UsbService>					usbService;

	@After
	public void tearDown() {
		if (this.viewer != null && this.viewer.getDataGatheringService() != null) this.viewer.getDataGatheringService().stop();
		if (this.receiver != null) this.receiver.stop();
		if (this.controller != null) this.controller.pause().stop().destroy();
		if (this.usbService != null) this.usbService.destroy();
		// the next test's app starts with its own, empty measurement list data base
		ReflectionHelpers.setStaticField(ConfigurationSetDataBase.class, "instance", null);
		// and no context menu choices of the last one
		DataGatheringService.switchables.clear();
	}

	/** receiver, vario and GPS with known values */
	protected HoTTReceiver sensors(HoTTReceiver standIn) {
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
	protected HoTTReceiver bluetoothReceiver() throws IOException {
		BluetoothSocket socket = bondedDevice().createRfcommSocketToServiceRecord(DataGatheringService.SerialPortServiceClass_UUID);
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		return sensors(new HoTTReceiver(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder()));
	}

	protected BluetoothDevice bondedDevice() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName("HoTT receiver");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/** @return the voice-file folder on the storage, filled with more dummy "<number>_voice.wav" files than a complete set needs */
	protected static File createVoiceFiles() throws IOException {
		File voiceFiles = new File(Environment.getExternalStoragePublicDirectory(""), HottDataViewer.MELTETOR_VOICE_FILES_DIR);
		voiceFiles.mkdirs();
		for (int i = 1; i <= 300; i++)
			new File(voiceFiles, i + "_voice.wav").createNewFile();
		return voiceFiles;
	}

	/** start the viewer on a mounted storage, with the USB service it binds created as the system would */
	protected HottDataViewer startViewer() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		this.usbService = Robolectric.buildService(UsbService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context(), UsbService.class),
				this.usbService.get().onBind(null));
		this.controller = Robolectric.buildActivity(HottDataViewer.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		this.viewer = this.controller.get();
		this.usbService.create();
		idle();
		return this.viewer;
	}

	/** start, pick the paired device in the device list and hand its result back */
	protected void pickPairedDeviceAndConnect() {
		selectMenu(R.id.bt_request_connect_start_data_gathering);
		Intent request = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		ActivityController<BluetoothDeviceList> list = Robolectric.buildActivity(BluetoothDeviceList.class, request).setup();
		ListView devices = list.get().findViewById(R.id.bt_paired_devices);
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		shadowOf(this.viewer).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
		idle();
	}

	/** the viewer comes back to the front after another screen */
	protected void returnToViewer() {
		this.controller.restart().start().resume();
		idle();
	}

	protected void selectMenu(int id) {
		selectMenu(this.viewer, id);
	}

	/** an entry of the options menu of any of the app's AppCompat screens */
	protected static void selectMenu(Activity activity, int id) {
		Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		toolbar.showOverflowMenu();
		toolbar.getMenu().performIdentifierAction(id, 0);
	}

	protected String startStopTitle() {
		Toolbar toolbar = this.viewer.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return toolbar.getMenu().findItem(R.id.bt_request_connect_start_data_gathering).getTitle().toString();
	}

	/** @return the value shown in the table row of the given measurement ordinal */
	protected String tableValue(int ordinal) {
		int row = this.viewer.getTableRowMeasurementOrdinals().indexOf((short) ordinal);
		return ((TextView) ((TableRow) DataTableView.dataTable.getChildAt(row)).getChildAt(1)).getText().toString();
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(50);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
