package com.meltetor.hott.viewer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import gde.utils.WaitTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class DataGatheringService extends Service {
	static final String								CLASS														= "DataGatheringService";

	/**
	 * This is the standard Serial Port Profile UUID, used by the socket creation types 2 and
	 * default.
	 */
	static final UUID									SerialPortServiceClass_UUID			= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int						STATE_DISCONNECTED							= 0;					// we're doing nothing
	public static final int						STATE_CONNECTING								= 2;					// now initiating an outgoing
																																									// connection
	public static final int						STATE_CONNECTED									= 3;					// now connected to a remote
																																									// device
	public static final int						STATE_SIMULATION								= 4;					// now running in simulation mode
																																									// with an open file

	final HottDataViewer							parentContext;

	BtConnectThread										btConnectThread;
	SerialDataGatherer								connectedThread;
	final BluetoothAdapter						btAdapter;
	int	 connectionState										= STATE_DISCONNECTED;

	final Handler											connectionStateHandler;
	final Handler											messageHandler;

	/**
	 * These lists are static, so all instances share them. Only the constructor that takes
	 * handlers clears them.
	 */
	final static ArrayList<String>		mins														= new ArrayList<String>();
	final static ArrayList<String>		maxs														= new ArrayList<String>();
	final static ArrayList<String>		ordinals												= new ArrayList<String>();
	final static ArrayList<String>		values													= new ArrayList<String>();
	static int												varioValue;
	final static Long[]								times														= new Long[4];
	final static ArrayList<Integer>		announcements										= new ArrayList<Integer>();
		// restrict access to update data from concurrent threads
	final static Semaphore						semaphore												= new Semaphore(1, true);
	static String											switchable											= "";
	final static Switchables					switchables											= new Switchables();

	public final Messenger						updateMessenger									= new Messenger(new PreferencesUpdateHandler());

	public static class PreferencesUpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) { // messages from SerialDataGatherer
			// Message 8 only flags the gatherer to reload preferences. Any other message goes to
			// the default Handler handling.
			case HottDataViewer.MESSAGE_UPDATE_PREFERENCES:
				Log.d("SerialDataGatherer", "received signal to update preferences");
				SerialDataGatherer.setPreferencesUpdateRequired(true);
				break;
			default:
				super.handleMessage(msg); // forward the received msg to the base class for common handling
			}
		}
	}
	/**
	 * empty constructor as required from the android runtime
	 */
	public DataGatheringService() {
		// Instances created by the runtime have no parent context and no handlers, and they leave
		// the shared static data untouched.
		this.parentContext = null;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.connectionState = STATE_DISCONNECTED;
		this.connectionStateHandler = null;
		this.messageHandler = null;
	}

	/**
	 * Constructor to prepare a new Bluetooth connection.
	 * @param context The UI Activity Context
	 * @param connectionStateHandler
	 * @param messageHandler
	 */
	DataGatheringService(HottDataViewer context, Handler connectionStateHandler, Handler messageHandler) {
		this.parentContext = context;
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		this.connectionState = STATE_DISCONNECTED;
		this.connectionStateHandler = connectionStateHandler;
		this.messageHandler = messageHandler;
		// A new connection owner starts with empty sensor data and a zero vario value.
		ordinals.clear();
		values.clear();
		mins.clear();
		maxs.clear();
		varioValue = 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return updateMessenger.getBinder();
	}


	/**
	 * Set the current state of the connection
	 * @param state
	 *          An Integer defining the current connection state
	 */
	void setState(int state) {
		if (HottDataViewer.VERBOSE) Log.v(CLASS, "setState() " + this.connectionState + " -> " + state);

		// A disconnect is always reported, even when it repeats, so the UI can refresh. Other
		// states are reported only when they change. Message 1 carries the state in arg1.
		if (this.connectionState != state || state == STATE_DISCONNECTED) {
			this.connectionState = state;
			// give the new state to the Handler so the UI Activity can update
			this.connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
		}
	}

	/**
	 * Return the current connection state.
	 * @return
	 *       identifier of the current connection state (STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_SIMULATION)
	 */
	int getState() {
		return this.connectionState;
	}


	/**
	 * Stop all threads
	 */
	void reset() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "reset");

		if (this.btConnectThread != null && this.btConnectThread.isAlive()) {
			this.btConnectThread.cancel();
			this.btConnectThread = null;
		}
		// A running data gatherer is kept. Only a gatherer without a connected state is cancelled.
		if (this.connectedThread != null && getState() != STATE_CONNECTED) {
			this.connectedThread.cancelGathererLoop();
			this.connectedThread = null;
		}

		// Re-sending the current state reaches the UI only when it is STATE_DISCONNECTED, because
		// setState drops unchanged states.
		setState(this.connectionState);
		if (HottDataViewer.VERBOSE) Log.v(CLASS, "call updateDataInView in reset()");
		updateDataInView();
	}


	/**
	 * Start the data gatherer reading from the given USB service.
	 * @param usbService
	 */
	void connect(UsbService usbService, Bundle instanceState) {
		if (HottDataViewer.INFO) Log.i(CLASS, "connect to: usbService");

		// cancel previous threads
		if (this.connectionState == STATE_CONNECTING && this.btConnectThread != null) {
			this.btConnectThread.cancel();
			this.btConnectThread = null;
		}
		if (this.connectedThread != null) {
			this.connectedThread.cancelGathererLoop();
			this.connectedThread = null;
		}
		// With no USB service, earlier threads are cancelled but the state is left as it was.
		if (usbService != null) {
			setState(STATE_CONNECTING);

			// start reader loop of data invocation
			this.connectedThread = new SerialDataGatherer(this, usbService, this.parentContext, this.connectionStateHandler,
					this.messageHandler);
			// Elapsed times saved from a previous instance carry over into the new gatherer.
			if (instanceState != null && instanceState.getLongArray("times") != null) {
				this.connectedThread.setTimes(instanceState.getLongArray("times"));
			}
			new Thread(this.connectedThread, "UsbServiceDataGatherer").start();
		}
	}


	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 * @param device
	 *          The BluetoothDevice to connect
	 */
	void connect(BluetoothDevice device, Bundle instanceState) {
		if (HottDataViewer.INFO) Log.i(CLASS, "connect to: " + device);

		// cancel previous threads
		if (this.connectionState == STATE_CONNECTING && this.btConnectThread != null) {
			this.btConnectThread.cancel();
			this.btConnectThread = null;
		}
		if (this.connectedThread != null) {
			this.connectedThread.cancelGathererLoop();
			this.connectedThread = null;
		}

		// start thread to connect with given device
		this.btConnectThread = new BtConnectThread(device, instanceState);
		// The state is set before the thread starts, so a failure reported by the thread
		// (disconnected) always comes after connecting.
		setState(STATE_CONNECTING);
		this.btConnectThread.start();
	}


	/**
	 * Start the ConnectedThread to perform data invocation with open file data
	 * @param logFileFullPath
	 */
	void simulate(String logFileFullPath, Bundle instanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "start simulation");

		// cancel previous threads
		if (this.connectionState == STATE_CONNECTING && this.btConnectThread != null) {
			this.btConnectThread.cancel();
			this.btConnectThread = null;
		}
		if (this.connectedThread != null) {
			this.connectedThread.cancelGathererLoop();
			this.connectedThread = null;
		}

		setState(STATE_SIMULATION);

		// start reader loop of data invocation
		this.connectedThread = new SerialDataGatherer(this, logFileFullPath, this.parentContext, this.connectionStateHandler,
				this.messageHandler);
		if (instanceState != null && instanceState.getLongArray("times") != null) {
			this.connectedThread.setTimes(instanceState.getLongArray("times"));
		}
		new Thread(this.connectedThread, "SimulationDataGatherer").start();
	}


	/**
	 * Start the ConnectedThread to begin managing data invocation
	 * @param socket
	 *          The BluetoothSocket on which the connection was made
	 * @param device
	 *          The BluetoothDevice that has been connected
	 */
	synchronized void connected(BluetoothSocket socket, BluetoothDevice device, Bundle instanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "connected");

		// cancel previous threads
		if (this.btConnectThread != null) {
			this.btConnectThread.cancel();
			this.btConnectThread = null;
		}
		if (this.connectedThread != null) {
			this.connectedThread.cancelGathererLoop();
			this.connectedThread = null;
		}

		// start reader loop of data invocation
		this.connectedThread = new SerialDataGatherer(this, socket, this.parentContext, this.connectionStateHandler,
				this.messageHandler);
		if (instanceState != null && instanceState.getLongArray("times") != null) {
			this.connectedThread.setTimes(instanceState.getLongArray("times"));
		}
		// Marks the gatherer as a live connection rather than a file replay.
		this.connectedThread.setSimulation(false);
		new Thread(this.connectedThread, "BluetoothDataGatherer").start();
	}


	/**
	 * Stop all threads
	 */
	synchronized void stop() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "stop");

		if (this.btConnectThread != null) {
			this.btConnectThread.cancel();
			this.btConnectThread = null;
		}
		if (this.connectedThread != null) {
			this.connectedThread.cancelGathererLoop();
		}

		setState(STATE_DISCONNECTED);
	}


	/**
	 * if user updated preferences let settings update as well DataGatheringThread in main view
	 */
	void setPreferencesUpdateRequired() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "setPreferencesUpdateRequired");

		if (this.connectedThread != null) SerialDataGatherer.setPreferencesUpdateRequired(true);
	}


	/**
	 * request to save the current GPS coordinates
	 */
	void saveGpsCoordinates() {
		int[] coordinates = new int[] { 0, 0 };
		if (this.connectedThread != null) {
			coordinates = this.connectedThread.getGPSPoints();
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.parentContext).edit();
		for (int i = 0; i < coordinates.length; i++) {
			// Coordinates are degrees times 1,000,000 plus minutes times 10,000. For example,
			// 48123456 becomes 48 degrees and 123456 / 10000.0 = 12.3456 minutes. For negative
			// values only the degrees keep the sign, because the minutes are taken as absolute.
			int iGrad = coordinates[i] / 1000000;
			int iMin = Math.abs(coordinates[i] - iGrad * 1000000);
			switch (i) {
			case 0:
				// Index 0 is latitude and index 1 is longitude. Without a gatherer both are stored
				// as " 0 0.0000".
				editor.putString("gps_latitude", String.format(Locale.ENGLISH, "%2d %.4f", iGrad, iMin / 10000.0)); //$NON-NLS-1$
				break;
			case 1:
				editor.putString("gps_longitude", String.format(Locale.ENGLISH, "%2d %.4f", iGrad, iMin / 10000.0)); //$NON-NLS-1$
				break;
			}
		}
		editor.commit();
	}


	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	void alertConnectionFailed() {
		setState(STATE_DISCONNECTED);
		// send failure message back to the Activity
		Message msg = this.connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_unable_to_connect);
		msg.setData(bundle);
		this.connectionStateHandler.sendMessage(msg);
	}


	/**
	 * Indicate that the connection attempt completed into timeout and notify the UI Activity.
	 */
	void connectionTimeout() {
		// send failure message back to the Activity
		Message msg = this.connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		// Unlike the other failure notices, a timeout leaves the connection state unchanged.
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_timeout);
		msg.setData(bundle);
		this.connectionStateHandler.sendMessage(msg);
	}


	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	void connectionLost() {
		setState(STATE_DISCONNECTED);
		// send failure message back to the Activity
		Message msg = this.connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_connection_lost);
		msg.setData(bundle);
		this.connectionStateHandler.sendMessage(msg);
	}


	/**
	 * Indicate that the connection is dead and requires clamping on / off.
	 */
	void connectionRequiresHarwareRestart() {
		setState(STATE_DISCONNECTED);
		// send failure message back to the Activity
		Message msg = this.connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.bt_msg_force_harware_reset);
		msg.setData(bundle);
		this.connectionStateHandler.sendMessage(msg);
	}


	/**
	 * Indicate that the sensor protocol and baud rate detection have fail.
	 */
	void checkProtocol() {
		setState(STATE_DISCONNECTED);
		// send failure message back to the Activity
		Message msg = this.connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_TOAST_R_INT);
		Bundle bundle = new Bundle();
		bundle.putInt("toast", R.string.failed_detecting_sensor);
		msg.setData(bundle);
		this.connectionStateHandler.sendMessage(msg);
	}


	/**
	 * send a message to UI through a given handler
	 * @param key
	 * @param value
	 */
	void sendMessageBT(String key, String value) {
		// send message back to Activity
		Message msg = this.connectionStateHandler.obtainMessage(HottDataViewer.MESSAGE_DEVICE_NAME);
		// Message 4 carries a single key and value, such as the device name.
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		this.connectionStateHandler.sendMessage(msg);
	}


	/**
	 * sends the message to the ui to update the displayed sensor values
	 */
	void updateDataInView() {
		int size = ordinals.size();
		// Data is sent only when there are ordinals and every ordinal has a value.
		if (size > 0 && size == values.size()) {
			Message msg = this.messageHandler.obtainMessage();
			Bundle bundle = new Bundle();

			bundle.putStringArrayList("ordinals", ordinals);
			bundle.putStringArrayList("values", values);
			bundle.putStringArrayList("mins", mins);
			bundle.putStringArrayList("maxs", maxs);
			// a copy: the gatherer refills the list next cycle, before the view may have taken these
			bundle.putIntegerArrayList("announcements", new ArrayList<Integer>(announcements));
			bundle.putInt("vario_value", varioValue);

			msg.setData(bundle);
			this.messageHandler.sendMessage(msg);
		}
	}


	/**
	 * save the current sensor values e.g. for screen orientation change
	 * @return the bundle containing the current sensor values
	 */
	Bundle getDataGathererValues(Bundle instanceState) {
		// Cloning snapshots the shared lists, so later gatherer updates do not change the saved
		// state.
		instanceState.putStringArrayList("ordinals", (ArrayList<String>) ordinals.clone());
		instanceState.putStringArrayList("values", (ArrayList<String>) values.clone());
		instanceState.putStringArrayList("mins", (ArrayList<String>) mins.clone());
		instanceState.putStringArrayList("maxs", (ArrayList<String>) maxs.clone());
		instanceState.putStringArrayList("switchables", (ArrayList<String>) switchables.clone());
		// The vario value is saved as 0, not as the current reading.
		instanceState.putInt("vario_value", 0);

		if (connectedThread != null) instanceState.putLongArray("times", connectedThread.getTimes().clone());

		return instanceState;
	}


	/**
	 * restore the previous sensor values after screen orientation change
	 * @param instanceState
	 */
	void setDataGathererState(Bundle instanceState) {
		// Every key written by getDataGathererValues must be present. A missing list makes the
		// loop below throw.
		ordinals.clear();
		List<String> sensordata = instanceState.getStringArrayList("ordinals");
		for (String value : sensordata) {
			ordinals.add(value);
		}
		values.clear();
		sensordata = instanceState.getStringArrayList("values");
		for (String value : sensordata) {
			values.add(value);
		}
		mins.clear();
		sensordata = instanceState.getStringArrayList("mins");
		for (String value : sensordata) {
			mins.add(value);
		}
		maxs.clear();
		sensordata = instanceState.getStringArrayList("maxs");
		for (String value : sensordata) {
			maxs.add(value);
		}
		switchables.clear();
		sensordata = instanceState.getStringArrayList("switchables");
		for (String value : sensordata) {
			switchables.add(value);
		}
		varioValue = 0;
		if (HottDataViewer.VERBOSE) Log.v(CLASS, "call updateDataInView in setBlutoothGathererState()");
		updateDataInView();
	}


	/**
	 * @return the switchables
	 */
	ArrayList<String> getAnnouncementSwitchables() {
		return switchables;
	}


	/**
	 * This thread runs while attempting to make an outgoing connection with a device. It runs straight through; the connection either succeeds or fails.
	 * using blocking lock/unlock to access the resource RX channel from bluetooth, may eventually be better using java.util.concurrent.locks.Lock and ReentrantLock with timers
	 */
	class BtConnectThread extends Thread {
		final BluetoothSocket	btSocket;
		final BluetoothDevice	btDevice;
		final Bundle					instanceState;

		BtConnectThread(BluetoothDevice device, Bundle bundle) {
			super("ConnectThread");
			BluetoothSocket tmp = null;
			this.btDevice = device;
			this.instanceState = bundle;

			// Get a BluetoothSocket for a connection with the given BluetoothDevice
			try {
				// Discovery is cancelled because it slows down an RFCOMM connect.
				DataGatheringService.this.btAdapter.cancelDiscovery();
				// restrict access to update data from concurrent threads
				while (!DataGatheringService.semaphore.tryAcquire()) {
					// wait for resolve all pending thread which accesses the resource and retry again
					WaitTimer.delay(50);
				}
				// Type 1 calls the hidden createRfcommSocket by reflection on channel 1. Type 2
				// uses an insecure (unauthenticated) socket. Any other value uses a secure socket.
				switch (Preferences.getBtSocketCreationType(HottDataViewer.context)) {
				case 1:
					tmp = (BluetoothSocket) this.btDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
					break;

				case 2:
					tmp = this.btDevice.createInsecureRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
					break;

				default:
					tmp = this.btDevice.createRfcommSocketToServiceRecord(SerialPortServiceClass_UUID);
				}
			}
			catch (Exception e) {
				// On a creation error run() still releases the permit in its finally block.
				Log.e(CLASS, "btSocket create() failed", e);
				tmp = null;
			}
			this.btSocket = tmp;
		}

		@Override
		public void run() {
			if (HottDataViewer.INFO) Log.i(CLASS, "Start connect thread");
			// Make a connection to the BluetoothSocket
			try {
				// This is a blocking call and will only return on a successful connection or an exception
				this.btSocket.connect();
			}
			catch (Throwable t) {
				Log.e(CLASS, t.getMessage());
				alertConnectionFailed();
				// Close the socket
				try {
					if (this.btSocket != null) this.btSocket.close();
				}
				catch (IOException e) {
					Log.e(CLASS, "unable to close() socket", e);
				}
				// Stop pending threads and refresh the view
				reset();
				return;
			}
			finally {
				// The permit is released on both the success and the failure path. The early
				// return in the catch block still runs this.
				DataGatheringService.semaphore.release();
			}
			// Reset the ConnectThread because we're done
			synchronized (DataGatheringService.this) {
				// The field is cleared first so that connected() does not call cancel() and close
				// the socket that just connected.
				DataGatheringService.this.btConnectThread = null;
			}
			// The UI gets the device name before data gathering starts.
			sendMessageBT("device_name", this.btDevice.getName());

			// Start the connected thread to manage a Bluetooth connection
			connected(this.btSocket, this.btDevice, this.instanceState);
		}


		void cancel() {
			try {
				// Closing the socket makes a blocked connect() in run() throw, which ends the
				// attempt.
				if (this.btSocket != null) this.btSocket.close();
			}
			catch (IOException e) {
				Log.e(CLASS, "close() of connect socket failed", e);
			}
		}
	}
}
