package com.meltetor.hott.viewer;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import gde.data.Record;
import gde.data.RecordSet;
import gde.device.meltetor.HoTTAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Gathers the sensor data of one source (Bluetooth socket, USB serial port or simulation file) in its own thread. Each
 * cycle feeds the device's record set and the data gathering service's table lists; in text mode the SmartBox pages
 * are read instead. The adapter itself is the device the record set belongs to.
 */
public class SerialDataGatherer extends HoTTAdapter implements Runnable {
	private static final String								CLASS							= "SerialDataGatherer";

	/** names for the detected sensors text, in the order of isSensorType */
	static final String[]											SENSOR_NAMES			= { "Receiver", "Vario", "GPS", "General", "Electric", "Speed control" };
	/** table rows 24 and 25 show times[0] total time and times[1] run time; rows 26..28 show record slots 24..26 */
	static final int													TABLE_TIME_ORDINAL_TOTAL	= 24;
	static final int													TABLE_TIME_ORDINAL_RUN		= 25;

	private static volatile boolean						isPreferencesUpdateRequired	= false;

	final DataGatheringService								service;
	final HottDataViewer											viewer;
	final Handler															viewHandler;
	BluetoothSocket														btSocket;
	SmartBoxActivity.SmartBoxTextUpdateHandler	smartBoxHandler;
	/** set only by cancelGathererLoop, so a stop is not lost when run() arms the shared gathering flag */
	volatile boolean													isCancelled				= false;

	/** raw values of the latest cycle (slots 0..26, mostly scaled by 1000) with their min/max since start */
	int[]																			points;
	final int[]																minPoints;
	final int[]																maxPoints;
	final boolean[]														isPointSeen;
	/** elapsed times in ms: 0 total time, 1 run time (receiver link present); 2 and 3 are kept for further timers */
	final long[]															times							= new long[4];
	long																			lastCycle_ms			= 0;

	private SerialDataGatherer(DataGatheringService service, HottDataViewer context, Handler viewHandler) {
		super(context);
		this.service = service;
		this.viewer = context;
		this.viewHandler = viewHandler;
		this.points = new int[this.sensorDataSize];
		this.minPoints = new int[this.sensorDataSize];
		this.maxPoints = new int[this.sensorDataSize];
		this.isPointSeen = new boolean[this.sensorDataSize];
	}

	/**
	 * gather from the serial port the USB service has opened
	 */
	public SerialDataGatherer(DataGatheringService service, UsbService usbService, HottDataViewer context, Handler connectionStateHandler, Handler viewHandler) {
		this(service, context, viewHandler);
		this.usbSerialPort = usbService.getSerialPort();
		this.isSimulation = false;
	}

	/**
	 * replay a simulation file (HottSimulation.csv); the service never calls setSimulation(true), so it is set here
	 */
	public SerialDataGatherer(DataGatheringService service, String logFileFullPath, HottDataViewer context, Handler connectionStateHandler, Handler viewHandler) {
		this(service, context, viewHandler);
		try {
			this.simulationDataReader = new BufferedReader(new InputStreamReader(new FileInputStream(logFileFullPath), "ISO-8859-1"));
		}
		catch (IOException e) {
			Log.e(CLASS, "simulation file not readable: " + logFileFullPath, e);
		}
		this.isSimulation = true;
	}

	/**
	 * gather over a connected Bluetooth socket
	 */
	public SerialDataGatherer(DataGatheringService service, BluetoothSocket socket, HottDataViewer context, Handler connectionStateHandler, Handler viewHandler) {
		this(service, context, viewHandler);
		this.btSocket = socket;
		try {
			this.btInStream = socket.getInputStream();
			this.btOutStream = socket.getOutputStream();
		}
		catch (IOException e) {
			Log.e(CLASS, "socket streams not available", e);
		}
	}

