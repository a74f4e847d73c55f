package com.meltetor.hott.viewer;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meltetor.hott.viewer.HottDataViewer.SwitchableAnnouncements;

import gde.data.Record;
import gde.data.RecordSet;
import gde.device.meltetor.HoTTAdapter;
import gde.utils.StringHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

	/**
	 * Voice-file numbers the gatherer speaks besides HottDataViewer.numbers (118..218 speak 0..100) and the sensors' own
	 * warning codes (sensorWarningNumbers); this is the one place they are kept.
	 */
	static final int													VOICE_HUNDRED			= 219, VOICE_THOUSAND = 220, VOICE_POINT = 221, VOICE_MINUS = 222;
	/** spoken between minutes and seconds, as the start time speaks it between hours and minutes */
	static final int													VOICE_TIME_SEPARATOR	= 236;
	static final int													VOICE_TOTAL_TIME	= 237, VOICE_RUN_TIME = 238, VOICE_LAP = 239;
	/** the name of measurement slot n is VOICE_NAME + n */
	static final int													VOICE_NAME				= 240;
	/** the warning of WARNING_SLOTS[n] is VOICE_WARNING + n */
	static final int													VOICE_WARNING			= 270;

	/**
	 * slots the warnings watch, in the order of warningLimits: Rx/Tx voltage low, voltage low, cell balance high, cell
	 * average low, current high, capacity high, temperature Rx/1/2 high, voltage 1/2 low, revolution high, distance high,
	 * fuel low, speed max, stall, height max
	 */
	static final int[]												WARNING_SLOTS			= { 1, 24, 9, 14, 15, 10, 11, 2, 16, 17, 18, 19, 8, 20, 13, 7, 7, 6 };
	/** raw value of one settings unit (the seek bars' factor 10 gives 0.1 V, 0.01 gives 100 1/min); negative warns below */
	static final int[]												WARNING_FACTORS		= { -100, -100, -100, 1000, -100, 1000, 1000, 1000, 1000, 1000, -100, -100, 100000, 1000, -1000, 1000, -1000, 1000 };
	static final int													WARNING_STALL			= 16;
	/** slots of the cyclic announcements, SwitchableAnnouncements from ANNOUNCEMENT_VOLTAGE_RX on */
	static final int[]												CYCLIC_SLOTS			= { 1, 24, 7, 9, 10, 11, 8, 20 };
	/** context menu titles of the SwitchableAnnouncements, in their order */
	static final int[]												SWITCHABLE_TITLES	= { R.string.pref_announcement_climb_threshold, R.string.pref_announcement_sink_threshold,
			R.string.pref_announcement_delta_height, R.string.pref_announcement_height_pos, R.string.pref_announcement_height_neg,
			R.string.pref_announcement_height_trigger, R.string.pref_announcement_voltage_rx, R.string.pref_announcement_voltage_tx,
			R.string.pref_announcement_speed, R.string.pref_announcement_voltage, R.string.pref_announcement_current, R.string.pref_announcement_capacity,
			R.string.pref_announcement_rpm, R.string.pref_announcement_distance };
	/** switch, state and name keys of the next-value switches 1..3, with their measurement list key */
	static final String[][]										NEXT_VALUE_SWITCHES	= {
			{ HottDataViewer.IS_SWITCH_1_NEXT_VALUE, HottDataViewer.STATE_SWITCH_1_NEXT_VALUE, HottDataViewer.NAME_SWITCH_1_NEXT_VALUE, HottDataViewer.SWITCH_1_MEASUREMENT_LIST },
			{ HottDataViewer.IS_SWITCH_2_NEXT_VALUE, HottDataViewer.STATE_SWITCH_2_NEXT_VALUE, HottDataViewer.NAME_SWITCH_2_NEXT_VALUE, HottDataViewer.SWITCH_2_MEASUREMENT_LIST },
			{ HottDataViewer.IS_SWITCH_3_NEXT_VALUE, HottDataViewer.STATE_SWITCH_3_NEXT_VALUE, HottDataViewer.NAME_SWITCH_3_NEXT_VALUE, HottDataViewer.SWITCH_3_MEASUREMENT_LIST } };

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

	// settings read by readPreferences
	int[]																			warningLimits;
	int																				warningCycle_s;
	boolean																		isSensorWarnings;
	/** per SwitchableAnnouncements: 1 for an enabled climb/sink, else its cycle time, delta or level; 0 is off */
	int[]																			switchableSettings;
	boolean																		isNameAnnouncement;
	int																				varioIntegration_s, climbThreshold, sinkThreshold;
	int																				totalTimeTrigger_s, runTimeTrigger_s, countDownStart_s;
	boolean																		isCountDown;
	final String[]														nextValueLists		= new String[3];
	final boolean[]														isNextValueSingle	= new boolean[3];
	int																				lapCountingMechanism, lapCountingTime_s, lapCountMax, lapMinTime_s;
	double[][]																startLine;

	// state of the per-cycle evaluations
	final HashMap<Integer, Long>							lastWarnings_ms		= new HashMap<Integer, Long>();
	final long[]															lastAnnouncements_ms	= new long[SwitchableAnnouncements.values().length];
	final long[]															timeTriggerCounts	= new long[2];
	final ArrayDeque<long[]>									climbs						= new ArrayDeque<long[]>();
	boolean																		isClimbing, isSinking;
	int																				lastHeight, lastHeightLevel;
	boolean																		isVario = true, isIntegralVario = true, isTotalTime = true, isRunTime = true, isAddCurvePoints = true;
	boolean																		isLapSwitch, isLapSwitchBefore;
	final boolean[]														isNextValueSwitch	= new boolean[3];
	final int[]																nextValueIndex		= new int[3];
	double[]																	lastPosition;
	long																			lapStart_ms, lapSeriesStart_ms;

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
		this.viewer.sendInitialTimeMessage();
		// cyclic announcements come a cycle time after the start, laps are counted anew
		Arrays.fill(this.lastAnnouncements_ms, System.currentTimeMillis());
		LapDetails.getInstance().clear();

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
				if (this.isAddCurvePoints) recordSet.addPoints(this.points.clone());
				updateMinMaxTimes();
				long now_ms = System.currentTimeMillis();
				ArrayList<Integer> playList = new ArrayList<Integer>();
				evaluateSwitches(playList);
				addWarnings(playList, now_ms);
				addCyclicAnnouncements(playList, now_ms);
				updateVario(playList, now_ms);
				addTimes(playList);
				countLaps(playList, recordSet, now_ms);
				updateServiceValues(recordSet, playList);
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
		// HoTTAdapter skips the control queries for this flag, which only start line and GPS lap counting can spare
		this.isSwitchLapCounting = Preferences.useStartLineAndGPS(this.viewer) == 1;

		HottDataViewer v = this.viewer;
		this.warningLimits = new int[] { Preferences.isAnnouncementVoltageRxLow(v) ? Preferences.getAnnouncementVoltageRxLowSetting(v) : 0,
				Preferences.isAnnouncementVoltageTxLow(v) ? Preferences.getAnnouncementVoltageTxLowSetting(v) : 0,
				Preferences.isAnnouncementVoltageLow(v) ? Preferences.getAnnouncementVoltageLowSetting(v) : 0,
				Preferences.isAnnouncementCellBalance(v) ? Preferences.getAnnouncementCellBalanceSetting(v) : 0,
				Preferences.isAnnouncementCellAverage(v) ? Preferences.getAnnouncementCellAverageSetting(v) : 0,
				Preferences.isAnnouncementCurrentHighSetting(v) ? Preferences.getAnnouncementCurrentHighSetting(v) : 0,
				Preferences.isAnnouncementCapacityHighSetting(v) ? Preferences.getAnnouncementCapacityHighSetting(v) : 0,
				Preferences.isAnnouncementTempratureRxSetting(v) ? Preferences.getAnnouncementTempratureRxSetting(v) : 0,
				Preferences.isAnnouncementTempratureS1Setting(v) ? Preferences.getAnnouncementTempratureS1Setting(v) : 0,
				Preferences.isAnnouncementTempratureS2Setting(v) ? Preferences.getAnnouncementTempratureS2Setting(v) : 0,
				Preferences.isAnnouncementVoltageV1Setting(v) ? Preferences.getAnnouncementVoltageV1Setting(v) : 0,
				Preferences.isAnnouncementVoltageV2Setting(v) ? Preferences.getAnnouncementVoltageV2Setting(v) : 0,
				Preferences.isAnnouncementRevolutionSetting(v) ? Preferences.getAnnouncementRevolutionSetting(v) : 0,
				Preferences.isAnnouncementDistanceSetting(v) ? Preferences.getAnnouncementDistanceSetting(v) : 0,
				Preferences.isAnnouncementFuelSetting(v) ? Preferences.getAnnouncementFuelSetting(v) : 0,
				Preferences.isAnnouncementSpeedMaxSetting(v) ? Preferences.getAnnouncementSpeedMaxSetting(v) : 0,
				Preferences.isAnnouncementStallSetting(v) ? Preferences.getAnnouncementStallSetting(v) : 0, Preferences.getAnnouncementHeightLevelMax(v) };
		this.warningCycle_s = Preferences.getWarningAnnouncementCycleTime(v);
		this.isSensorWarnings = Preferences.isSensorInverseBitsUse4Warning(v);
		this.switchableSettings = new int[] { Preferences.isAnnouncementClimbVario(v) ? 1 : 0, Preferences.isAnnouncementSinkVario(v) ? 1 : 0,
				Preferences.isAnnouncementDeltaHeightCycleTime(v) ? Preferences.getAnnouncementDeltaHeightCycleTime(v) : 0, Preferences.getAnnouncementHeightTimePos(v),
				Preferences.getAnnouncementHeightTimeNeg(v), Preferences.getAnnouncementHeightLevel(v), Preferences.getAnnouncementVoltageRxCycleTime(v),
				Preferences.getAnnouncementVoltageTxCycleTime(v), Preferences.getAnnouncementSpeedCycleTime(v), Preferences.getAnnouncementVoltageCycleTime(v),
				Preferences.getAnnouncementCurrentCycleTime(v), Preferences.getAnnouncementCapacityCycleTime(v), Preferences.getAnnouncementRpmCycleTime(v),
				Preferences.getAnnouncementDistanceCycleTime(v) };
		this.isNameAnnouncement = Preferences.isMeasurementNameAnnouncement(v);
		this.varioIntegration_s = Preferences.getVarioIntegrationTime(v);
		this.climbThreshold = Preferences.getClimbThreshold(v);
		this.sinkThreshold = Preferences.getSinkThreshold(v);
		this.totalTimeTrigger_s = Preferences.getTotalTimeTrigger(v);
		this.runTimeTrigger_s = Preferences.getRunTimeTrigger(v);
		this.countDownStart_s = Preferences.getCountDownTimerStartSetting(v);
		this.isCountDown = Preferences.isCountDownTimer(v);
		for (int i = 0; i < NEXT_VALUE_SWITCHES.length; i++)
			this.nextValueLists[i] = Preferences.getString(v, NEXT_VALUE_SWITCHES[i][3]);
		this.isNextValueSingle[0] = Preferences.isAnnounceSingleValue_1(v);
		this.isNextValueSingle[1] = Preferences.isAnnounceSingleValue_2(v);
		this.isNextValueSingle[2] = Preferences.isAnnounceSingleValue_3(v);
		this.lapCountingMechanism = Preferences.useStartLineAndGPS(v);
		this.lapCountingTime_s = Preferences.getLapCountingTime(v);
		this.lapCountMax = Preferences.getLapCountMaximum(v);
		this.lapMinTime_s = Preferences.getLapMinTime(v);
		// the map page stores the start line as "lat,lon:lat,lon:" in decimal degrees
		String[] linePoints = Preferences.getGeoPointsLine(v).split(":");
		try {
			this.startLine = linePoints.length < 2 ? null : new double[][] { toPoint(linePoints[0]), toPoint(linePoints[1]) };
		}
		catch (NumberFormatException e) {
			this.startLine = null;
		}
		updateSwitchables();
	}

	private static double[] toPoint(String latLon) {
		String[] values = latLon.split(",");
		return new double[] { Double.parseDouble(values[0]), Double.parseDouble(values[1]) };
	}

	/**
	 * the table's context menu lists the enabled switchable announcements as "title;state;key", state 1 on and 2 off
	 */
	private void updateSwitchables() {
		synchronized (DataGatheringService.switchables) {
			for (SwitchableAnnouncements announcement : SwitchableAnnouncements.values()) {
				int index = switchableIndex(announcement);
				if (this.switchableSettings[announcement.ordinal()] == 0 && index >= 0)
					DataGatheringService.switchables.remove(index);
				else if (this.switchableSettings[announcement.ordinal()] != 0 && index < 0)
					DataGatheringService.switchables.add(this.viewer.getString(SWITCHABLE_TITLES[announcement.ordinal()]) + ";1;" + announcement.value());
			}
		}
	}

	/**
	 * @return the index of the announcement's entry in the switchables, -1 without one
	 */
	private static int switchableIndex(SwitchableAnnouncements announcement) {
		for (int i = 0; i < DataGatheringService.switchables.size(); i++) {
			if (DataGatheringService.switchables.get(i).endsWith(";" + announcement.value())) return i;
		}
		return -1;
	}

	/**
	 * @return true if the announcement is enabled and not switched off in the context menu
	 */
	private boolean isSwitchedOn(SwitchableAnnouncements announcement) {
		int index = switchableIndex(announcement);
		return this.switchableSettings[announcement.ordinal()] != 0 && index >= 0 && DataGatheringService.switchables.get(index).split(";")[1].equals("1");
	}

	/**
	 * take a context menu choice ("title;state;key;index"), then the transmitter switches: vario, integral vario,
	 * timers, curve points, lap counting and the next-value switches, which announce on moving into their position
	 */
	private void evaluateSwitches(ArrayList<Integer> playList) {
		String choice = DataGatheringService.switchable;
		if (choice.length() > 0) {
			DataGatheringService.switchable = "";
			String[] fields = choice.split(";");
			synchronized (DataGatheringService.switchables) {
				int index = Integer.parseInt(fields[3]);
				if (index < DataGatheringService.switchables.size()) DataGatheringService.switchables.set(index, fields[0] + ";" + fields[1] + ";" + fields[2]);
			}
		}
		HottDataViewer v = this.viewer;
		this.isVario = evaluateSwitch(v, HottDataViewer.IS_SWITCH_VARIO, HottDataViewer.STATE_SWITCH_VARIO, HottDataViewer.NAME_SWITCH_VARIO, true);
		this.isIntegralVario = evaluateSwitch(v, HottDataViewer.IS_SWITCH_INTEGALVARIO, HottDataViewer.STATE_SWITCH_INTEGRALVARIO, HottDataViewer.NAME_SWITCH_INTEGRALVARIO, true);
		this.isTotalTime = evaluateSwitch(v, HottDataViewer.IS_SWITCH_TOTAL_TIME, HottDataViewer.STATE_SWITCH_TOTAL_TIME, HottDataViewer.NAME_SWITCH_TOTAL_TIME, true);
		this.isRunTime = evaluateSwitch(v, HottDataViewer.IS_SWITCH_RUN_TIME, HottDataViewer.STATE_SWITCH_RUN_TIME, HottDataViewer.NAME_SWITCH_RUN_TIME, true);
		this.isAddCurvePoints = evaluateSwitch(v, HottDataViewer.IS_SWITCH_ADD_CURVE_POINTS, HottDataViewer.STATE_SWITCH_ADD_CURVE_POINTS, HottDataViewer.NAME_SWITCH_ADD_CURVE_POINTS, true);
		this.isLapSwitch = evaluateSwitch(v, HottDataViewer.IS_SWITCH_LAP_COUNTING, HottDataViewer.STATE_SWITCH_LAP_COUNTING, HottDataViewer.NAME_SWITCH_LAP_COUNTING, false);
		for (int i = 0; i < NEXT_VALUE_SWITCHES.length; i++) {
			boolean isOn = evaluateSwitch(v, NEXT_VALUE_SWITCHES[i][0], NEXT_VALUE_SWITCHES[i][1], NEXT_VALUE_SWITCHES[i][2], false);
			if (isOn && !this.isNextValueSwitch[i]) {
				// the list holds the slots "3:7:12" as the next-value preference stores them
				ArrayList<Integer> slots = new ArrayList<Integer>();
				for (String slot : StringHelper.stringToList(this.nextValueLists[i], ':'))
					if (slot.trim().length() > 0) slots.add(Integer.valueOf(slot.trim()));
				if (this.isNextValueSingle[i] && slots.size() > 0)
					addMeasurement(playList, slots.get(this.nextValueIndex[i]++ % slots.size()));
				else if (!this.isNextValueSingle[i]) for (int slot : slots)
					addMeasurement(playList, slot);
			}
			this.isNextValueSwitch[i] = isOn;
		}
	}

	/**
	 * thresholds passed and the sensors' own warning codes, each repeated no sooner than the warning cycle time
	 */
	private void addWarnings(ArrayList<Integer> playList, long now_ms) {
		for (int i = 0; i < WARNING_SLOTS.length; i++) {
			int value = this.points[WARNING_SLOTS[i]], limit = this.warningLimits[i] * Math.abs(WARNING_FACTORS[i]);
			// a low value counts once the sensor sends one, a stall once the speed was above it
			boolean isPassed = WARNING_FACTORS[i] < 0 ? value > 0 && value < limit : value > limit;
			if (this.warningLimits[i] > 0 && isPassed && (i != WARNING_STALL || this.maxPoints[WARNING_SLOTS[i]] > limit)) addWarning(playList, VOICE_WARNING + i, now_ms);
		}
		for (int i = 0; i < this.sensorWarningNumbers.length; i++) {
			if (this.isSensorWarnings && this.sensorWarningNumbers[i] > 0) addWarning(playList, this.sensorWarningNumbers[i], now_ms);
			this.sensorWarningNumbers[i] = 0; // a sensor sets its code again in each cycle its warning lasts
		}
	}

	private void addWarning(ArrayList<Integer> playList, int voiceNumber, long now_ms) {
		Long last_ms = this.lastWarnings_ms.get(voiceNumber);
		if (last_ms == null || now_ms - last_ms >= this.warningCycle_s * 1000L) {
			playList.add(voiceNumber);
			this.lastWarnings_ms.put(voiceNumber, now_ms);
		}
	}

	/**
	 * the values with a cycle time, each when its time has passed
	 */
	private void addCyclicAnnouncements(ArrayList<Integer> playList, long now_ms) {
		int first = SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX.ordinal();
		for (SwitchableAnnouncements announcement : SwitchableAnnouncements.values()) {
			int i = announcement.ordinal();
			if (i >= first && isSwitchedOn(announcement) && now_ms - this.lastAnnouncements_ms[i] >= this.switchableSettings[i] * 1000L) {
				addMeasurement(playList, CYCLIC_SLOTS[i - first]);
				this.lastAnnouncements_ms[i] = now_ms;
			}
		}
	}

	/**
	 * the vario tone from the climb slot (averaged over the integration time while the integral vario is on) beyond the
	 * climb and sink thresholds; climb and sink announced as they begin; the height on its delta, cycle and level
	 */
	private void updateVario(ArrayList<Integer> playList, long now_ms) {
		this.climbs.addLast(new long[] { now_ms, this.points[3] });
		while (this.climbs.size() > 1 && now_ms - this.climbs.getFirst()[0] >= this.varioIntegration_s * 1000L)
			this.climbs.removeFirst();
		long climb = this.points[3];
		if (this.isIntegralVario) {
			long sum = 0;
			for (long[] entry : this.climbs)
				sum += entry[1];
			climb = sum / this.climbs.size();
		}
		// thresholds are in 0.1 m/s, the slot in mm/s
		boolean isClimb = climb > this.climbThreshold * 100, isSink = climb < -this.sinkThreshold * 100;
		DataGatheringService.varioValue = this.isVario && (isClimb || isSink) ? (int) climb : 0;
		if (isClimb && !this.isClimbing && isSwitchedOn(SwitchableAnnouncements.IS_ANNOUNCEMENT_CLIMB)
				|| isSink && !this.isSinking && isSwitchedOn(SwitchableAnnouncements.IS_ANNOUNCEMENT_SINK)) addMeasurement(playList, 3);
		this.isClimbing = isClimb;
		this.isSinking = isSink;

		int height = this.points[6] / 1000;
		SwitchableAnnouncements heightCycle = climb >= 0 ? SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_POS : SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_NEG;
		int level = this.switchableSettings[SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_LEVEL.ordinal()];
		boolean isLevelPassed = isSwitchedOn(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_LEVEL) && height / level != this.lastHeightLevel;
		if (isLevelPassed) this.lastHeightLevel = height / level;
		boolean isDelta = isSwitchedOn(SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT)
				&& Math.abs(height - this.lastHeight) >= this.switchableSettings[SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT.ordinal()];
		boolean isCycle = isSwitchedOn(heightCycle) && now_ms - this.lastAnnouncements_ms[heightCycle.ordinal()] >= this.switchableSettings[heightCycle.ordinal()] * 1000L;
		if (isLevelPassed || isDelta || isCycle) {
			addMeasurement(playList, 6);
			this.lastHeight = height;
			this.lastAnnouncements_ms[heightCycle.ordinal()] = now_ms;
		}
	}

	/**
	 * total and run time, each when it passes a multiple of its trigger
	 */
	private void addTimes(ArrayList<Integer> playList) {
		for (int i = 0; i < this.timeTriggerCounts.length; i++) {
			int trigger_s = i == 0 ? this.totalTimeTrigger_s : this.runTimeTrigger_s;
			long count = trigger_s > 0 ? this.times[i] / 1000 / trigger_s : 0;
			if (count > this.timeTriggerCounts[i]) {
				playList.add(i == 0 ? VOICE_TOTAL_TIME : VOICE_RUN_TIME);
				addTime(playList, shownTime(i));
			}
			this.timeTriggerCounts[i] = count;
		}
	}

	/**
	 * @return seconds of times[i] as shown and spoken; the run time counts down from its start value if so set
	 */
	private long shownTime(int i) {
		return i == 1 && this.isCountDown ? this.countDownStart_s - this.times[1] / 1000 : this.times[i] / 1000;
	}

	/**
	 * a crossing of the start line by the GPS track, or a move of the lap counting switch, starts a series of laps or ends
	 * a lap that took at least the minimum lap time; a series ends after its counting time or maximum number of laps
	 */
	private void countLaps(ArrayList<Integer> playList, RecordSet recordSet, long now_ms) {
		boolean isCrossing;
		if (this.lapCountingMechanism == 1) {
			double[] position = { translateValue(recordSet.get(22), this.points[22] / 1000.0), translateValue(recordSet.get(23), this.points[23] / 1000.0) };
			isCrossing = this.startLine != null && this.lastPosition != null && this.points[22] != 0
					&& side(this.startLine[0], this.startLine[1], this.lastPosition) * side(this.startLine[0], this.startLine[1], position) < 0
					&& side(this.lastPosition, position, this.startLine[0]) * side(this.lastPosition, position, this.startLine[1]) < 0;
			if (this.points[22] != 0) this.lastPosition = position;
		}
		else {
			isCrossing = this.isLapSwitch && !this.isLapSwitchBefore;
		}
		this.isLapSwitchBefore = this.isLapSwitch;
		if (!isCrossing) return;

		LapDetails laps = LapDetails.getInstance();
		if (this.lapStart_ms == 0 || laps.size() >= this.lapCountMax || now_ms - this.lapSeriesStart_ms > this.lapCountingTime_s * 1000L) {
			laps.clear();
			this.lapSeriesStart_ms = this.lapStart_ms = now_ms;
		}
		else if (now_ms - this.lapStart_ms >= this.lapMinTime_s * 1000L) {
			laps.add(String.format(Locale.ENGLISH, "%.1f", (now_ms - this.lapStart_ms) / 1000.0));
			playList.add(VOICE_LAP);
			addWhole(playList, laps.size());
			addTime(playList, (now_ms - this.lapStart_ms) / 1000);
			this.lapStart_ms = now_ms;
		}
	}

	/**
	 * @return which side of the line a..b the point p lies on (sign), points as latitude/longitude
	 */
	private static double side(double[] a, double[] b, double[] p) {
		return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
	}

	/**
	 * name (if so set) and value of a measurement slot
	 */
	private void addMeasurement(ArrayList<Integer> playList, int slot) {
		if (this.isNameAnnouncement) playList.add(VOICE_NAME + slot);
		double value = this.points[slot] / 1000.0;
		if (value < 0) playList.add(VOICE_MINUS);
		long tenths = Math.round(Math.abs(value) * 10);
		addWhole(playList, tenths / 10);
		// small values keep their first decimal
		if (tenths < 100 && tenths % 10 != 0) {
			playList.add(VOICE_POINT);
			playList.add(HottDataViewer.numbers[(int) (tenths % 10)]);
		}
	}

	/**
	 * minutes and seconds
	 */
	private void addTime(ArrayList<Integer> playList, long seconds) {
		if (seconds < 0) playList.add(VOICE_MINUS);
		addWhole(playList, Math.abs(seconds) / 60);
		playList.add(VOICE_TIME_SEPARATOR);
		playList.add(HottDataViewer.numbers[(int) (Math.abs(seconds) % 60)]);
	}

	/**
	 * a whole number as thousands, hundreds and the rest 0..99
	 */
	private void addWhole(ArrayList<Integer> playList, long number) {
		if (number >= 1000) {
			addWhole(playList, number / 1000);
			playList.add(VOICE_THOUSAND);
			number %= 1000;
			if (number == 0) return;
		}
		if (number >= 100) {
			playList.add(HottDataViewer.numbers[(int) (number / 100)]);
			playList.add(VOICE_HUNDRED);
			number %= 100;
			if (number == 0) return;
		}
		playList.add(HottDataViewer.numbers[(int) number]);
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
		if (this.isTotalTime) this.times[0] += delta_ms;
		if (this.isRxTxSignal && this.isRunTime) this.times[1] += delta_ms;
	}

	/**
	 * fill the service's table lists for the rows of the current measurement list (rows 22..25 have no min/max) and its
	 * announcements
	 */
	private void updateServiceValues(RecordSet recordSet, ArrayList<Integer> playList) {
		ArrayList<String> ordinals = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> mins = new ArrayList<String>();
		ArrayList<String> maxs = new ArrayList<String>();
		for (Short ordinal : this.viewer.getTableRowMeasurementOrdinals()) {
			ordinals.add(ordinal.toString());
			if (ordinal == TABLE_TIME_ORDINAL_TOTAL || ordinal == TABLE_TIME_ORDINAL_RUN) {
				values.add(Long.toString(shownTime(ordinal - TABLE_TIME_ORDINAL_TOTAL))); // seconds, as the rows' unit says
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
			DataGatheringService.announcements.clear();
			DataGatheringService.announcements.addAll(playList);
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
