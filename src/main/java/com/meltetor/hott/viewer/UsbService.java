/*
 * Keeps at most one USB serial port open for the app and reports each step as a broadcast limited
 * to this package. onCreate registers a receiver and searches at once; findSerialPortDevice either
 * opens a device it already has permission for or requests permission, whose answer reaches
 * usbReceiver, which then calls openSerialPort. The fields device, connection and serialPort are
 * shared by these steps: openSerialPort sets them, and closeSerialPort clears them on detach and
 * in onDestroy. Clients bind through UsbBinder and take the port from getSerialPort.
 */
package com.meltetor.hott.viewer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;

import gde.device.meltetor.HoTTAdapter;

/**
 * Finds an attached USB serial adapter, asks for the permission to use it and opens it for synchronous reads and
 * writes at the baud rate of the configured protocol. The activity learns the outcome through broadcasts.
 */
public class UsbService extends Service {
	private static final String	CLASS													= "UsbService";

	/**
	 * The first six actions are the outcomes sent by broadcast; ACTION_USB_PERMISSION is instead
	 * the action of the pending intent the system answers when permission is requested.
	 */
	public static final String	ACTION_USB_READY							= "com.felhr.connectivityservices.USB_READY";
	public static final String	ACTION_USB_PERMISSION					= "com.felhr.usbservice.USB_PERMISSION";
	public static final String	ACTION_USB_PERMISSION_GRANTED			= "com.felhr.usbservice.USB_PERMISSION_GRANTED";
	public static final String	ACTION_USB_PERMISSION_NOT_GRANTED	= "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
	public static final String	ACTION_NO_USB									= "com.felhr.usbservice.NO_USB";
	public static final String	ACTION_USB_DISCONNECTED				= "com.felhr.usbservice.USB_DISCONNECTED";
	public static final String	ACTION_USB_NOT_SUPPORTED			= "com.felhr.usbservice.USB_NOT_SUPPORTED";

	/** true while the service runs, so the activity starts it only once */
	public static boolean				SERVICE_CONNECTED							= false;

	/**
	 * Returned from onBind so a bound client can reach this instance through getService.
	 */
	private final IBinder				binder												= new UsbBinder();
	private UsbManager					usbManager;
	private UsbDevice						device;
	private UsbDeviceConnection	connection;
	private UsbSerialDevice			serialPort;

	public class UsbBinder extends Binder {
		public UsbService getService() {
			return UsbService.this;
		}
	}

	private final BroadcastReceiver	usbReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A switch on a null String throws NullPointerException, so actionless intents are
			// dropped first.
			if (intent.getAction() == null) return;
			switch (intent.getAction()) {
			case ACTION_USB_PERMISSION:
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					broadcast(ACTION_USB_PERMISSION_GRANTED);
					openSerialPort();
				}
				else {
					broadcast(ACTION_USB_PERMISSION_NOT_GRANTED);
				}
				break;
			case UsbManager.ACTION_USB_DEVICE_ATTACHED:
				// Searches only while no port is open, so attaching a second adapter does not
				// replace the one in use.
				if (UsbService.this.serialPort == null) findSerialPortDevice();
				break;
			case UsbManager.ACTION_USB_DEVICE_DETACHED:
				UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// A detach without the device extra is treated as ours; another device's detach is
				// ignored.
				if (detached == null || detached.equals(UsbService.this.device)) {
					closeSerialPort();
					broadcast(ACTION_USB_DISCONNECTED);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		if (HottDataViewer.DEBUG) Log.d(CLASS, "onCreate");
		UsbService.SERVICE_CONNECTED = true;
		this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// From API 33 the receiver is registered as not exported, so other apps cannot deliver
		// these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(this.usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(this.usbReceiver, filter);
		// Searches for a device already attached when the service starts, not only on later attach
		// events.
		findSerialPortDevice();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "onDestroy");
		// The port is closed before the receiver goes, so a late detach cannot act on a
		// half-destroyed service.
		closeSerialPort();
		unregisterReceiver(this.usbReceiver);
		UsbService.SERVICE_CONNECTED = false;
		super.onDestroy();
	}

	/**
	 * @return true if an opened serial port is available
	 */
	public boolean isSerialPortConnected() {
		return this.serialPort != null;
	}

	/**
	 * @return the opened serial port or null
	 */
	public UsbSerialDevice getSerialPort() {
		return this.serialPort;
	}

	/**
	 * take the first attached device a serial driver supports and ask for the permission to use it
	 */
	private void findSerialPortDevice() {
		// Both no manager and an empty device list yield ACTION_NO_USB.
		if (this.usbManager == null || this.usbManager.getDeviceList().isEmpty()) {
			broadcast(ACTION_NO_USB);
			return;
		}
		for (UsbDevice usbDevice : this.usbManager.getDeviceList().values()) {
			// The first supported device wins and the method returns whether or not permission is
			// already held; ACTION_USB_NOT_SUPPORTED is sent only when none qualifies.
			if (UsbSerialDevice.isSupported(usbDevice)) {
				this.device = usbDevice;
				if (this.usbManager.hasPermission(usbDevice)) {
					openSerialPort();
				}
				else {
					// the system fills in the grant extra, so the intent must stay mutable
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
					// The explicit package keeps the permission answer inside this app.
					Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
					this.usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this, 0, permission, flags));
				}
				return;
			}
		}
		broadcast(ACTION_USB_NOT_SUPPORTED);
	}

	/**
	 * open the permitted device for synchronous transfers at the protocol's baud rate
	 */
	private void openSerialPort() {
		// openDevice gives null when the device cannot be opened, which ends in
		// ACTION_USB_NOT_SUPPORTED.
		this.connection = this.usbManager.openDevice(this.device);
		if (this.connection != null) {
			UsbSerialDevice port = UsbSerialDevice.createUsbSerialDevice(this.device, this.connection);
			if (port != null && port.syncOpen()) {
				// Example: a protocol setting equal to TYPE_115200's ordinal gives 115200 baud;
				// every other setting gives 19200.
				boolean is115200 = Preferences.getProtocolType(this) == HoTTAdapter.Protocol.TYPE_115200.ordinal();
				port.setBaudRate(is115200 ? 115200 : 19200);
				port.setDataBits(UsbSerialDevice.DATA_BITS_8);
				port.setStopBits(UsbSerialDevice.STOP_BITS_1);
				port.setParity(UsbSerialDevice.PARITY_NONE);
				port.setFlowControl(UsbSerialDevice.FLOW_CONTROL_OFF);
				// Assigned only once fully configured, so isSerialPortConnected and the attach
				// check see only a ready port.
				this.serialPort = port;
				if (HottDataViewer.INFO) Log.i(CLASS, "serial port open " + this.device.getDeviceName());
				broadcast(ACTION_USB_READY);
				return;
			}
			// Releases the connection when no serial driver fits or the port fails to open, so no
			// connection is left open.
			this.connection.close();
			this.connection = null;
		}
		broadcast(ACTION_USB_NOT_SUPPORTED);
	}

	/**
	 * tell the activity, within this app only
	 */
	private void broadcast(String action) {
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}

	/**
	 * Callable repeatedly; the null checks make a second call do nothing, and the port is closed
	 * before the connection it uses.
	 */
	private void closeSerialPort() {
		if (this.serialPort != null) {
			this.serialPort.syncClose();
			this.serialPort = null;
		}
		if (this.connection != null) {
			this.connection.close();
			this.connection = null;
		}
	}
}