	@Override
	public void run() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "run() simulation = " + this.isSimulation);
		this.protocolType = Protocol.values()[Preferences.getProtocolType(this.viewer)];
		HoTTAdapter.IS_SLAVE_MODE = false; // the app always queries the sensors itself
		readPreferences();
		try {
			HoTTAdapter.isDataGatheringActive = !this.isCancelled;
			Arrays.fill(HoTTAdapter.isSensorType, false);
			detectSensorType(HoTTAdapter.isSensorType);
		}
		catch (Exception e) {
			Log.e(CLASS, "sensor detection failed", e);
		}
		// the transfer error limit may have stopped gathering while absent sensors were probed
		HoTTAdapter.isDataGatheringActive = !this.isCancelled;
		if (!this.isOwner()) {
			closeSource();
			return;
		}
		if (!HoTTAdapter.isSensorType[0]) {
			this.service.checkProtocol();
			closeSource();
			return;
		}
		this.service.setState(this.isSimulation ? DataGatheringService.STATE_SIMULATION : DataGatheringService.STATE_CONNECTED);
		sendDetectedSensors();

		this.queryRing.clear();
		for (int i = 1; i < HoTTAdapter.isSensorType.length; i++) {
			if (HoTTAdapter.isSensorType[i]) this.queryRing.add(i);
		}

		// appending needs the record set of the previous run, so an existing one is kept (its device is the app's adapter)
		RecordSet recordSet = RecordSet.getInstance(null) != null ? RecordSet.getInstance(null) : RecordSet.getInstance(this);
		if (Preferences.isResetRecordSetEachStart(this.viewer) || recordSet.getStartTimeStamp() == 0) {
			recordSet.clear();
			recordSet.setStartTimeStamp(System.currentTimeMillis());
		}
		else if (!Preferences.isAppendRecordDataWithoutGap(this.viewer)) {
			// mark the pause between two runs with one point of zeros
			recordSet.addPoints(new int[this.sensorDataSize]);
		}

		boolean isTextMode = false;
		while (HoTTAdapter.isDataGatheringActive && this.isOwner()) {
			try {
				if (SerialDataGatherer.isPreferencesUpdateRequired) readPreferences();

				if (HoTTAdapter.isTextGatheringActive && this.protocolType == Protocol.TYPE_19200_V4 && !this.isSimulation) {
					// a binary cycle may have replaced the text sensor chosen on the SmartBox
					if (!isTextMode) setSensorType(HoTTAdapter.actualSensorType);
					isTextMode = true;
					String text = getSensorTextData();
					if (text.length() > 0 && this.smartBoxHandler != null) this.smartBoxHandler.obtainMessage(text.length(), text).sendToTarget();
					continue;
				}
				isTextMode = false;

				this.points = getSensorBinData(HoTTAdapter.isSensorType, this.points);
				if (!HoTTAdapter.isDataGatheringActive) break;
				recordSet.addPoints(this.points.clone());
				updateMinMaxTimes();
				// per-cycle evaluations of the new values (announcements, vario, timers, laps) go here
				updateServiceValues(recordSet);
				this.service.updateDataInView();
			}
			catch (TimeoutException e) {
				if (!this.isSimulation) this.service.connectionTimeout();
			}
			catch (Exception e) {
				Log.e(CLASS, "data gathering stopped", e);
				break;
			}
		}
		closeSource();

		// a stop by the user has already set the state, an end of file or a transfer error has not
		if (this.isOwner() && this.service.getState() != DataGatheringService.STATE_DISCONNECTED) {
			if (this.isSimulation)
				this.service.setState(DataGatheringService.STATE_DISCONNECTED);
			else
				this.service.connectionLost();
		}
		if (HottDataViewer.DEBUG) Log.d(CLASS, "run() finished");
	}

	/**
	 * @return true while the service still runs this gatherer (a new connection replaces it)
	 */
	private boolean isOwner() {
		return this.service.connectedThread == this;
	}

	/**
	 * read the settings used while gathering
	 */
	private void readPreferences() {
		SerialDataGatherer.isPreferencesUpdateRequired = false;
		HoTTAdapter.PRIO_SENSOR = Preferences.getPrioSensor(this.viewer);
		this.rxAbsorptioLevel = Preferences.getRxAbsorptionLevel(this.viewer);
		this.isQueryOptimizationEnabled = Preferences.isQueryOptimizationEnabled(this.viewer);
		this.isSwitchLapCounting = Preferences.getBoolean(this.viewer, HottDataViewer.IS_SWITCH_LAP_COUNTING);
	}

	/**
	 * tell the view which sensors answered
	 */
	private void sendDetectedSensors() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < HoTTAdapter.isSensorType.length; i++) {
			if (HoTTAdapter.isSensorType[i]) sb.append(sb.length() > 0 ? ", " : "").append(SENSOR_NAMES[i]);
		}
		Message msg = this.viewHandler.obtainMessage(HottDataViewer.MESSAGE_UPDATE_MEASUREMENTS);
		Bundle bundle = new Bundle();
		bundle.putString(HottDataViewer.MESSAGE_DETECTED_SENSORS, sb.toString());
		msg.setData(bundle);
		this.viewHandler.sendMessage(msg);
	}

	/**
	 * track min/max of each slot once it carried a value, and advance the timers
	 */
	private void updateMinMaxTimes() {
		for (int i = 0; i < this.points.length; i++) {
			if (!this.isPointSeen[i] && this.points[i] == 0) continue;
			if (!this.isPointSeen[i] || this.points[i] < this.minPoints[i]) this.minPoints[i] = this.points[i];
			if (!this.isPointSeen[i] || this.points[i] > this.maxPoints[i]) this.maxPoints[i] = this.points[i];
			this.isPointSeen[i] = true;
		}
		long now_ms = System.currentTimeMillis();
		long delta_ms = this.lastCycle_ms == 0 ? 0 : now_ms - this.lastCycle_ms;
		this.lastCycle_ms = now_ms;
		this.times[0] += delta_ms;
		if (this.isRxTxSignal) this.times[1] += delta_ms;
	}

	/**
	 * fill the service's table lists for the rows of the current measurement list; rows 22..25 have no min/max
	 */
	private void updateServiceValues(RecordSet recordSet) {
		ArrayList<String> ordinals = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> mins = new ArrayList<String>();
		ArrayList<String> maxs = new ArrayList<String>();
		for (Short ordinal : this.viewer.getTableRowMeasurementOrdinals()) {
			ordinals.add(ordinal.toString());
			if (ordinal == TABLE_TIME_ORDINAL_TOTAL || ordinal == TABLE_TIME_ORDINAL_RUN) {
				values.add(Long.toString(this.times[ordinal - TABLE_TIME_ORDINAL_TOTAL] / 1000)); // seconds, as the rows' unit says
				continue;
			}
			int slot = ordinal < TABLE_TIME_ORDINAL_TOTAL ? ordinal : ordinal - 2;
			Record record = recordSet.get(slot);
			values.add(formatValue(record, slot, this.points[slot]));
			if (ordinal < 22) {
				mins.add(formatValue(record, slot, this.minPoints[slot]));
				maxs.add(formatValue(record, slot, this.maxPoints[slot]));
			}
		}
		// the view handler may read the shared lists at any time, so swap their content in one short step
		DataGatheringService.semaphore.acquireUninterruptibly();
		try {
			DataGatheringService.ordinals.clear();
			DataGatheringService.ordinals.addAll(ordinals);
			DataGatheringService.values.clear();
			DataGatheringService.values.addAll(values);
			DataGatheringService.mins.clear();
			DataGatheringService.mins.addAll(mins);
			DataGatheringService.maxs.clear();
			DataGatheringService.maxs.addAll(maxs);
		}
		finally {
			DataGatheringService.semaphore.release();
		}
	}

	/**
	 * @return the raw value in display units; GPS coordinates as decimal degrees
	 */
	private String formatValue(Record record, int slot, int raw) {
		double value = translateValue(record, raw / 1000.0);
		if (slot == 22 || slot == 23) return String.format(Locale.getDefault(), "%.5f", value);
		double absValue = Math.abs(value);
		return String.format(Locale.getDefault(), absValue < 10 ? "%.2f" : absValue < 1000 ? "%.1f" : "%.0f", value);
	}

	/**
	 * close what this gatherer opened; the USB serial port stays with the USB service
	 */
	private void closeSource() {
		try {
			if (this.btSocket != null) this.btSocket.close();
			if (this.simulationDataReader != null) this.simulationDataReader.close();
		}
		catch (IOException e) {
			Log.w(CLASS, "closing the data source failed", e);
		}
	}

	@Override
	public void cancelGathererLoop() {
		this.isCancelled = true;
		super.cancelGathererLoop();
	}

	/**
	 * @param isRequired true lets the gatherer re-read its settings in the next cycle
	 */
	public static void setPreferencesUpdateRequired(boolean isRequired) {
		SerialDataGatherer.isPreferencesUpdateRequired = isRequired;
	}

	/**
	 * @param savedTimes elapsed times saved by a previous gatherer
	 */
	public void setTimes(long[] savedTimes) {
		System.arraycopy(savedTimes, 0, this.times, 0, Math.min(savedTimes.length, this.times.length));
	}

	/**
	 * @return the elapsed times, see times
	 */
	public long[] getTimes() {
		return this.times;
	}

	/**
	 * @return latitude and longitude of the latest cycle, degrees * 1000000 + minutes * 10000
	 */
	public int[] getGPSPoints() {
		return new int[] { this.points[22], this.points[23] };
	}

	public void setSmartBoxTextUpdateHandler(SmartBoxActivity.SmartBoxTextUpdateHandler handler) {
		this.smartBoxHandler = handler;
	}

	/**
	 * @param isTextMode true queries the SmartBox text pages instead of the binary data
	 */
	public void switchToTextMode(boolean isTextMode) {
		HoTTAdapter.isTextGatheringActive = isTextMode;
	}
}
