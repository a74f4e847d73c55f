/*
 * Polls a telemetry receiver and its sensors over a USB serial port or an input/output stream
 * pair, and decodes each answer into an array of scaled integers. For Protocol.TYPE_115200,
 * sendCmd frames a two-byte request with counters and a CRC16, and getData(byte[]) checks the
 * reply's CRC. For TYPE_19200_V4, getData(boolean) writes a query byte and then a sensor byte, and
 * checks the reply's begin and end markers. setSensorType must come before each request because it
 * sizes the buffers; detectSensorType sets the sensor flags that getSensorBinData polls by, and
 * convertDataBytes decodes the replies. The error count, gathering flag, switch states and text
 * button are static, so all instances share one copy of each.
 */
package gde.device.meltetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.meltetor.hott.viewer.HottDataViewer;
import com.meltetor.hott.viewer.Preferences;
import com.meltetor.hott.viewer.R;
import com.meltetor.hott.viewer.SerialDataGatherer;
import com.meltetor.hott.viewer.XmitterSwitchPreference;

import gde.GDE;
import gde.data.Record;
import gde.data.RecordSet;
import gde.device.BaseDevice;
import gde.device.FormatTypes;
import gde.device.IDevice;
import gde.device.InputTypes;
import gde.device.MeasurementType;
import gde.device.ObjectFactory;
import gde.device.PropertyType;
import gde.exception.DataInconsitsentException;
import gde.io.DataParser;
import gde.utils.Checksum;
import gde.utils.StringHelper;
import gde.utils.WaitTimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import me.drakeet.support.toast.ToastCompat;

/**
 * Besides serial polling, the device interface methods parse the measurement definitions loaded
 * from string resources into names, units, visibilities and colours for the viewer.
 */
public class HoTTAdapter extends BaseDevice implements IDevice {
  static final String CLASS = "HoTTAdapter";
  
  public final static String PROTOCOL_TYPE = "protocol_type";
	/**
	 * Each constant keeps the text shown for it; fromValue maps that text back to the constant,
	 * and valuesAsStingArray lists the texts in declaration order.
	 */
	public enum Protocol {
		TYPE_19200_V3("19200 V3"), TYPE_19200_V4("19200 V4"), TYPE_115200("115200");
		
		final String value;
		
		Protocol(String value) {
			this.value = value;
		}
		
		public String value() {
			return this.value;
		}
		
		/**
		 * Matching is exact and case sensitive. An unknown text, or null, finishes the loop
		 * without a match and throws IllegalArgumentException carrying that text.
		 */
		public static Protocol fromValue(String v) {
			for (Protocol c : Protocol.values()) {
				if (c.value.equals(v)) {
					return c;
				}
			}
			throw new IllegalArgumentException(v);
		}
		
		/**
		 * The texts are joined with ';' and split again, giving {"19200 V3", "19200 V4",
		 * "115200"}; split drops the trailing empty piece left after the last separator.
		 */
		public static String [] valuesAsStingArray() {
			StringBuilder sb = new StringBuilder();
			for (Protocol c : Protocol.values()) {
				sb.append(c.value).append(";");
			}
			return sb.toString().split(";");
		}
	};

	/**
	 * Shared error ceiling. getData and getTextData give up once xferErrors exceeds 25, while read
	 * gives up when it reaches 25. Each of them clears isDataGatheringActive before throwing
	 * IOException.
	 */
	final static int						XFER_ERROR_LIMIT	= 25;
	
	/**
	 * Markers framing 19200 answers. getData(boolean) expects the binary begin marker at buffer[2]
	 * and DATA_END in the second-last byte; getTextData expects the same layout with the text
	 * begin marker.
	 */
	final static byte DATA_BEGIN_TEXT		= (byte) 0x7B;	//123
	static         byte DATA_BEGIN_BIN		= (byte) 0x7C;	//124
	final static byte DATA_END        	= (byte) 0x7D;  //125
	/**
	 * Requests per sensor and poll. With 1, the 115200 loops of QUERY_CYCLE_COUNT - 1 run zero
	 * times, so each sensor gets one request. The 19200 V4 loops run once and add one discarded
	 * answer, and the slave loop of QUERY_CYCLE_COUNT - 2 runs zero times.
	 */
	protected static int    QUERY_CYCLE_COUNT = 1;
	/**
	 * Minimum pause between requests. detectSensorType overwrites it with 5 ms for 115200 and 200
	 * ms otherwise, and getData(boolean) waits only for whatever part of it has not yet elapsed
	 * since the previous request.
	 */
	protected static int    QUERY_GAP_MS    = 10;

	/**
	 * Answer timeout passed to read, which polls in 20 ms steps, so 1000 ms allows 50 polls.
	 * detectSensorType sets 400 ms when a USB port is open.
	 */
	protected static int 		TIMEOUT_MS=1000;
	/**
	 * Wait per 14 answer bytes that read applies before polling; for a 55-byte answer and 15 ms
	 * this is 15 * 55 / 14 = 58 ms in integer arithmetic.
	 */
	protected static int 		WAIT_AFTER_WRITE=15;

	/**
	 * During 19200 V4 detection, byte 15 of the third answer is compared with these codes to
	 * confirm which sensor replied.
	 */
	final static byte	ANSWER_SENSOR_GENERAL_19200 = (byte) 0xD0; //208
	final static byte ANSWER_SENSOR_ELECTRIC_19200= (byte) 0xE0; //224
	/**
	 * Text sensor code; its value equals ANSWER_SENSOR_MOTOR_DRIVER_19200, and setSensorType
	 * treats it as a text code.
	 */
	public 	  final static byte TEXT_SPEED_CONTROL_19200	  = (byte) 0xC0; //192
	final static byte ANSWER_SENSOR_VARIO_19200 	= (byte) 0x90;	//144
	final static byte ANSWER_SENSOR_MOTOR_DRIVER_19200= (byte) 0xC0; //192  
	/**
	 * Button codes that getSensorTextData ORs into the sensor byte of a text request;
	 * TEXT_BUTTON_INUSE_19200 holds the one used for the next text query.
	 */
	public 		final static byte TEXT_BUTTON_ESC_19200				= (byte) 0x07; //7
	public 		final static byte TEXT_BUTTON_SET_19200				= (byte) 0x09; //9
	public 		final static byte TEXT_BUTTON_DEC_19200				= (byte) 0x0B;	//11
	public 		final static byte TEXT_BUTTON_INC_19200				= (byte) 0x0D;	//13
	public 		final static byte TEXT_BUTTON_INC_DEC_19200		= (byte) 0x0E;	//14
	final static byte ANSWER_SENSOR_GPS_19200     = (byte) 0xA0; //160

  /**
   * Sensor codes for text queries. setSensorType recognises them, sizes the buffers for a 173-byte
   * text answer and records the code in actualSensorType.
   */
  public 		final static byte TEXT_RECEIVER_DATA_19200    = (byte) 0x00; //0
  public 		final static byte TEXT_VARIO_DATA_19200       = (byte) 0x90; //144
  public 		final static byte TEXT_GPS_DATA_19200         = (byte) 0xA0; //160
  public 		final static byte TEXT_ELECTRIC_DATA_19200    = (byte) 0xE0; //224
  public 		final static byte TEXT_GENERAL_DATA_19200     = (byte) 0xD0; //208
  /**
   * Not final: setTextButtonToUseOnce replaces it, and getSensorTextData sets it back to 0x0F
   * after use.
   */
  static         byte TEXT_BUTTON_INUSE_19200   = (byte) 0x0F; //15

  /**
   * Second byte of a 115200 request. getData(byte[]) stores that byte at buffer[0], and
   * convertDataBytes switches on buffer[0], so these codes identify the answer.
   */
  final static byte SENSOR_TYPE_RECEIVER_115200 = (byte)0x34;      //52
  final static byte SENSOR_TYPE_VARIO_115200    = (byte)0x37;      //55
  final static byte SENSOR_TYPE_GPS_115200      = (byte)0x38;      //56
  final static byte SENSOR_TYPE_GENERAL_115200  = (byte)0x35;      //53
  final static byte SENSOR_TYPE_ELECTRIC_115200 = (byte)0x36;      //54
  final static byte SENSOR_TYPE_MOTOR_DRIVER_115200 = (byte)0x39;  //57

  /**
   * Warning request codes; setSensorType sizes each reply as a 10-byte answer in an 11-byte block.
   */
  final static byte REQUEST_SENSOR_WARNING_115200 = (byte) 0x55;		  // 85
  final static byte REQUEST_MODEL_WARNING_115200 = (byte) 0x51;		    // 81

  /**
   * Sensor bytes written after QUERY_SENSOR_DATA on the 19200 V4 line. In slave mode,
   * checkSignature compares the byte before the begin marker with them to tell which sensor is
   * talking.
   */
  final static byte SENSOR_TYPE_RECEIVER_19200 	= (byte)0x80;		      //-128
  final static byte SENSOR_TYPE_VARIO_19200     = (byte)0x89;         //-119
  final static byte SENSOR_TYPE_GPS_19200     	= (byte)0x8A;			  //-118
  final static byte SENSOR_TYPE_GENERAL_19200 	= (byte)0x8D;		    //-115
  final static byte SENSOR_TYPE_ELECTRIC_19200 	= (byte)0x8E;		    //-114
  final static byte SENSOR_TYPE_MOTOR_DRIVER_19200=(byte)0x8C;		    //-116

	/**
	 * First byte of every 19200 binary request; getData(boolean) also records it, or its echo, in
	 * buffer[0].
	 */
	final static byte[]	QUERY_SENSOR_DATA							= new byte[] {(byte)0x80/*-128*/};
  /**
   * First byte of a 19200 text request, sent by getTextData in place of QUERY_SENSOR_DATA.
   */
  final static byte[] QUERY_TEXT_DATA              = new byte[] {(byte)0x7F};// 127

  /**
   * Two-byte 115200 commands, placed by prepareCmdBytes at positions 5 and 6 of a 9-byte frame.
   * The first of them is used only by isRxTxSignal, whose reply is read into answerDBM.
   */
  final static byte[] QUERY_SENSOR_DATA_DBM						= new byte[] {(byte)0x04, (byte)0x33};  //51
	final static byte[] QUERY_SENSOR_DATA_RECEIVER         	= new byte[] {(byte)0x04, (byte)0x34};  //52
  final static byte[] QUERY_SENSOR_DATA_VARIO           	= new byte[] {(byte)0x04, (byte)0x37};  //55
	final static byte[] QUERY_SENSOR_DATA_GPS              	= new byte[] {(byte)0x04, (byte)0x38};  //56
  final static byte[] QUERY_SENSOR_DATA_GENERAL         	= new byte[] {(byte)0x04, (byte)0x35};  //53
  final static byte[] QUERY_SENSOR_DATA_ELECTRIC        	= new byte[] {(byte)0x04, (byte)0x36};  //54
  final static byte[] QUERY_SENSOR_DATA_MOTOR_DRIVER     	= new byte[] {(byte)0x04, (byte)0x39};  //57

  final static byte REQUEST_SERVO_POSITION_115200 = (byte)0x40;		// 64
  final static byte REQUEST_SWITCHES_115200       = (byte)0x41;		// 65
  final static byte REQUEST_CONTROL_1_115200      = (byte)0x42;		// 66
  final static byte REQUEST_CONTROL_2_115200      = (byte)0x43;		// 67
  

  /**
   * Control and warning commands built from the request codes, so each command's second byte
   * equals the code that setSensorType sizes for.
   */
  final static byte[] QUERY_SWITCHES              = new byte[] { 0x04,REQUEST_SWITCHES_115200 };
  final static byte[] QUERY_SERVO_POSITIONS       = new byte[] { 0x04,REQUEST_SERVO_POSITION_115200 };
  final static byte[] QUERY_CONTROL_POSITIONS1    = new byte[] { 0x04,REQUEST_CONTROL_1_115200 };
  final static byte[] QUERY_CONTROL_POSITIONS2    = new byte[] { 0x04,REQUEST_CONTROL_2_115200 };
  final static byte[] QUERY_MODEL_WARNING         = new byte[] { 0x04,REQUEST_MODEL_WARNING_115200 };
  final static byte[] QUERY_SENSOR_WARNING        = new byte[] { 0x04,REQUEST_SENSOR_WARNING_115200 };

  /**
   * Last known states of 16 S, 8 G and 8 L switches, indexed by switch number minus one.
   * setSwitchS, setSwitchG and setSwitchL each update at most one entry per call.
   */
  final static boolean[] isSwitchS = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false };
  final static boolean[] isSwitchG = new boolean[] { false, false, false, false, false, false, false, false };
  final static boolean[] isSwitchL = new boolean[] { false, false, false, false, false, false, false, false };

  /**
   * Set by setPreferencesOpen. While it is false and both query optimisation and lap counting are
   * on, getSensorBinData skips the control queries.
   */
  protected static boolean isPreferencesOpen = false;
  /**
   * Handshake with getSensorTextData. setSensorType sets isSensorChanged for a text code, and
   * setTextButtonToUseOnce sets isButtonChanged. The text query clears each flag that is set, or
   * restores the stored default when it is not.
   */
  protected static boolean isSensorChanged = false;
  protected static boolean isButtonChanged = false;
  /**
   * Last text sensor code passed to setSensorType; getSensorTextData starts each text request from
   * it.
   */
  protected static byte actualSensorType = 0;
  /**
   * Detected sensors in the order receiver, vario, GPS, general, electric, motor driver, the same
   * order as sensorWarningNumbers; getSensorTypes returns this array.
   */
  protected static boolean[] isSensorType = new boolean[] { false, false, false, false, false, false };

	/**
	 * PRIO_SENSOR and the SENSOR_*_VALUES choices are reloaded from the preferences by each
	 * constructor. A value selects which sensor's branch in convertDataBytes may fill the shared
	 * slots: 2 GPS, 3 general, 4 electric, 5 motor driver. A sensor also writes those slots when
	 * none of its competing sensors is flagged.
	 */
	protected static int PRIO_SENSOR = 1; // 1 Vario, 2 GPS
	static int SENSOR_SPEED_VALUES = 2;
	static int SENSOR_RPM_VALUES = 5;
	static int SENSOR_POWER_VALUES = 5;
	static int SENSOR_EXTRA_VOLTAGE_TEMPERATURE = 5;
	static int SENSOR_BATTERY_VALUES = 3;
	/**
	 * In slave mode the 19200 V4 reads only listen and never write, and the 115200 branch of
	 * getSensorBinData refuses with an IOException.
	 */
	protected static boolean IS_SLAVE_MODE = false;

	
  /**
   * Transfer error count shared by read, getData and getTextData. Any block those methods return
   * resets it to 0, and detectSensorType also resets it after probing.
   */
  protected static int xferErrors = 0;
  /**
   * Cleared when a write fails, when the error limit is reached and by cancelGathererLoop; the
   * polling branches do nothing while it is false.
   */
  protected static boolean isDataGatheringActive;
  protected static boolean isTextGatheringActive = false;

	final static byte[] ANSWER = new byte[1];
	/**
	 * Receive buffer that setSensorType replaces with one sized for the expected answer.
	 * getData(boolean) and getTextData read into it directly, while getData(byte[]) only uses its
	 * length.
	 */
	byte[] ANSWER_DATA	= new byte[57];
	/**
	 * 234-byte reply to the signal-level command; isRxTxSignal averages its bytes 157 to 231.
	 */
	byte[] answerDBM				= new byte[234];
	/**
	 * Length of the block returned by the getData methods, set by setSensorType to the answer
	 * length plus the one or two prefix bytes.
	 */
	int DATA_LENGTH=57;
	/**
	 * One-element array, so the current sensor byte can be passed straight to write.
	 */
	byte[] SENSOR_TYPE={(byte)0x80};// -128; //sensor type id for binary protocol

	/**
	 * Holds the first 7 bytes of a framed command between prepareCmdBytes and the first write in
	 * sendCmd.
	 */
	final static byte[] cmd1 = new byte[7];
	final static byte[] cmd2 = new byte[2];
	/**
	 * Frame counters. prepareCmdBytes increments cntUp and decrements cntDown before each frame,
	 * so the first frame carries 1 and 0xFE.
	 */
	byte cntUp = 0;
	byte cntDown = -1;

	/**
	 * Picks the branch in detectSensorType, getSensorBinData, setSensorType and convertDataBytes.
	 * TYPE_19200_V3 has no case of its own: detectSensorType runs the 115200 probes for it, and
	 * the other methods skip it.
	 */
	protected Protocol protocolType = Protocol.TYPE_19200_V4;
	/**
	 * Counts completed reads. Once it reaches 200 outside detection, getData(boolean) and
	 * getTextData reopen the USB port, which sets the count back to 0.
	 */
	protected int receiveLoopCounter = 0;
  /**
   * Smoothed signal level and the weight given to the old value: new = (last * 4 + current) / 5,
   * so last -60000 and current -70000 give -62000.
   */
  protected int lastRx_dbm = 0;
	protected int rxAbsorptioLevel = 4;
  /**
   * Last answer block kept after each query. setSwitchS, setSwitchG and setSwitchL read it, so
   * their results are meaningful only right after a control-1 answer has been stored here.
   */
  byte[] dataBuffer;
  /**
   * 8 lines of 21 characters, copied from a text answer starting at buffer offset 5.
   */
  protected byte[] tempTextData = new byte[168];
  final HottDataViewer dataViewerContext;

  /**
   * Overwritten by the constructor with the number of supported measurements.
   */
  protected int sensorDataSize = 27;

	/**
	 * When usbSerialPort is set, read and write use it; otherwise they use the two streams.
	 * simulationDataReader feeds getSensorBinData while isSimulation is true.
	 */
	protected InputStream										btInStream;
	protected OutputStream									btOutStream;
	protected UsbSerialDevice								usbSerialPort;
	protected BufferedReader								simulationDataReader;
  
  /**
   * Filled by convertDataBytes from the warning bits of each answer; a stored number stays until a
   * later answer overwrites it.
   */
  protected int[] sensorWarningNumbers=new int[6];// 0 receiver, 1 vario, 2 GPS, 3 GAM, 4 EAM, 5 ESC
  /**
   * Allows one re-query after a TimeoutException. A second consecutive timeout is rethrown and
   * clears the flag, and any successful query clears it too.
   */
  boolean isQueryRetry = false;
  /**
   * True while detectSensorType runs, so the 200-read port reset does not interrupt probing.
   */
  boolean isDetectingSensors = false;
  /**
   * Remembered states of the music switches, captured during the first 10 seconds of control data
   * and flipped by sendSwitchChangedMessageMusic each time a change is reported.
   */
  private boolean isMusic1 = false;
  private boolean isMusic2 = false;
  private boolean isMusic3 = false;
  private boolean isMusic4 = false;
  private boolean isMusic5 = false;
  private boolean isMusic6 = false;
  private boolean isMusic7 = false;
  private boolean isMusic8 = false;
  /**
   * Time of the first good control answer. isSettled latches once 10 seconds have passed since
   * then, and only after that are switch changes reported.
   */
  private long startTime = 0;
  private boolean isSettled = false;
	/**
	 * System.nanoTime of the last request, used by getData(boolean) and getTextData to keep the
	 * minimum gap between requests.
	 */
	protected long lastRequestTime_ns = 0;

  /**
   * Set from byte 26 of a control-2 answer. Each flag is true only for its exact value, so a byte
   * with two bits set leaves all of them false.
   */
  protected boolean isTransnitterVoltageLow = false;
  protected boolean isThrottleHigh = false;
  protected boolean isStickNoMovement = false;
  protected boolean isTelemetryWarning = false;
  protected boolean isTrainerNoSignal = false;

  /**
   * Signal judgement, updated after each receiver answer in getSensorBinData.
   */
  protected boolean isRxTxSignal = true;
  /**
   * isQuerySwitchSupport becomes true once a control-1 answer passes its CRC during detection;
   * isQuerySwitchSupportTested limits that probe to one per adapter.
   */
  protected boolean isQuerySwitchSupport = false;
  protected boolean isQuerySwitchSupportTested = false;
  protected boolean isQueryOptimizationEnabled = false;
  protected boolean isSwitchLapCounting = false;
  /**
   * Last GPS height accepted by convertDataBytes; while it is nonzero, a later height of exactly 0
   * is rejected.
   */
  protected int lastValidHeight = 0;
  protected boolean isSimulation = false;
  /**
   * Sensor numbers 1 to 5 in polling order; each poll queries the sensor named by the first
   * element and then moves that element to the end. Vector.firstElement throws
   * NoSuchElementException on an empty ring, outside any catch, so the ring must hold an element
   * whenever any of sensors 1 to 5 is flagged.
   */
  protected Vector<Integer> queryRing = new Vector<Integer>();

  /**
   * The S, G and L strings read like "S05   changed", with the two-digit number of the first
   * changed switch and "00" meaning none changed; getSensorBinData checks characters 1 and 2.
   */
  protected boolean isSwitchChanged = false;
  protected int switchChangedS = 0;
  protected int switchChangedG = 0;
  protected int switchChangedL = 0;
  protected String switchS = "";
  protected String switchG = "";
  protected String switchL = "";
  
  /**
   * Copies the preference-driven sensor choices into the static fields, then builds the two
   * measurement lists from string resources and creates one MeasurementType per supported
   * measurement.
   */
  public HoTTAdapter(HottDataViewer currentContext) {
    this.dataViewerContext = currentContext;
    // A new adapter starts without switch-query support, so detectSensorType probes for it again.
    this.isQuerySwitchSupport = false;
    this.isQuerySwitchSupportTested = false;

    PRIO_SENSOR = Preferences.getPrioSensor(this.dataViewerContext);
		SENSOR_POWER_VALUES = Preferences.getSensor4PowerValues(this.dataViewerContext);
		SENSOR_RPM_VALUES = Preferences.getSensor4RpmValues(this.dataViewerContext);
		SENSOR_SPEED_VALUES = Preferences.getSensor4SpeedValues(this.dataViewerContext);
		SENSOR_BATTERY_VALUES = Preferences.getSensor4BatteryValues(this.dataViewerContext);
		SENSOR_EXTRA_VOLTAGE_TEMPERATURE = Preferences.getSensor4ExtraVoltageTemperature(this.dataViewerContext);

    final Resources resources = currentContext.getResources();
    String[] measuredVal = new String[]{
        resources.getString(R.string.Measurement00), resources.getString(R.string.Measurement01), 
        resources.getString(R.string.Measurement02), resources.getString(R.string.Measurement03), 
        resources.getString(R.string.Measurement04), resources.getString(R.string.Measurement05), 
        resources.getString(R.string.Measurement06), resources.getString(R.string.Measurement07), 
        resources.getString(R.string.Measurement08), resources.getString(R.string.Measurement09), 
        resources.getString(R.string.Measurement10), resources.getString(R.string.Measurement11), 
        resources.getString(R.string.Measurement12), resources.getString(R.string.Measurement13), 
        resources.getString(R.string.Measurement14), resources.getString(R.string.Measurement15), 
        resources.getString(R.string.Measurement16), resources.getString(R.string.Measurement17), 
        resources.getString(R.string.Measurement18), resources.getString(R.string.Measurement19), 
        resources.getString(R.string.Measurement20), resources.getString(R.string.Measurement21), 
        resources.getString(R.string.Measurement22), resources.getString(R.string.Measurement23), 
        resources.getString(R.string.Measurement24a), resources.getString(R.string.Measurement25a), 
        resources.getString(R.string.Measurement26a)
    };
    
    // Both measurement lists are rebuilt on every construction; sensorDataSize then follows the
    // number of supported entries.
    SUPPORTED_MEASUREMENTS = new ArrayList<String>(Arrays.asList(measuredVal));
    this.sensorDataSize = SUPPORTED_MEASUREMENTS.size();
    
    String[] measuredVal1 = new String[]{
	        resources.getString(R.string.InitialConfig00), resources.getString(R.string.InitialConfig01), 
	        resources.getString(R.string.InitialConfig02), resources.getString(R.string.InitialConfig03), 
	        resources.getString(R.string.InitialConfig04), resources.getString(R.string.InitialConfig05), 
	        resources.getString(R.string.InitialConfig06), resources.getString(R.string.InitialConfig07), 
	        resources.getString(R.string.InitialConfig08), resources.getString(R.string.InitialConfig09), 
	        resources.getString(R.string.InitialConfig10), resources.getString(R.string.InitialConfig11), 
	        resources.getString(R.string.InitialConfig12), resources.getString(R.string.InitialConfig13), 
	        resources.getString(R.string.InitialConfig14), resources.getString(R.string.InitialConfig15), 
	        resources.getString(R.string.InitialConfig16), resources.getString(R.string.InitialConfig17), 
	        resources.getString(R.string.InitialConfig18), resources.getString(R.string.InitialConfig19), 
	        resources.getString(R.string.InitialConfig20), resources.getString(R.string.InitialConfig21), 
	        resources.getString(R.string.InitialConfig22), resources.getString(R.string.InitialConfig23), 
	        resources.getString(R.string.InitialConfig24), resources.getString(R.string.InitialConfig25), 
	        resources.getString(R.string.InitialConfig26)
	    };
    
    // Each configuration entry supplies the visibility in field 1 and an "r,g,b" colour in field 2
    // for getMeasurementVisibilities and getMeasurementColors.
    MEASUREMENT_CONFIGURATIONS = new ArrayList<String>(Arrays.asList(measuredVal1));
    
    for (String name : this.getSupportedMeasurements()) {
      MeasurementType measurement = new ObjectFactory().createMeasurementType();
      // Each entry is read as three leading characters, the name, one separator character and the
      // unit in square brackets. The ';'-separated fields at index 2 to 6 hold active, factor,
      // offset, reduction and the sync scale reference. An entry without brackets or with too few
      // fields throws from the constructor.
      measurement.setName(name.substring(3, name.lastIndexOf("[")-1));
      measurement.setUnit(name.substring(name.lastIndexOf("[") + 1, name.lastIndexOf("]")));
      String[] valArray = name.split(";");
      measurement.setActive(Boolean.valueOf(valArray[2]));
      measurement.setFactor(Double.valueOf(valArray[3]));
      measurement.setOffset(Double.valueOf(valArray[4]));
      measurement.setReduction(Double.valueOf(valArray[5]));
      measurement.setSyncScaleReference(Integer.valueOf(valArray[6]));
      this.measurements.add(measurement);
    }

    LOGGER_FILES_DIR = "HottViewer/";
  }

	/** 
	 * detecting which sensor is in use, the result is set into the given buffer
	 * @param isSensorBuffer
	 */
  protected void detectSensorType(boolean[] isSensorBuffer) throws Exception {
    // Probes only the sensors whose flag is still false, so a caller can pass an earlier result
    // and look only for the rest. Each probe swallows its own exception, so one silent sensor does
    // not stop the others.
    isDetectingSensors = true;
    // Probing timing: 115200 gets 5 ms gaps and waits, 19200 gets 200 ms gaps and 15 ms waits, and
    // USB reads time out after 400 ms instead of 1000 ms. These static values stay in force for
    // the polling that follows.
    QUERY_GAP_MS = this.protocolType == Protocol.TYPE_115200 ? 5 : 200;
    WAIT_AFTER_WRITE = this.protocolType == Protocol.TYPE_115200 ? 5 : 15;
    TIMEOUT_MS = this.usbSerialPort != null ? 400 : 1000;

    // In simulation, receiver, vario, GPS and general are reported present without touching the
    // port.
    if (this.isSimulation) {
      isSensorBuffer[0] = true;
      isSensorBuffer[1] = true;
      isSensorBuffer[2] = true;
      isSensorBuffer[3] = true;
      isSensorBuffer[4] = false;
      isSensorBuffer[5] = false;
    }
    else {
      switch (this.protocolType) {
      // The default label sits before case TYPE_115200, so TYPE_19200_V3, which has no case, runs
      // the 115200 probes.
      default:
      case TYPE_115200:
  	    //speed control
  	    if (!isSensorBuffer[5]) {
  	      try {
  	        if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ SpeedControler");
  	        // Each probe sizes the buffers with setSensorType, sends the request twice and
  	        // discards those answers, and judges only the third. A CRC-valid answer with a nonzero
  	        // key field counts as present.
  	        setSensorType(SENSOR_TYPE_MOTOR_DRIVER_115200);
  	        getData(QUERY_SENSOR_DATA_MOTOR_DRIVER); 
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        getData(QUERY_SENSOR_DATA_MOTOR_DRIVER);
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        dataBuffer = getData(QUERY_SENSOR_DATA_MOTOR_DRIVER);
  	        // Present when the 16-bit value at offset 22 or at offset 10 is nonzero.
  	        if (isCheckSumOK(4, dataBuffer)) isSensorBuffer[5] = StringHelper.parse2Short(dataBuffer, 22) != 0 || StringHelper.parse2Short(dataBuffer, 10) != 0;
  	        WaitTimer.delay(QUERY_GAP_MS);
 	        }
  	      catch (Exception e) {
  	        //skip data and try next device
  	      }
  	    }

  	    //electric
  	    if (!isSensorBuffer[4]) {
  	      try {
  	        if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Electric");
  	        setSensorType(SENSOR_TYPE_ELECTRIC_115200);
  	        getData(QUERY_SENSOR_DATA_ELECTRIC); 
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        getData(QUERY_SENSOR_DATA_ELECTRIC); 
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        dataBuffer = getData(QUERY_SENSOR_DATA_ELECTRIC);
  	        if (isCheckSumOK(4, dataBuffer)) isSensorBuffer[4] = StringHelper.parse2Short(dataBuffer, 50) != 0 || StringHelper.parse2Short(dataBuffer, 42) != 0 || StringHelper.parse2Short(dataBuffer, 44) != 0;
  	        WaitTimer.delay(QUERY_GAP_MS);
  	      }
  	      catch (Exception e) {
  	        //skip data and try next device
  	      }
  	    }

  	    //general
  	    if (!isSensorBuffer[3]) {
  	      try {
  	        if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ General");
  	        setSensorType(SENSOR_TYPE_GENERAL_115200); 
  	        getData(QUERY_SENSOR_DATA_GENERAL);
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        getData(QUERY_SENSOR_DATA_GENERAL); 
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        dataBuffer = getData(QUERY_SENSOR_DATA_GENERAL); 
  	        if (isCheckSumOK(4, dataBuffer)) isSensorBuffer[3] = StringHelper.parse2Short(dataBuffer, 36) != 0 || StringHelper.parse2Short(dataBuffer, 26) != 0 || StringHelper.parse2Short(dataBuffer, 28) != 0;
  	        WaitTimer.delay(QUERY_GAP_MS);
  	      }
  	      catch (Exception e) {
  	        //skip data and try next device
  	      }
  	    }

  	    //gps
  	    if (!isSensorBuffer[2]) {
  	      try {
  	        if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ GPS");
  	        setSensorType(SENSOR_TYPE_GPS_115200); 
  	        getData(QUERY_SENSOR_DATA_GPS);
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        getData(QUERY_SENSOR_DATA_GPS); 
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        dataBuffer = getData(QUERY_SENSOR_DATA_GPS); 
  	        if (isCheckSumOK(4, dataBuffer)) isSensorBuffer[2] = dataBuffer[31] != 0 || ((dataBuffer[16] != 0 && dataBuffer[17] != 0) && (dataBuffer[20] != 0 && dataBuffer[21] != 0));
  	        WaitTimer.delay(QUERY_GAP_MS);
  	      }
  	      catch (Exception e) {
  	        //skip data and try next device
  	      }
  	    }

  	    //vario
  	    if (!isSensorBuffer[1]) {
  	      try {
  	        if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Vario");
  	        setSensorType(SENSOR_TYPE_VARIO_115200);
  	        getData(QUERY_SENSOR_DATA_VARIO); 
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        getData(QUERY_SENSOR_DATA_VARIO); 
  	        WaitTimer.delay(QUERY_GAP_MS);
  	        dataBuffer = getData(QUERY_SENSOR_DATA_VARIO); 
  	        if (isCheckSumOK(4, dataBuffer)) isSensorBuffer[1] = StringHelper.parse2Short(dataBuffer, 10) != 0 || dataBuffer[16] != 0;
  	        WaitTimer.delay(QUERY_GAP_MS);
  	      }
  	      catch (Exception e) {
  	        //skip data and try next device
  	      }
  	    }

  	    // Any sensor answer implies a working receiver, so the receiver probe is skipped in that
  	    // case.
  	    if (isSensorBuffer[1] || isSensorBuffer[2] || isSensorBuffer[3] || isSensorBuffer[4] || isSensorBuffer[5]) isSensorBuffer[0] = true;

  	    //receiver
  	    if (!isSensorBuffer[0]) {
  	      try {
  	        if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Receiver");
  	        setSensorType(SENSOR_TYPE_RECEIVER_115200);
  				  // The receiver probe waits twice the gap before and between its requests.
  				  WaitTimer.delay(QUERY_GAP_MS*2);
  	        getData(QUERY_SENSOR_DATA_RECEIVER);
  	        WaitTimer.delay(QUERY_GAP_MS*2);
  	        getData(QUERY_SENSOR_DATA_RECEIVER);
  	        WaitTimer.delay(QUERY_GAP_MS*2);
  	        dataBuffer = getData(QUERY_SENSOR_DATA_RECEIVER);
  	        // Present only when both byte 17 and byte 15 are nonzero.
  	        if (isCheckSumOK(4, dataBuffer)) isSensorBuffer[0] = dataBuffer[17] != 0 && dataBuffer[15] != 0;
  	        WaitTimer.delay(QUERY_GAP_MS);
  	      }
  	      catch (Exception e) {
  	        //skip data and try next device
  	      }
  	    }
  	    
		  //check switch query support
  	    this.isQueryOptimizationEnabled = Preferences.isQueryOptimizationEnabled(this.dataViewerContext);
  	    
  	    // The control-1 query is tried up to three times, stopping at the first answer whose CRC
  	    // is valid; the result is kept for the life of the adapter.
  	    if (!this.isQuerySwitchSupportTested) {
  		    if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Control 1");
  				setSensorType(REQUEST_CONTROL_1_115200 );
  				for (int i = 0; i < 3 && !this.isQuerySwitchSupport; i++) {
  					try {this.isQuerySwitchSupport = isCheckSumOK(4, (dataBuffer = getData(QUERY_CONTROL_POSITIONS1)));} catch (Exception e) {/* ignore */}
  					WaitTimer.delay(QUERY_GAP_MS);
  				}
  				this.isQuerySwitchSupportTested = true;
  	    }
        break;

      case TYPE_19200_V4:
  	    //vario
  			if (!isSensorBuffer[1]) {
  	    	try {
  	        if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Vario");
  	    		setSensorType(SENSOR_TYPE_VARIO_19200);
  				  // Two unchecked reads clear out stale answers. getData(true) then checks the
  				  // markers, and byte 15 must carry the sensor's answer code.
  				  getData(false);
  	    		getData(false);
  				  isSensorBuffer[1] = getData(true)[15] == ANSWER_SENSOR_VARIO_19200;
  	    	}
  	    	catch (Exception e) {
  	    		//skip data and try next sensor
  	    	}
  			}

  			//gps
  			if (!isSensorBuffer[2]) {
  				try {
            if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ GPS");
  					setSensorType(SENSOR_TYPE_GPS_19200);
  					getData(false);
    				getData(false);
  					isSensorBuffer[2] = getData(true)[15] == ANSWER_SENSOR_GPS_19200; 
  				}
  				catch (Exception e) {
  					//skip data and try next sensor
  				}
  			}

  			//general
  			if (!isSensorBuffer[3]) {
  				try {
            if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ General");
  					setSensorType(SENSOR_TYPE_GENERAL_19200);
  					getData(false);
    				getData(false);
  					isSensorBuffer[3] =  getData(true)[15] == ANSWER_SENSOR_GENERAL_19200; 
  				}
  				catch (Exception e) {
  					//skip data and try next sensor
  				}
  			}

  			//electric
  			if (!isSensorBuffer[4]) {
  				try {
            if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Electric");
  					setSensorType(SENSOR_TYPE_ELECTRIC_19200);
  					getData(false);
    				getData(false);
  					isSensorBuffer[4] = getData(true)[15] == ANSWER_SENSOR_ELECTRIC_19200; 
  				}
  				catch (Exception e) {
  					//skip data and try next sensor
  				}
  			}

  			//speed control
  			if (!isSensorBuffer[5]) {
  				try {
            if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ SpeedControl");
  					setSensorType(SENSOR_TYPE_MOTOR_DRIVER_19200);
  					getData(false);
    				getData(false);
  					isSensorBuffer[5] = getData(true)[15] == ANSWER_SENSOR_MOTOR_DRIVER_19200; 
  				}
  				catch (Exception e) {
  					//skip data and try next sensor
  				}
  			}

  			if (isSensorBuffer[1] || isSensorBuffer[2] || isSensorBuffer[3] || isSensorBuffer[4] || isSensorBuffer[5]) isSensorBuffer[0] = true;

  			//receiver
  			if (!isSensorBuffer[0]) {
  				try {
            if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Receiver");
  			    setSensorType(SENSOR_TYPE_RECEIVER_19200);
  			    // Three reads with timeouts ignored; the markers of whatever dataBuffer holds
  			    // afterwards decide the receiver flag.
  			    for (int i = 0; i < 3; i++) {
    	        try {
    	          dataBuffer = getData(true);
    	        }
    	        catch (TimeoutException e) {
    	        	//skip and try next data block
    	        }
  			    }
  			    isSensorBuffer[0] = dataBuffer[2] == DATA_BEGIN_BIN && dataBuffer[15] == DATA_END;
  				}
  				catch (Exception e) {
  					//skip data and try next sensor
  				}
  			}
        break;
      }
      
      // Errors counted while probing absent sensors are dropped, so they do not count against the
      // gathering limit.
      xferErrors = 0;
    }
    isDetectingSensors = false;
  }

  /**
   * Searches from index 1 for the binary begin marker. When it is found, the byte before it and
   * the marker are copied to positions 0 and 1, so the block starts with its signature. A buffer
   * with the marker only at index 0, or with none, returns false unchanged.
   */
  protected boolean checkContainsDataBegin(byte[] buffer) {
    boolean isContained = false;
    for (int i = 1; i < buffer.length; i++) {
      if (buffer[i] == DATA_BEGIN_BIN) {
        System.arraycopy(buffer, i - 1, buffer, 0, 2);
        isContained = true;
        break;
      }
    }
    return isContained;
  }
  
   /**
    * True when the byte right before the first begin marker, searched from index 1, equals the
    * signature; after checkContainsDataBegin that byte sits at index 0.
    */
   protected boolean checkSignature(byte[] buffer, byte signature) {
     boolean isContained = false;

     for (int i = 1; i < buffer.length; i++) {
       if (buffer[i] == DATA_BEGIN_BIN) {
         isContained = buffer[i-1] == signature;
         break;
       }
     }
     return isContained;
  }
   
   /**
    * Joins two reads in a buffer twice the length of before, so after must not be longer than
    * before. The block is taken to start at the first begin marker and must have DATA_END at
    * position i + before.length - 4; for 57-byte reads with the marker at 2, that is index 55.
    */
   boolean checkSignature(byte[] before, byte[] after) {
     boolean isSig = false;
     byte[] data = new byte[2 * before.length];
  
     System.arraycopy(before, 0, data, 0, before.length);
     System.arraycopy(after, 0, data, before.length, after.length);

     for (int i = 0; i < data.length; i++) {
       if (data[i] == DATA_BEGIN_BIN) {
         int tmp = i+before.length-4;
         isSig = tmp < data.length && data[i+before.length-4] == DATA_END;
         break;
       }
     }
     return isSig;
   }
  
   /**
    * Fills currentConvertedData with one poll's values and returns it. The caller's array keeps
    * values from earlier polls, because the converters overwrite only the slots they accept.
    */
   protected int[] getSensorBinData(boolean[] isSensorType, int[] currentConvertedData) throws IOException, TimeoutException {
		// Simulation skips one line and converts the next. Fields are split on ';' or tab, decimal
		// commas are allowed and values are scaled by 1000, so "12,5" becomes 12500. Field 25 is
		// left alone, and for fields 22 and 23 a failed decimal parse falls back to an integer
		// with spaces, dots and commas removed.
		if (this.isSimulation) {
			this.simulationDataReader.readLine();
			String line = this.simulationDataReader.readLine();
      try {
        String[] values = line.split(";|\\t");
        for (int i = 0; i < currentConvertedData.length; i++) {
        	if (i != 25) {
	          try {
	            currentConvertedData[i] = (int) (Double.parseDouble(values[i].trim().replace(",", ".")) * 1000.0);
	          }
	          catch (Exception e) {
	            if (i == 22 || i == 23) {
	            	currentConvertedData[i] = Integer.parseInt(values[i].trim().replace(" ", "").replace(".", "").replace(",", ""));
	            }
	          }          
        	}
        }
      }
      catch (RuntimeException e) {
        // At the end of the file the line is null and the split throws a NullPointerException. The
        // reader is then closed, gathering stops and the caller sees a TimeoutException.
        this.simulationDataReader.close();
        this.cancelGathererLoop();
        throw new TimeoutException();
      }
      catch (Exception e) {
        this.simulationDataReader.close();
        this.cancelGathererLoop();
        throw new TimeoutException();
      }
			// Simulated polls are paced at 500 ms.
			WaitTimer.delay(500);
		}
		else {
      switch (this.protocolType) {
      case TYPE_115200:
  			if (HoTTAdapter.isDataGatheringActive) {
          // Listening without requests is handled only for the 19200 V4 framing.
          if (HoTTAdapter.IS_SLAVE_MODE) {
            throw new IOException("wrong protocol");
          }

          //control request
      		try {
      			// Control queries run when the device supports them, unless query optimisation and
      			// lap counting are both on while the preferences screen is closed.
      			if (this.isQuerySwitchSupport && !(this.isQueryOptimizationEnabled && this.isSwitchLapCounting && !HoTTAdapter.isPreferencesOpen)) { // optimize query next to calculation lap time
      	    if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Control 1");
              setSensorType(REQUEST_CONTROL_1_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_CONTROL_POSITIONS1);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_CONTROL_POSITIONS1);
            	if (!isCheckSumOK(4, dataBuffer)) {
                Log.e("SENSOR_CTRL_1_115200", "failed");
                // a corrupt answer is not parsed, the catch below skips the control data
                throw new IOException("SENSOR_CTRL_1_115200 failed");
            	}
            	// L, S and G states are updated from this answer in that order, each recording the
            	// number of its first changed switch.
            	this.switchChangedL = this.setSwitchL();
            	switchL = String.format(Locale.ENGLISH, "L%02d   changed", this.switchChangedL);
            	this.switchChangedS = this.setSwitchS();
            	switchS = String.format(Locale.ENGLISH, "S%02d   changed", this.switchChangedS);
            	this.switchChangedG = this.setSwitchG();
            	switchG = String.format(Locale.ENGLISH, "G%02d   changed", this.switchChangedG);
            	// The clock starts with the first good control answer, not when the adapter is
            	// created.
            	if (startTime == 0) {
            		startTime = System.currentTimeMillis();
            	}
            	// isSettled latches: once the window has passed, this capture branch is never
            	// taken again.
            	if (!isSettled && startTime + 10000 >= System.currentTimeMillis()) {
            		//remember the initial music switch states during the first 10 sec
            		try {
            			isMusic1 = this.evaluateSwitch(this.dataViewerContext, "is_switch_1_music", "state_switch_1_music", "name_switch_1_music", false);
            			isMusic2 = this.evaluateSwitch(this.dataViewerContext, "is_switch_2_music", "state_switch_2_music", "name_switch_2_music", false);
            			isMusic3 = this.evaluateSwitch(this.dataViewerContext, "is_switch_3_music", "state_switch_3_music", "name_switch_3_music", false);
            			isMusic4 = this.evaluateSwitch(this.dataViewerContext, "is_switch_4_music", "state_switch_4_music", "name_switch_4_music", false);
            			isMusic5 = this.evaluateSwitch(this.dataViewerContext, "is_switch_5_music", "state_switch_5_music", "name_switch_5_music", false);
            			isMusic6 = this.evaluateSwitch(this.dataViewerContext, "is_switch_6_music", "state_switch_6_music", "name_switch_6_music", false);
            			isMusic7 = this.evaluateSwitch(this.dataViewerContext, "is_switch_7_music", "state_switch_7_music", "name_switch_7_music", false);
            			isMusic8 = this.evaluateSwitch(this.dataViewerContext, "is_switch_8_music", "state_switch_8_music", "name_switch_8_music", false);
            		}
            		catch (Exception e) {
            			// ignore
            		}
            	}
            	else {
            		//evaluate switch when all switches are settled after 10 sec
            		isSettled = true;
            		try {
              		// At most one switch message goes out per poll, with L checked before S and S
              		// before G. The array index reads the state just stored for that switch.
              		if (!switchL.substring(1, 3).equals("00")) {
              			sendSwitchChangedMessage(switchL, HoTTAdapter.isSwitchL[switchChangedL-1]);
              			this.isSwitchChanged = true;
              		}
              		else if (!switchS.substring(1, 3).equals("00")) {
              			sendSwitchChangedMessage(switchS, HoTTAdapter.isSwitchS[switchChangedS-1]);
              			this.isSwitchChanged = true;
              		}
              		else if (!switchG.substring(1, 3).equals("00")) {
              			sendSwitchChangedMessage(switchG, HoTTAdapter.isSwitchG[switchChangedG-1]);
              			this.isSwitchChanged = true;
              		}
              		// The first music switch whose current evaluation differs from its remembered
              		// state is reported. sendSwitchChangedMessageMusic then flips the remembered
              		// state, so the same change is reported only once.
              		if (this.isSwitchChanged) {
              			if (isMusic1 != this.evaluateSwitch(this.dataViewerContext, "is_switch_1_music", "state_switch_1_music", "name_switch_1_music", false)) {
              				sendSwitchChangedMessageMusic(1);				
              			}
              			else if (isMusic2 != this.evaluateSwitch(this.dataViewerContext, "is_switch_2_music", "state_switch_2_music", "name_switch_2_music", false)) {
              				sendSwitchChangedMessageMusic(2);							
              			}
              			else if (isMusic3 != this.evaluateSwitch(this.dataViewerContext, "is_switch_3_music", "state_switch_3_music", "name_switch_3_music", false)) {
              				sendSwitchChangedMessageMusic(3);
              			}
              			else if (isMusic4 != this.evaluateSwitch(this.dataViewerContext, "is_switch_4_music", "state_switch_4_music", "name_switch_4_music", false)) {
              				sendSwitchChangedMessageMusic(4);
              			}
              			else if (isMusic5 != this.evaluateSwitch(this.dataViewerContext, "is_switch_5_music", "state_switch_5_music", "name_switch_5_music", false)) {
              				sendSwitchChangedMessageMusic(5);
              			}
              			else if (isMusic6 != this.evaluateSwitch(this.dataViewerContext, "is_switch_6_music", "state_switch_6_music", "name_switch_6_music", false)) {
              				sendSwitchChangedMessageMusic(6);								
              			}
              			else if (isMusic7 != this.evaluateSwitch(this.dataViewerContext, "is_switch_7_music", "state_switch_7_music", "name_switch_7_music", false)) {
              				sendSwitchChangedMessageMusic(7);								
              			}
              			else if (isMusic8 != this.evaluateSwitch(this.dataViewerContext, "is_switch_8_music", "state_switch_8_music", "name_switch_8_music", false)) {
              				sendSwitchChangedMessageMusic(8);								
              			}
              		}

                  // Control 2 is queried only after settling and inside the same try, so an
                  // exception in the switch handling skips it.
                  if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Control 2");
                  setSensorType(REQUEST_CONTROL_2_115200);
                  for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                    WaitTimer.delay(QUERY_GAP_MS);
                    getData(QUERY_CONTROL_POSITIONS2);
                  }
                  WaitTimer.delay(QUERY_GAP_MS);
                  dataBuffer = getData(QUERY_CONTROL_POSITIONS2);
                	// Control 2 has DATA_LENGTH 29, so the check 26 < 28 holds and byte 26 is in
                	// range. Slot 24 takes the 16-bit value at offset 24 times 100.
                	if (isCheckSumOK(4, dataBuffer) && 26 < dataBuffer.length - 1) {
                		//RX status
                		currentConvertedData[24] = DataParser.parse2Short(dataBuffer, 24) * 100;

                		//Warnings
                	  if (HottDataViewer.VERBOSE) Log.v(CLASS, StringHelper.printBinary(dataBuffer[26], false));
                	  isThrottleHigh = 1 == dataBuffer[26];
                	  isTransnitterVoltageLow =  2 == dataBuffer[26];
                	  isTrainerNoSignal =  4 == dataBuffer[26];
                	  isStickNoMovement =  8 == dataBuffer[26];
                	  isTelemetryWarning =  22 == dataBuffer[26];
                	}
                	else {
                    Log.e("SENSOR_CTRL_2_115200", "failed");
                	}
            		}
            		catch (Exception e) {
            			// ignore
            		}
            	}
      			}
      		}
      		catch (Exception e) {
      			//skip control data
      		}

          //receiver
          try {
            if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Receiver");
            // The receiver is queried on every poll, ahead of the sensors.
            setSensorType(SENSOR_TYPE_RECEIVER_115200);
            
            //RX status - rxAbsorptioLevel is set to 4 - increase to have more smoothing of curve over time
            for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_RECEIVER);
            }
            WaitTimer.delay(QUERY_GAP_MS);
            dataBuffer = getData(QUERY_SENSOR_DATA_RECEIVER);
            if (isCheckSumOK(4, dataBuffer)) {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ rx/tx signal");

            	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);

            	// Slot 26 is 0 when the answer had no signal reading. The last smoothed value is
            	// then kept, and slot 0 above 50000 decides the signal.
            	if (currentConvertedData[26] == 0) {
            		currentConvertedData[26] = this.lastRx_dbm;
            		this.isRxTxSignal = currentConvertedData[0] > 50000;
            	}
            	else {
            		// Smoothing, e.g. last -60000 and new -70000 give (-240000 - 70000) / 5 =
            		// -62000; only a value strictly between -90000 and 0 counts as signal.
            		currentConvertedData[26] = (this.lastRx_dbm * this.rxAbsorptioLevel + currentConvertedData[26])/(this.rxAbsorptioLevel + 1);
            		this.lastRx_dbm = currentConvertedData[26];
            		this.isRxTxSignal = currentConvertedData[26] < 0 && currentConvertedData[26] > -90000;
            	}
            }
            else {
              Log.e("SENSOR_RECEIVER_115200", "failed");
            }
          }
          catch (Exception e) {
          }
          
          //gps
          if (isSensorType[2] && HoTTAdapter.PRIO_SENSOR == 2) {
            try {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ GPS");
              setSensorType(SENSOR_TYPE_GPS_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_SENSOR_DATA_GPS);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_GPS);
              if (isCheckSumOK(4, dataBuffer))
              	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);
              else {
                Log.e("SENSOR_GPS_115200", "failed");
              }
            }
            catch (Exception e) {/**/}
          }

  	      //vario
          if (isSensorType[1] && HoTTAdapter.PRIO_SENSOR == 1) {
    	      try {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Vario");
              setSensorType(SENSOR_TYPE_VARIO_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_SENSOR_DATA_VARIO);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_VARIO);
              if (isCheckSumOK(4, dataBuffer))
              	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);
              else {
                Log.e("SENSOR_VARIO_115200", "failed");
              }
    	      }
    	      catch (Exception e) {/**/}
          }

  	      //speed control
          if (isSensorType[5] && queryRing.firstElement() == 5) {
    	      try {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ SpeedControl");
              setSensorType(SENSOR_TYPE_MOTOR_DRIVER_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_SENSOR_DATA_MOTOR_DRIVER);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_MOTOR_DRIVER); 
              if (isCheckSumOK(4, dataBuffer))
              	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);
              else {
                Log.e("SENSOR_ESC_115200", "failed");
              }
    	      }
    	      catch (Exception e) {/**/}
          }

  	      //electric
          if (isSensorType[4] && queryRing.firstElement() == 4) {
    	      try {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Electric");
              setSensorType(SENSOR_TYPE_ELECTRIC_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_SENSOR_DATA_ELECTRIC);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_ELECTRIC); 
              if (isCheckSumOK(4, dataBuffer))
              	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);
              else {
                Log.e("SENSOR_EAM_115200", "failed");
              }
    	      }
    	      catch (Exception e) {/**/}
          }

  	      //general
          if (isSensorType[3] && queryRing.firstElement() == 3) {
        	  try {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ General");
              setSensorType(SENSOR_TYPE_GENERAL_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_SENSOR_DATA_GENERAL);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_GENERAL); 
              if (isCheckSumOK(4, dataBuffer))
              	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);
              else {
                Log.e("SENSOR_GAM_115200", "failed");
              }
        	  }
        	  catch (Exception e) {/**/}
          }
          
          //gps
          if (isSensorType[2] && queryRing.firstElement() == 2) {
            try {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ GPS");
              setSensorType(SENSOR_TYPE_GPS_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_SENSOR_DATA_GPS);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_GPS);
              if (isCheckSumOK(4, dataBuffer))
              	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);
              else {
                Log.e("SENSOR_GPS_115200", "failed");
              }
            }
            catch (Exception e) {/**/}
          }

  	      //vario
          if (isSensorType[1] && queryRing.firstElement() == 1) {
    	      try {
              if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Vario");
              setSensorType(SENSOR_TYPE_VARIO_115200);
              for (int i = 0; i < QUERY_CYCLE_COUNT - 1; i++) {
                WaitTimer.delay(QUERY_GAP_MS);
                getData(QUERY_SENSOR_DATA_VARIO);
              }
              WaitTimer.delay(QUERY_GAP_MS);
              dataBuffer = getData(QUERY_SENSOR_DATA_VARIO); 
              if (isCheckSumOK(4, dataBuffer))
              	currentConvertedData = convertDataBytes(currentConvertedData, dataBuffer, this.protocolType);
              else {
                Log.e("SENSOR_VARIO_115200", "failed");
              }
    	      }
    	      catch (Exception e) {/**/}
          }
        }
        break;
          
      case TYPE_19200_V4:
        if (HoTTAdapter.isDataGatheringActive) {
          if (HoTTAdapter.IS_SLAVE_MODE) {
            this.setSensorType(SENSOR_TYPE_RECEIVER_19200);
            byte[] data;
            // Reads until a block containing the begin marker arrives or gathering stops;
            // checkContainsDataBegin moves the signature to index 0.
            for (data = this.getData(false); HoTTAdapter.isDataGatheringActive && !this.checkContainsDataBegin(data); data = this.getData(false)) {
              ;
            }
            // The signature tells which sensor is on the line, and setSensorType sizes the next
            // reads for that sensor.
            if (this.checkSignature(data, SENSOR_TYPE_RECEIVER_19200)) {
              this.setSensorType(SENSOR_TYPE_RECEIVER_19200);
            }
            else if (this.checkSignature(data, SENSOR_TYPE_MOTOR_DRIVER_19200)) {
              this.setSensorType(SENSOR_TYPE_MOTOR_DRIVER_19200);
            }
            else if (this.checkSignature(data, SENSOR_TYPE_ELECTRIC_19200)) {
              this.setSensorType(SENSOR_TYPE_ELECTRIC_19200);
            }
            else if (this.checkSignature(data, SENSOR_TYPE_GENERAL_19200)) {
              this.setSensorType(SENSOR_TYPE_GENERAL_19200);
            }
            else if (this.checkSignature(data, SENSOR_TYPE_GPS_19200)) {
              this.setSensorType(SENSOR_TYPE_GPS_19200);
            }
            else if (this.checkSignature(data, SENSOR_TYPE_VARIO_19200)) {
              this.setSensorType(SENSOR_TYPE_VARIO_19200);
            }
            // With QUERY_CYCLE_COUNT 1 no extra reads are made, and the next block is converted.
            for (int i = 0; i < QUERY_CYCLE_COUNT - 2; i++) {
              this.getData(true);
            }
            currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
          }
          else {
            // Every V4 answer carries the receiver values, so a separate receiver query is made
            // only when no sensor is flagged.
            if (!isSensorType[1] && !isSensorType[2] && !isSensorType[3] && !isSensorType[4] && !isSensorType[5]) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Receiver");
                this.setSensorType(SENSOR_TYPE_RECEIVER_19200);
                // QUERY_CYCLE_COUNT answers are read and dropped, and then the next answer is
                // converted.
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }

            if (isSensorType[2] && HoTTAdapter.PRIO_SENSOR == 2) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ GPS");
                this.setSensorType(SENSOR_TYPE_GPS_19200);
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }

            if (isSensorType[1] && HoTTAdapter.PRIO_SENSOR == 1) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Vario");
                this.setSensorType(SENSOR_TYPE_VARIO_19200);
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }

            // speed control
            if (isSensorType[5] && this.queryRing.firstElement() == 5) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ SpeedControl");
                this.setSensorType(SENSOR_TYPE_MOTOR_DRIVER_19200);
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }

            // electric
            if (isSensorType[4] && this.queryRing.firstElement() == 4) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Electric");
                this.setSensorType(SENSOR_TYPE_ELECTRIC_19200);
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }

            // general
            if (isSensorType[3] && this.queryRing.firstElement() == 3) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ General");
                this.setSensorType(SENSOR_TYPE_GENERAL_19200);
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }

            // gps
            if (isSensorType[2] && this.queryRing.firstElement() == 2) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ GPS");
                this.setSensorType(SENSOR_TYPE_GPS_19200);
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }

            // vario
            if (isSensorType[1] && this.queryRing.firstElement() == 1) {
              try {
                if (HottDataViewer.VERBOSE) Log.v(CLASS, "------------ Vario");
                this.setSensorType(SENSOR_TYPE_VARIO_19200);
                for (int i = 0; i < QUERY_CYCLE_COUNT; i++) {
                  this.getData(true);
                }
                currentConvertedData = this.convertDataBytes(currentConvertedData, this.getData(true), this.protocolType);
              }
              catch (Exception e) {
                //skip data
              }
            }
          }

          // Same as in the 115200 branch, except that here slot 0 equal to 0 also counts as
          // signal.
          if (currentConvertedData[26] == 0) {
            currentConvertedData[26] = this.lastRx_dbm;
            this.isRxTxSignal = currentConvertedData[0] == 0 || currentConvertedData[0] > 50000;
          }
          else {
            currentConvertedData[26] = (this.lastRx_dbm * this.rxAbsorptioLevel + currentConvertedData[26]) / (this.rxAbsorptioLevel + 1);
            this.lastRx_dbm = currentConvertedData[26];
            this.isRxTxSignal = currentConvertedData[26] < 0 && currentConvertedData[26] > -90000;
          }
        }
        break;

      default:
        break;
      }
      // Rotation, e.g. [3, 4, 5] becomes [4, 5, 3], so each flagged sensor gets its turn; a ring
      // of one element stays as it is.
      if (queryRing.size() > 1) queryRing.add(queryRing.remove(0)); //shift element
      if (HottDataViewer.INFO) Log.i(CLASS, "query ring number : " + queryRing.toString());
		}
		return currentConvertedData;
  }
   
  /**
   * get the text modul text data
   * @return textModulText
   */
  protected synchronized String getSensorTextData() {
    // Returns an empty string when the protocol is not 19200 V4, when gathering or text gathering
    // is inactive, when slave mode is on, or when the answer cannot be decoded.
    String textModulText = "";

    switch (this.protocolType) {
    case TYPE_19200_V4:
  	  if (HoTTAdapter.isDataGatheringActive && HoTTAdapter.isTextGatheringActive && !HoTTAdapter.IS_SLAVE_MODE) {
  		  // This switch only logs which text page the current byte selects.
  		  switch (this.SENSOR_TYPE[0]) {
  		  case TEXT_RECEIVER_DATA_19200:
  			  if (HottDataViewer.VERBOSE) Log.v(CLASS, ">>>>>>>>>>>> Receiver");
  			  break;
  		  case TEXT_VARIO_DATA_19200:
  			  if (HottDataViewer.VERBOSE) Log.v(CLASS, ">>>>>>>>>>>> Vario");
  			  break;
  		  case TEXT_GPS_DATA_19200:
  			  if (HottDataViewer.VERBOSE) Log.v(CLASS, ">>>>>>>>>>>> GPS");
  			  break;
  		  case TEXT_ELECTRIC_DATA_19200:
  			  if (HottDataViewer.VERBOSE) Log.v(CLASS, ">>>>>>>>>>>> EAM");
  			  break;
  		  case TEXT_GENERAL_DATA_19200:
  			  if (HottDataViewer.VERBOSE) Log.v(CLASS, ">>>>>>>>>>>> GAM");
  			  break;
  		  case TEXT_SPEED_CONTROL_19200:
  			  if (HottDataViewer.VERBOSE) Log.v(CLASS, ">>>>>>>>>>>> ESC");
  			  break;
  		  default:
  			  break;
  		  }
  		  try {
  			  if (HottDataViewer.INFO) Log.i(CLASS, String.format("query b in use = 0x%02X", this.SENSOR_TYPE[0]));
  			  // Type 0 is replaced by 0x80 before the button code is OR-ed in: 0x90 with 0x0F is
  			  // sent as 0x9F, and 0 with 0x07 as 0x87. Each query starts from the chosen type, so
  			  // bits left by an earlier query cannot hide a button.
  			  this.SENSOR_TYPE[0] = HoTTAdapter.actualSensorType;
  			  if (this.SENSOR_TYPE[0] == 0) {
  				  //receiver will be queried
  				  this.SENSOR_TYPE[0] = SENSOR_TYPE_RECEIVER_19200;
  			  }
  			  if (HottDataViewer.INFO) Log.i(CLASS, String.format("button  in use = 0x%02X", HoTTAdapter.TEXT_BUTTON_INUSE_19200));
  			  this.SENSOR_TYPE[0] |= HoTTAdapter.TEXT_BUTTON_INUSE_19200;
  			  if (HottDataViewer.INFO) Log.i(CLASS, String.format("query a in use = 0x%02X", this.SENSOR_TYPE[0]));

  			  //text modul
  			  try {
  				  // Reads with the sizes from the last setSensorType call, which must have been a
  				  // text code (173-byte answer, 175-byte block); offset 5 plus 168 bytes then ends
  				  // at 173, inside the block.
  				  System.arraycopy(getTextData(true), 5, this.tempTextData, 0, this.tempTextData.length);
  			  }
  			  catch (Exception e) {
  				  Log.w(CLASS, e.getMessage());
  				  //use using transmitter information
  				  String tmpString1 = this.dataViewerContext.getResources().getString(R.string.adjust_using_transmitter_1);
  				  String tmpString2 = this.dataViewerContext.getResources().getString(R.string.adjust_using_transmitter_2);
  				  StringBuilder sb = new StringBuilder();
  				  for (int i = 0; i < 8 * 21 - tmpString1.length() - tmpString2.length(); i++) sb.append(' ');
  				  sb.insert(63 + (21 - tmpString1.length()) / 2, tmpString1);
  				  sb.insert(84 + (21 - tmpString2.length()) / 2, tmpString2);
  				  return sb.toString();
  			  }

  			  // Drops the button bits again. If a new text sensor was chosen in the meantime, only
  			  // the flag is cleared.
  			  if (!HoTTAdapter.isSensorChanged)
  				  this.SENSOR_TYPE[0] = HoTTAdapter.actualSensorType;
  			  else
  				  HoTTAdapter.isSensorChanged = false;
  			  // Restoring through setTextButtonToUseOnce sets isButtonChanged itself. So after
  			  // setTextButtonToUseOnce(0x09), two queries send 0x09: the first clears the flag,
  			  // and the second finds it clear and restores 0x0F.
  			  if (!HoTTAdapter.isButtonChanged)
  			  	HoTTAdapter.setTextButtonToUseOnce((byte) 0x0F);
  			  else
  				  HoTTAdapter.isButtonChanged = false;
  			  // ISO-8859-1 maps each byte to one character, so the text keeps its 168 positions.
  			  textModulText = new String(this.tempTextData, "ISO-8859-1");
  		  }
  		  catch (Exception e) {
  			  // use default
  		  }
  	  }
  	  break;

    default:
      break;
    }

		return textModulText;
  }

    /**
	 * send switch changed message to the music handler
	 * @param no
	 */
  private void sendSwitchChangedMessageMusic(int no) {
  	// Posts the switch number as arg1 to the music handler and flips the remembered state, so the
  	// next comparison in getSensorBinData matches until the switch moves again. Numbers outside 1
  	// to 8 flip nothing.
  	if (HottDataViewer.DEBUG) Log.d(CLASS, "switch changed number : " + no);
  	HottDataViewer.musicHandler.obtainMessage(HottDataViewer.MESSAGE_MUSIC_REQUESTED, no, -1).sendToTarget();
  	switch (no) { //next time
  	case 1: isMusic1 = !isMusic1; break;
  	case 2: isMusic2 = !isMusic2; break;
  	case 3: isMusic3 = !isMusic3; break;
  	case 4: isMusic4 = !isMusic4; break;
  	case 5: isMusic5 = !isMusic5; break;
  	case 6: isMusic6 = !isMusic6; break;
  	case 7: isMusic7 = !isMusic7; break;
  	case 8: isMusic8 = !isMusic8; break;
  	}
  }
  
  /**
	 * send switch changed message to UI
	 * @param switchChangedText
	 * @param isOn
	 */
  private void sendSwitchChangedMessage(String switchChangedText, boolean isOn) {
  	// Sends the switch text and its new state to the switch preference's handler under the keys
  	// "switch_changed" and "switch_state".
  	if (HottDataViewer.DEBUG) Log.d(CLASS, switchChangedText);
  	Message msg = XmitterSwitchPreference.switchChangeHandler.obtainMessage();
    Bundle data = new Bundle();
    data.putBoolean("switch_state", isOn);
    data.putString("switch_changed", switchChangedText);
    msg.setData(data);
    XmitterSwitchPreference.switchChangeHandler.sendMessage(msg);
  	
  }


  /**
   * set the sensor command byte and the matching answer sizes
   * @param val
   */
  public synchronized void setSensorType(byte val) {
		// The byte is stored before sizing, and a code the protocol does not list keeps the
		// previous sizes. For 115200 the block is the answer plus the query id at index 0. For
		// 19200 V4 it is the answer plus the echo and sensor byte, except in slave mode, where the
		// read covers the whole block.
		SENSOR_TYPE[0] = val;
		switch (this.protocolType) {
		case TYPE_115200:
	    switch (val) {
	    default:
	      break;
	      
	    case REQUEST_SWITCHES_115200:
	      ANSWER_DATA = new byte[65];
	      DATA_LENGTH = 66;
	      break;
	    
	    case REQUEST_SERVO_POSITION_115200:
	      ANSWER_DATA = new byte[73];
	      DATA_LENGTH = 74;
	      break;
	
	    case REQUEST_CONTROL_2_115200:
	      ANSWER_DATA = new byte[28];
	      DATA_LENGTH = 29;
	      break;

	    case REQUEST_CONTROL_1_115200:
	      ANSWER_DATA = new byte[178];
	      DATA_LENGTH = 179;
	      break;
	
	    case REQUEST_MODEL_WARNING_115200:
	      ANSWER_DATA = new byte[10];
	      DATA_LENGTH = 11;
	      break;
	      
	    case REQUEST_SENSOR_WARNING_115200:
	      ANSWER_DATA = new byte[10];
	      DATA_LENGTH = 11;
	      break;
	      
	    case SENSOR_TYPE_VARIO_115200:
	      ANSWER_DATA = new byte[50];
	      DATA_LENGTH = 51;
	      break;
	      
	    case SENSOR_TYPE_GENERAL_115200:
	      ANSWER_DATA = new byte[59];
	      DATA_LENGTH = 60;
        break;
        
	    case SENSOR_TYPE_ELECTRIC_115200:
	      ANSWER_DATA = new byte[65];
	      DATA_LENGTH = 66;
	      break;
	      
	    case SENSOR_TYPE_MOTOR_DRIVER_115200:
	      ANSWER_DATA = new byte[34];
	      DATA_LENGTH = 35;
	      break;
	      
	    case SENSOR_TYPE_RECEIVER_115200:
	      ANSWER_DATA = new byte[20];
	      DATA_LENGTH = 21;
	      break;
			  
	    case SENSOR_TYPE_GPS_115200:
	      ANSWER_DATA = new byte[51];
	      DATA_LENGTH = 52;
	      break;

	    }
	    break;
	  case TYPE_19200_V4:
			switch (val) {
			default:
				break;

			case SENSOR_TYPE_MOTOR_DRIVER_19200:
			case SENSOR_TYPE_ELECTRIC_19200:
			case SENSOR_TYPE_GENERAL_19200:
			case SENSOR_TYPE_VARIO_19200:
			case SENSOR_TYPE_GPS_19200:
				// A master read puts 55 answer bytes after the 2 prefix bytes, 2 + 55 = 57; a
				// slave read takes all 57 bytes, prefix included.
				ANSWER_DATA = new byte[IS_SLAVE_MODE ? 57 : 55];
				DATA_LENGTH = 57;
				break;

			case TEXT_VARIO_DATA_19200: 
			case TEXT_GPS_DATA_19200:
			case TEXT_SPEED_CONTROL_19200:
			case TEXT_RECEIVER_DATA_19200:
			case TEXT_ELECTRIC_DATA_19200:
			case TEXT_GENERAL_DATA_19200:
				// 173 + 2 = 175; the text code is remembered and flagged for getSensorTextData.
				ANSWER_DATA = new byte[173];
				DATA_LENGTH = 175;
				actualSensorType = SENSOR_TYPE[0];
				isSensorChanged = true;
				break;
				
			case SENSOR_TYPE_RECEIVER_19200:
				// Receiver block: 15 answer bytes plus 2 prefix bytes give 17, or 17 bytes read
				// whole in slave mode.
				ANSWER_DATA = new byte[IS_SLAVE_MODE ? 17 : 15];
				DATA_LENGTH = 17;
				break;
			}
			break;
		default:
			break;
		}
    
    if (HottDataViewer.DEBUG) Log.d(CLASS, "ANSWER_DATA_LENGTH = " + ANSWER_DATA.length + " DATA_LENGTH = " + DATA_LENGTH);
  }

	/**
	 * Rotates a slave-mode block so that the begin marker lands at index 2, where the marker
	 * checks expect it; buffer must be at least as long as ANSWER_DATA.
	 */
	synchronized byte[] synchronizeDataBlock(byte[] buffer, boolean details) throws IOException {
		// do data block synchronization
		if (ANSWER_DATA[2] == DATA_BEGIN_BIN && ANSWER_DATA[ANSWER_DATA.length - 2] == DATA_END) {
			if (HottDataViewer.DEBUG) Log.d(CLASS, "data in synch !");
			System.arraycopy(ANSWER_DATA, 0, buffer, 0, ANSWER_DATA.length);
		}
		else {
			//search for the data block begin
			int index = 0;
			for (byte b : ANSWER_DATA) {
				if (b == DATA_BEGIN_BIN) {
					break;
				}
				++index;
			}
			if (HottDataViewer.VERBOSE) Log.v(CLASS, "index = " + index + " begin part size = "
					+ (ANSWER_DATA.length - index + 2) + " end part size = " + (index - 2));
			// Example with 57 bytes and the marker at 10: bytes 8 to 56 (49 bytes) move to the
			// front and bytes 0 to 7 follow, which puts the marker at 2. A marker at index 0 or 1,
			// or no marker at all (index equals the length), leaves buffer unchanged.
			if (index >= 2 && index < ANSWER_DATA.length) {
				System.arraycopy(ANSWER_DATA, index - 2, buffer, 0, ANSWER_DATA.length - index + 2);
				System.arraycopy(ANSWER_DATA, 0, buffer, ANSWER_DATA.length - index + 2, index - 2);
			}
			else {
				if (HottDataViewer.DEBUG) Log.d(CLASS, StringHelper.byte2Hex2CharString(buffer, buffer.length));
			}
		}
		return buffer;
	}

	/**
	 * 9-byte frame: 0, the up counter, the down counter, two zeros and the two command bytes,
	 * followed by the CRC16-CCITT of bytes 3 to 6 with its low byte first.
	 */
	private byte[] prepareCmdBytes(byte[] cmd) {
		byte[] tmpCmd = new byte[9];
		tmpCmd[0] = 0;
		// The two counters always sum to 0xFF, so both limits are reached together after 255
		// frames, and the frame after that again carries 1 and 0xFE.
		if (cntUp == (byte)0xFF|| cntDown == (byte)0x00) {
			cntUp = 0;
  		cntDown = (byte) 0xFF;
  	}
		tmpCmd[1] = ++cntUp;
		tmpCmd[2] = --cntDown;
		tmpCmd[3] = 0;
		tmpCmd[4] = 0;
		tmpCmd[5] = cmd[0];
		tmpCmd[6] = cmd[1];
		short crc = Checksum.CRC16CCITT(tmpCmd, 3, 4);
		// Masking after the shift yields the high byte even when the short is negative.
		tmpCmd[7] = (byte) (crc & 0x00ff);
		crc >>= 8;
		tmpCmd[8] = (byte) (crc & 0x00ff);
		return tmpCmd;
	}

	/**
	 * Writes the first 7 bytes, pauses 5 ms, then writes the 2 CRC bytes separately.
	 */
	private void sendCmd(byte[] cmd) throws IOException {
		byte[] tmpCmd = prepareCmdBytes(cmd);
    System.arraycopy(tmpCmd, 0, HoTTAdapter.cmd1, 0, 7);
    write(HoTTAdapter.cmd1);
		WaitTimer.delay(5);
		byte[] tmpCmd1 = new byte[tmpCmd.length-7];
    System.arraycopy(tmpCmd, 7, tmpCmd1, 0, tmpCmd.length-7);
		write(tmpCmd1);
		if (HottDataViewer.VERBOSE) Log.v(CLASS, String.format(Locale.ENGLISH, "Write cmd = %s", StringHelper.byte2Hex2CharString(tmpCmd)));
	}

	/**
	 * Computes the CRC over buffer from offset up to, but not including, the last two bytes; the
	 * low byte is expected second-last and the high byte last. With offset 4 and a 21-byte
	 * receiver block, the CRC covers bytes 4 to 18.
	 */
	public boolean isCheckSumOK(int offset, byte[] buffer) {
		boolean isOK = false;
		short checksum = Checksum.CRC16CCITT(buffer, offset, buffer.length-2 - offset);

		if (HottDataViewer.DEBUG) Log.d(CLASS, String.format("checksum: %b - %04X", ((checksum & 0xFF00) >> 8) == (buffer[buffer.length-1] & 0xFF) && (checksum & 0xFF) == (buffer[buffer.length-2] & 0xFF), checksum));
    if (((checksum & 0xFF00) >> 8) == (buffer[buffer.length-1] & 0xFF) && (checksum & 0xFF) == (buffer[buffer.length-2] & 0xFF))
			isOK = true;
		return isOK;
	}

	/**
	 * request data from device, rxtx base on USB serial implementation, hence synchronized
	 * @param query
	 * @return
	 * @throws IOException
	 */
	public synchronized byte[] getData(byte[] query) throws IOException, TimeoutException {
		// Sends a framed 115200 request and returns the answer after the query id at index 0. The
		// answer is read into a fresh array of ANSWER_DATA's length, so the preceding
		// setSensorType must match the query. A malformed answer counts an error and is re-queried
		// recursively, and a timeout is retried once through isQueryRetry.
		byte[] answerBuffer = new byte[ANSWER_DATA.length];
		byte[] buffer = new byte[DATA_LENGTH];

		try {
				sendCmd(query);
       	read(answerBuffer, TIMEOUT_MS, WAIT_AFTER_WRITE, true);

        buffer[0] = query[1]; //serial protocol requires a query number to be compared with answer number
        System.arraycopy(answerBuffer, 0, buffer, 1, answerBuffer.length);
  			// The answer must start with 0, carry 0, 4 and 1 at bytes 4 to 6, and have a byte from
  			// 0 to 100 right before the CRC; anything else counts as an error.
  			if (answerBuffer[0] != 0 || answerBuffer[4] != 0 || answerBuffer[5] != 4 || answerBuffer[6] != 1 || answerBuffer[answerBuffer.length-3] < 0 || answerBuffer[answerBuffer.length-3] > 100) {
  				Log.e(CLASS, "=====> transmission error occurred");
  				// Counted as in getData(boolean), so a device that keeps answering wrong ends the
  				// re-queries with an IOException.
  				if (++HoTTAdapter.xferErrors > XFER_ERROR_LIMIT) {
  					isDataGatheringActive = false;
  					throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
  				}
  				WaitTimer.delay(QUERY_GAP_MS);
  				buffer = getData(query);
  			}
			this.isQueryRetry = false;
		}
		catch (TimeoutException e1) {
			//try again
			if (this.isQueryRetry) {
				this.isQueryRetry = false;
				throw e1;
			}
			else {
				this.isQueryRetry = true;
			}
			if (HottDataViewer.INFO) Log.i(CLASS, "------ retry!");
			buffer = getData(query);
		}
		// Every block returned here is longer than one byte, so returning resets the shared error
		// count.
		if (buffer.length > 1) HoTTAdapter.xferErrors = 0;
		return buffer;
	}

	/**
	 * request data from device, rxtx base on USB serial implementation, hence synchronized
	 * @param details
	 * @return
	 * @throws IOException
	 */
  public synchronized byte[] getData(boolean details) throws IOException, TimeoutException {
    // Makes one 19200 binary request, or one passive read in slave mode, and returns a DATA_LENGTH
    // block whose bytes 0 and 1 hold the query byte and the sensor byte. With details true and
    // gathering active, a block without its markers counts an error and is re-read recursively
    // until it fits or the limit is passed.
    byte[] buffer = new byte[DATA_LENGTH];
		byte[] dummy = new byte[1];

		// wait a delay between queries
		long waitTime_ms = QUERY_GAP_MS - (this.lastRequestTime_ns > 0 ? (System.nanoTime() - this.lastRequestTime_ns)/1000000 : 0);
		if (HottDataViewer.DEBUG) Log.d(CLASS, "waitTime = " + waitTime_ms);
		if (waitTime_ms > 0) WaitTimer.delay(waitTime_ms);

		if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("-----> getData 0x%02X", this.SENSOR_TYPE[0]));
		this.lastRequestTime_ns = System.nanoTime();
 		try {
 			if (!HoTTAdapter.IS_SLAVE_MODE) {
        // Each written byte comes back on the line as an echo, read here as one byte; when no echo
        // arrives, the failure is logged and buffer[0] takes QUERY_SENSOR_DATA.
        write(QUERY_SENSOR_DATA);
				try {
					read(dummy, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
					buffer[0] = dummy[0];
				}
				catch (Exception e) {
					buffer[0] = QUERY_SENSOR_DATA[0];
					Log.w(CLASS, "failed ==> receive single wire echo 0x80");
				}
				WaitTimer.delay(5);

				write(this.SENSOR_TYPE);
				try {
					read(dummy, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
				}
				catch (Exception e) {
					Log.w(CLASS, "failed ==> receive single wire echo sensor byte");
				}
				ANSWER[0] = this.SENSOR_TYPE[0];
				buffer[1] = this.SENSOR_TYPE[0];
				// The answer read gets twice the usual per-byte wait.
				read(this.ANSWER_DATA, TIMEOUT_MS, WAIT_AFTER_WRITE*2, true);
			}
			else {
				buffer[0] = QUERY_SENSOR_DATA[0];
				ANSWER[0] = this.SENSOR_TYPE[0];
				buffer[1] = ANSWER[0];
				read(this.ANSWER_DATA, TIMEOUT_MS, 0, false);
			}

			// Slave blocks are rotated so the marker sits at 2; master answers are copied behind
			// the two prefix bytes.
			if (details && HoTTAdapter.IS_SLAVE_MODE) 
				synchronizeDataBlock(buffer, details);
			else
				System.arraycopy(this.ANSWER_DATA, 0, buffer, HoTTAdapter.IS_SLAVE_MODE ? 0 : 2, this.ANSWER_DATA.length);

      // Unchecked reads (details false) are accepted whatever they hold, which lets detection
      // flush stale answers.
      if (HoTTAdapter.isDataGatheringActive && details && (buffer[2] != DATA_BEGIN_BIN || buffer[buffer.length - 2] != DATA_END)) {
          ++HoTTAdapter.xferErrors;
          Log.w(CLASS, "=====> data start or end does not match, number of errors = " + HoTTAdapter.xferErrors);
  				if (HoTTAdapter.xferErrors > XFER_ERROR_LIMIT){ 
  					isDataGatheringActive = false;
  					throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
  				}
  				else {
  					buffer = getData(details);
  				}
  			}
			this.isQueryRetry = false;
 		}
 		catch (TimeoutException e1) {
 			//try again
			if (this.isQueryRetry) {
				this.isQueryRetry = false;
				this.lastRequestTime_ns = System.nanoTime();
				if (HottDataViewer.INFO) Log.d(CLASS, "------ skip!");
				throw e1;
			}
			else {
				this.isQueryRetry = true;
			}
			this.lastRequestTime_ns = System.nanoTime();
			if (HottDataViewer.INFO) Log.d(CLASS, "------ retry!");
 			buffer = getData(details);
 		}

  	// reset the USB serial port after 200 reads
    if (!this.isDetectingSensors && this.usbSerialPort != null && this.receiveLoopCounter >= 200) {
  		this.resetSerialPort(19200);
  	}
    if (buffer.length > 1) HoTTAdapter.xferErrors = 0;
  	return buffer;
  }
     
  /**
   * request text data from device, rxtx base on USB serial implementation, hence synchronized
   * @param details
   * @return
   * @throws IOException
   */
  public synchronized byte[] getTextData(boolean details) throws IOException, TimeoutException {
    // Same flow as getData(boolean), but for a text page: a 400 ms minimum gap, QUERY_TEXT_DATA as
    // first byte, an 800 ms answer timeout and the text begin marker in the check.
    byte[] buffer = new byte[DATA_LENGTH];
    byte[] dummy = new byte[1];

    // wait a delay between queries
    long waitTime_ms = 400 - (this.lastRequestTime_ns > 0 ? (System.nanoTime() - this.lastRequestTime_ns)/1000000 : 0);
    if (HottDataViewer.DEBUG) Log.d(CLASS, "waitTime = " + waitTime_ms);
    if (waitTime_ms > 0) WaitTimer.delay(waitTime_ms);

    if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("-----> getTextData 0x%02X", this.SENSOR_TYPE[0]));
    this.lastRequestTime_ns = System.nanoTime();
    try {
      if (!HoTTAdapter.IS_SLAVE_MODE) {
        write(QUERY_TEXT_DATA);
        try {
          read(dummy, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
          buffer[0] = dummy[0];
        }
        catch (Exception e) {
          Log.w(CLASS, "failed ==> receive single wire echo 0x7F");
          buffer[0] = QUERY_TEXT_DATA[0];
        }
        WaitTimer.delay(5);

        write(this.SENSOR_TYPE);
        try {
          read(dummy, TIMEOUT_MS, WAIT_AFTER_WRITE, true);
        }
        catch (Exception e) {
          Log.w(CLASS, "failed ==> receive single wire echo sensor byte");
        }
        ANSWER[0] = this.SENSOR_TYPE[0];
        buffer[1] = this.SENSOR_TYPE[0];
        read(this.ANSWER_DATA, 800, WAIT_AFTER_WRITE, true);
      }
      else {
        buffer[0] = QUERY_SENSOR_DATA[0];
        ANSWER[0] = this.SENSOR_TYPE[0];
        buffer[1] = ANSWER[0];
        read(this.ANSWER_DATA, TIMEOUT_MS, 0, false);
      }

      if (details && HoTTAdapter.IS_SLAVE_MODE) 
        synchronizeDataBlock(buffer, details);
      else
        System.arraycopy(this.ANSWER_DATA, 0, buffer, HoTTAdapter.IS_SLAVE_MODE ? 0 : 2, this.ANSWER_DATA.length);
      
      if (HoTTAdapter.isDataGatheringActive && details && (buffer[2] != DATA_BEGIN_TEXT || buffer[buffer.length - 2] != DATA_END)) {
        ++HoTTAdapter.xferErrors;
        Log.w(CLASS, "=====> data start or end does not match, number of errors = " + HoTTAdapter.xferErrors);
        if (HoTTAdapter.xferErrors > XFER_ERROR_LIMIT) {
          isDataGatheringActive = false;
          throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
        }
        else {
          buffer = getTextData(details);
        }
      }
      this.isQueryRetry = false;
    }
    catch (TimeoutException e1) {
      //try again
      if (this.isQueryRetry) {
        this.isQueryRetry = false;
        this.lastRequestTime_ns = System.nanoTime();
        if (HottDataViewer.INFO) Log.d(CLASS, "------ skip!");
        throw e1;
      }
      else {
        this.isQueryRetry = true;
      }
      this.lastRequestTime_ns = System.nanoTime();
      if (HottDataViewer.INFO) Log.d(CLASS, "------ retry!");
      buffer = this.getTextData(details);
    }

    // reset the USB serial port after 200 reads
    if (!this.isDetectingSensors && this.usbSerialPort != null && this.receiveLoopCounter >= 200) {
      this.resetSerialPort(19200);
    }
    if (buffer.length > 1) HoTTAdapter.xferErrors = 0;
    return buffer;
  }
   
	/**
	 * this completely resets the serial port by closing and opening the port
	 */
	protected void resetSerialPort(int newBaudRate) {
		//close serial connection
  	this.usbSerialPort.syncClose();
  	
  	//open serial connection
	  if (this.usbSerialPort.syncOpen()) {
	  	//set serial port to default init values
	  	this.usbSerialPort.setBaudRate(newBaudRate);
	  	this.usbSerialPort.setDataBits(8);
	  	this.usbSerialPort.setStopBits(UsbSerialDevice.STOP_BITS_1);
	  	this.usbSerialPort.setParity(UsbSerialDevice.PARITY_NONE);
	  	this.usbSerialPort.setFlowControl(UsbSerialDevice.FLOW_CONTROL_OFF);
	  	
	  	//clear the receiver buffer to restart serial communication
		  byte[] buffer = new byte[200];
		  // Up to 200 leftover bytes are drained within 500 ms before polling resumes; callers
		  // check usbSerialPort for null before resetting.
		  this.usbSerialPort.syncRead(buffer, 500);
	  }
	  
	  // The read counter restarts even when reopening fails.
	  this.receiveLoopCounter = 0;
	}

	/**
	 * query the RF power dbm values and store their average into the given buffer
	 */
	public boolean isRxTxSignal(byte[] buffer) throws IOException, TimeoutException {
		boolean isValidRxTx = false;
    // Makes up to QUERY_CYCLE_COUNT + 1 attempts, two with the default, and stops at the first
    // answer whose CRC from offset 3 is valid; if none passes, the last answer read is averaged.
    for (int i = 0; i < QUERY_CYCLE_COUNT + 1; i++) {
      this.sendCmd(HoTTAdapter.QUERY_SENSOR_DATA_DBM);
      this.read(this.answerDBM, TIMEOUT_MS*2, WAIT_AFTER_WRITE, false);
      if (this.isCheckSumOK(3, this.answerDBM)) break;
      WaitTimer.delay(QUERY_GAP_MS);
    }
		int rfDbm = 0;
		// The 75 signed bytes from 157 to 231 are summed and divided by 75 in integer arithmetic,
		// so bytes above 0x7F count as negative. If every byte is 60 the result is 60, inside the
		// accepted range 1 to 89.
		for (int i = 0; i < 75; i++) 
			rfDbm += this.answerDBM[i + 157];
		
		rfDbm = rfDbm / 75;
		buffer[4] = (byte) rfDbm;
		
		if (HottDataViewer.VERBOSE) Log.v(CLASS, String.format(Locale.getDefault(), "Rx = -%d [dbm]", (rfDbm)));
		if (rfDbm > 0 && rfDbm < 90) 
			isValidRxTx = true;

		return isValidRxTx;
	}
	
	/**
	 * Decodes one block into the slots of convertBuffer and returns the same array. Slots are
	 * written only when their raw values pass the range checks, so a rejected answer leaves
	 * earlier values in place. Values are scaled integers, mostly by 1000, which translateValue
	 * later maps through each record's factor, offset and reduction.
	 */
	public int[] convertDataBytes(int[] convertBuffer, byte[] inputBuffer, Protocol type) {
		long tmpVoltage = 0;
		
		switch (type) {
		case TYPE_19200_V4: {
      //receiver values are part of every answer
      convertBuffer[0] = (inputBuffer[9] & 0xFF) * 1000;
      // RF-Dbm
      convertBuffer[26] = Calc_RF_DBM(inputBuffer[8]) * -1000;
      // Slots 1 and 2 are updated only for a value from 1 to 99; byte 7 is stored less 20, so 45
      // gives 25000.
      int rssi = inputBuffer[6] & 0xFF;
      if (rssi > 0 && rssi < 100) {
        convertBuffer[1] = rssi * 100;
        convertBuffer[2] = ((inputBuffer[7] & 0xFF) - 20) * 1000;
      }
      if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("Receiver inverse bit byte 2 %s", StringHelper.printBinary(inputBuffer[4], false)));
      // For the receiver warning, bit 0x40 takes precedence over bit 0x20.
      if ((inputBuffer[4] & 0x40) > 0) sensorWarningNumbers[0] = 85;
      else if ((inputBuffer[4] & 0x20) > 0) sensorWarningNumbers[0] = 86;

      // Only 57-byte sensor blocks are decoded further; 17-byte receiver blocks stop here.
      if (inputBuffer.length == 57) {
        switch (inputBuffer[1]) {
        case SENSOR_TYPE_VARIO_19200: {
          if (HottDataViewer.VERBOSE) Log.v(CLASS, "evaluate vario data");
          //ALT as 16 Bit value, 500 = 0m Offset
          int altitude = StringHelper.parse2Short(inputBuffer, 16);
          // The altitude carries an offset of 500 and is accepted from 2 to 4999, so 620 gives
          // (620 - 500) * 1000 = 120000. Slot 3 subtracts 30000 from the value at offset 22 and
          // multiplies by 10, so 30150 gives 1500.
          if (altitude > 1 && altitude < 5000) {
            convertBuffer[3] = (StringHelper.parse2Short(inputBuffer, 22) - 30000) * 10;
            convertBuffer[6] = (altitude - 500) * 1000;
          }
          //m/3s as 16 bit value, 30000 = 0m/s Offset
          int tmpVal4 = StringHelper.parse2Short(inputBuffer, 24) - 30000;
          //m/10s as 16 bit value, 30000 = 0m/s Offset
          int tmpVal5 = StringHelper.parse2Short(inputBuffer, 26) - 30000;
          // Both climb values must lie within 10000 of their 30000 offset to be stored.
          if (tmpVal4 > -10000 && tmpVal5 > -10000 && tmpVal4 < 10000 && tmpVal5 < 10000) {
            convertBuffer[4] = tmpVal4 * 10;
            convertBuffer[5] = tmpVal5 * 10;
          }
            
          if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("Vario inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[53], false)));
          // Only the low three bits count, and only a single set bit gives a warning.
          switch (inputBuffer[53] & 0x07) {
          default:
            break;
          case 1:
            sensorWarningNumbers[1] = 108;
            break;
          case 2:
            sensorWarningNumbers[1] = 109;
            break;
          case 4:
            sensorWarningNumbers[1] = 110;
            break;
          }
          break;
        }
        case SENSOR_TYPE_GPS_19200: {
          short degree1 = StringHelper.parse2Short(inputBuffer, 20);
          short degree2 = StringHelper.parse2Short(inputBuffer, 25);
          int tmpHeight = StringHelper.parse2Short(inputBuffer, 31);
          int tmpClimb1 = inputBuffer[35] & 0xFF;
          // Java evaluates && before ||, so the block is dropped when degree1 differs from degree2
          // and is not positive, or the height is outside 2 to 4999, or the climb byte is 80 or
          // less.
          if (degree1 != degree2 && degree1 <= 0 || tmpHeight <= 1 || tmpHeight >= 5000 || tmpClimb1 <= 80) {
            break;
          }
          // When a vario is present, it owns slots 3, 4 and 6.
          if (!isSensorType[1]) {
            convertBuffer[3] = (StringHelper.parse2Short(inputBuffer, 33) - 30000) * 10;
            convertBuffer[4] = (tmpClimb1 - 120) * 1000;
            convertBuffer[6] = (tmpHeight - 500) * 1000;
          }
          convertBuffer[7] = StringHelper.parse2Short(inputBuffer, 17) * 1000;
          convertBuffer[20] = StringHelper.parse2Short(inputBuffer, 29) * 1000;
          convertBuffer[21] = (inputBuffer[38] & 0xFF) * 2000;
          // Degrees times 10000 plus the field at offset 22: 48 and 1234 give 481234, negated when
          // byte 19 is 1.
          convertBuffer[22] = degree1 * 10000 + StringHelper.parse2Short(inputBuffer, 22);
          convertBuffer[22] = inputBuffer[19] == 1 ? convertBuffer[22] * -1 : convertBuffer[22];
          convertBuffer[23] = degree2 * 10000 + StringHelper.parse2Short(inputBuffer, 27);
          convertBuffer[23] = inputBuffer[24] == 1 ? convertBuffer[23] * -1 : convertBuffer[23];
          if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("GPS inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[53], false)));
          switch (inputBuffer[53] & 0x07) {
          default:
            break;
          case 1:
            sensorWarningNumbers[2] = 23;
            break;
          case 2:
            sensorWarningNumbers[2] = 31;
            break;
          case 4:
            sensorWarningNumbers[2] = 109;
            break;
          }
          break;
        }
        case SENSOR_TYPE_MOTOR_DRIVER_19200: {
          if (inputBuffer.length == 57) {
          	short tmpEscVoltage = StringHelper.parse2Short(inputBuffer, 16);
            short tmpCurrent = StringHelper.parse2Short(inputBuffer, 24);
            short tmpRPM = StringHelper.parse2Short(inputBuffer, 28);
            // The values are skipped unless the voltage is 0 to 999, the current below 1500 and
            // the rpm 0 to 19999.
            if (tmpEscVoltage > -1 && tmpEscVoltage < 1000 && tmpCurrent < 1500 && tmpRPM > -1 && tmpRPM < 20000) {
              if (SENSOR_RPM_VALUES == 5 || (!isSensorType[3] && !isSensorType[4])) {
                convertBuffer[8] = tmpRPM * 10000;
              }
              if (SENSOR_POWER_VALUES == 5 || (!isSensorType[3] && !isSensorType[4])) {
                // Power in slot 12 is slot 9 / 1000 times slot 10: a voltage of 120 and a current
                // of 50 give 12000 and 5000, so 12.0 * 5000 = 60000.
                convertBuffer[9] = tmpEscVoltage * 100;
              	convertBuffer[10] = tmpCurrent * 100;
            	  convertBuffer[11] = StringHelper.parse2Short(inputBuffer, 20) * 10000;
              	//calculate power =  current * voltage per volt and amp
              	convertBuffer[12] = Double.valueOf(((convertBuffer[9] / 1000.0) * convertBuffer[10])).intValue();
              }
              if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 5 || (!isSensorType[3] && !isSensorType[4])) {
                convertBuffer[16] = ((inputBuffer[33] & 0xFF) - 20) * 1000;
                convertBuffer[17] = 0;
              }
            }          
            if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("ESC inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[53], false)));
            // Masked to 7 bits. Each case is a single bit, so combined bits give no warning.
            switch (inputBuffer[53] & 0x7F) {
            default:
              break;
            case 1:
              sensorWarningNumbers[5] = 35;
              break;
            case 2:
              sensorWarningNumbers[5] = 27;
              break;
            case 4:
              sensorWarningNumbers[5] = 28;
              break;
            case 8:
              sensorWarningNumbers[5] = 42;
              break;
            case 16:
              sensorWarningNumbers[5] = 39;
              break;
            case 32:
              sensorWarningNumbers[5] = 41;
              break;
            case 64:
              sensorWarningNumbers[5] = 42;
              break;
            }
          }
          break;
        }
        case SENSOR_TYPE_GENERAL_19200: {
          short volt1 = StringHelper.parse2Short(inputBuffer, 40);
          short cap1 = StringHelper.parse2Short(inputBuffer, 42);
          int tmpHeight = StringHelper.parse2Short(inputBuffer, 33);
          int tmpClimb3 = inputBuffer[37] & 0xFF;
          short tmpVal17 = StringHelper.parse2Short(inputBuffer, 22);
          short tmpVal18 = StringHelper.parse2Short(inputBuffer, 24);
          // Capacity may not shrink: with slot 11 at 1200000, a reading of 119, below 1200000 /
          // 10000 = 120, rejects the whole general block.
          if (cap1 >= convertBuffer[11]/10000) {
            if (!isSensorType[1] && !isSensorType[2]) {
              convertBuffer[3] = (StringHelper.parse2Short(inputBuffer, 35) - 30000) * 10;
              convertBuffer[4] = (tmpClimb3 - 120) * 1000;
              convertBuffer[6] = (tmpHeight - 500) * 1000;
            }
            if (SENSOR_SPEED_VALUES == 3 || (!isSensorType[2] && !isSensorType[4])) {
              convertBuffer[7] = StringHelper.parse2Short(inputBuffer, 44) * 1000;
            }
            if (SENSOR_RPM_VALUES == 3 || (!isSensorType[4] && !isSensorType[5])) {
              convertBuffer[8] = StringHelper.parse2Short(inputBuffer, 31) * 10000;
            }
            if (SENSOR_POWER_VALUES == 3 || (!isSensorType[4] && !isSensorType[5])) {
              convertBuffer[9] = volt1 * 100;
              convertBuffer[10] = StringHelper.parse2Short(inputBuffer, 38) * 100;
              convertBuffer[11] = cap1 * 10000;
              //calculate power =  current * voltage per volt and amp
              convertBuffer[12] = Double.valueOf(((convertBuffer[9] / 1000.0) * convertBuffer[10])).intValue();
            }
            convertBuffer[13] = StringHelper.parse2Short(inputBuffer, 29) * 1000;

          	if ((SENSOR_BATTERY_VALUES == 3 || !isSensorType[4]) && volt1 > 0) {
          		int cellVoltMax = Integer.MIN_VALUE, cellVoltMin = Integer.MAX_VALUE, index = 0;
          		// Six 8-bit cells at 20 per step, with zeros skipped: 205 and 207 give 4100 and
          		// 4140, so slot 14 = 40 * 1000 = 40000 and slot 15 = 8240 / 2 = 4120.
          		for (int i = 0; i < 6; i++) {
          			//individual cell voltage as 8 bit value
          			int volt = (inputBuffer[i + 16] & 0xFF) * 20;
            		if (volt > 0) {
            			if (volt > cellVoltMax) cellVoltMax = volt;
            			if (volt < cellVoltMin) cellVoltMin = volt;
            			++index;
            			tmpVoltage += volt;
            		}
          		}
          		convertBuffer[14] = (cellVoltMax != Integer.MIN_VALUE && cellVoltMin != Integer.MAX_VALUE ? cellVoltMax - cellVoltMin : 0) * 1000;
          		convertBuffer[15] = index > 0 ? (int) (tmpVoltage / index) : 0;
          	}
          	
          	if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 3 || (!isSensorType[4] && !isSensorType[5])) {
	        	  // Slot 16 stays with the motor driver when that sensor is flagged.
	        	  convertBuffer[16] = isSensorType[5] ? convertBuffer[16] : ((inputBuffer[26] & 0xFF) - 20) * 1000;
	          	convertBuffer[17] = ((inputBuffer[27] & 0xFF) - 20) * 1000;
	          	//main voltage sensor 1
	          	convertBuffer[18] = tmpVal17 * 100;
	          	//main voltage sensor 2
	          	convertBuffer[19] = tmpVal18 * 100;
	          }

	          if (HottDataViewer.DEBUG) {
	            Log.i(CLASS, String.format("GAM inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[53], false)));
	            Log.i(CLASS, String.format("GAM inverse bit byte 2 %s", StringHelper.printBinary(inputBuffer[54], false)));
	          }
	          // Byte 53 is matched whole, so only a single set bit gives a warning; the (byte)
	          // cast lets 0x80 match the signed value -128. Byte 54 is evaluated next, and its
	          // warning overwrites the first.
	          switch (inputBuffer[53]) {
	          default:
	            break;
	          case 1:
	            sensorWarningNumbers[3] = 36;
	            break;
	          case 2:
	            sensorWarningNumbers[3] = 103;
	            break;
	          case 4:
	            sensorWarningNumbers[3] = 104;
	            break;
	          case 8:
	            sensorWarningNumbers[3] = 105;
	            break;
	          case 16:
	          	sensorWarningNumbers[3] = 106;
	          	break;
	          case 32:
	          	sensorWarningNumbers[3] = 40;
	          	break;
	          case 64:
	          	sensorWarningNumbers[3] = 41;
	          	break;
	          case (byte) 0x80:
	          	sensorWarningNumbers[3] = 109;
	          	break;
	          }
	          switch (inputBuffer[54] & 0x3F) {
	          case 0x01:
	          	sensorWarningNumbers[3] = 42;
	          	break;
	          case 4:
	          	sensorWarningNumbers[3] = 108;
	          	break;
	          case 2:
	          	sensorWarningNumbers[3] = 35;
	          	break;
	          case 0x20:
	          	sensorWarningNumbers[3] = 111;
	          	break;
	          }
          }
          break;
        }
        case SENSOR_TYPE_ELECTRIC_19200: {
          short volt1 = StringHelper.parse2Short(inputBuffer, 40);
          short cap1 = StringHelper.parse2Short(inputBuffer, 42);
          int tmpVal15 = StringHelper.parse2Short(inputBuffer, 36);
          int tmpVal16 = inputBuffer[46] & 0xFF;
          //voltage volt 1
          short tmpVal17 = StringHelper.parse2Short(inputBuffer, 30);
          //voltage volt 2
          short tmpVal18 = StringHelper.parse2Short(inputBuffer, 32);
          // Both auxiliary voltages must be below 600 in magnitude, and the capacity must not
          // shrink.
          if (Math.abs(tmpVal17) < 600 && Math.abs(tmpVal18) < 600 && cap1 >= convertBuffer[11]/10000) {
            if (!isSensorType[1] && !isSensorType[2] && !isSensorType[3]) {
              convertBuffer[3] = (StringHelper.parse2Short(inputBuffer, 44) - 30000) * 10;
              convertBuffer[4] = (tmpVal16 - 120) * 1000;
              //altitude
              convertBuffer[6] = (tmpVal15 - 500) * 1000;
            }
       	    if (SENSOR_SPEED_VALUES == 4 || (!isSensorType[2] && !isSensorType[3])) {
       	    	convertBuffer[7] = StringHelper.parse2Short(inputBuffer, 51) * 1000;
       	      Log.i(CLASS, "EAM Speed = " + StringHelper.parse2Short(inputBuffer, 44));
       	    }
            if (SENSOR_RPM_VALUES == 4 || (!isSensorType[3] && !isSensorType[5])) {
	        	  convertBuffer[8] = StringHelper.parse2Short(inputBuffer, 47)  * 10000;
	          }
          	if (SENSOR_POWER_VALUES == 4 || (!isSensorType[3] && !isSensorType[5])) {
              convertBuffer[9] = volt1 * 100;
              convertBuffer[10] = StringHelper.parse2Short(inputBuffer, 38) * 100;
              convertBuffer[11] = cap1 * 10000;
              //calculate power =  current * voltage per volt and amp
              convertBuffer[12] = Double.valueOf(((convertBuffer[9] / 1000.0) * convertBuffer[10])).intValue();
          	}

          	if ((SENSOR_BATTERY_VALUES == 4 || !isSensorType[3]) && volt1 > 0) {
          		int cellVoltMax = Integer.MIN_VALUE, cellVoltMin = Integer.MAX_VALUE, index = 0;
          		// Fourteen cells at offsets 16 to 29, handled as in the general branch.
          		for (int i = 0; i < 14; i++) {
          			//individual cell voltage as 8 bit value
          			int volt = (inputBuffer[i + 16] & 0xFF) * 20;
            		if (volt > 0) {
            			if (volt > cellVoltMax) cellVoltMax = volt;
            			if (volt < cellVoltMin) cellVoltMin = volt;
            			++index;
            			tmpVoltage += volt;
            		}
          		}
          		convertBuffer[14] = (cellVoltMax != Integer.MIN_VALUE && cellVoltMin != Integer.MAX_VALUE ? cellVoltMax - cellVoltMin : 0) * 1000;
          		convertBuffer[15] = index > 0 ? (int) (tmpVoltage / index) : 0;
          	}
          	
          	if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 4 || (!isSensorType[3] && !isSensorType[5])) {
	        	  convertBuffer[16] = ((inputBuffer[34] & 0xFF) - 20) * 1000;
	          	convertBuffer[17] = ((inputBuffer[35] & 0xFF) - 20) * 1000;
	          	//main voltage sensor 1
	          	convertBuffer[18] = tmpVal17 * 100;
	          	//main voltage sensor 2
	          	convertBuffer[19] = tmpVal18 * 100;
	          }

	          if (HottDataViewer.DEBUG) {
	            Log.i(CLASS, String.format("EAM inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[53], false)));
	            Log.i(CLASS, String.format("EAM inverse bit byte 2 %s", StringHelper.printBinary(inputBuffer[54], false)));
	          }
	          switch (inputBuffer[53]) {
	          default:
	            break;
	          case 1:
	            sensorWarningNumbers[4] = 36;
	            break;
	          case 2:
	            sensorWarningNumbers[4] = 103;
	            break;
	          case 4:
	            sensorWarningNumbers[4] = 104;
	            break;
	          case 8:
	            sensorWarningNumbers[4] = 105;
	            break;
	          case 16:
	          	sensorWarningNumbers[4] = 106;
	          	break;
	          case 32:
	          	sensorWarningNumbers[4] = 106;
	          	break;
	          case 64:
	          	sensorWarningNumbers[4] = 41;
	          	break;
	          case (byte) 0x80:
	          	sensorWarningNumbers[4] = 109;
	          	break;
	          }
	          switch (inputBuffer[54] & 0x3F) {
	          case 0x01:
	          	sensorWarningNumbers[4] = 42;
	          	break;
	          case 4:
	          	sensorWarningNumbers[4] = 108;
	          	break;
	          case 2:
	          	sensorWarningNumbers[4] = 35;
	          	break;
	          case 0x20:
	          	sensorWarningNumbers[4] = 111;
	          	break;
	          }
          }
          break;
        }
        default:
          break;
        }
      }
      break;
    }

		case TYPE_115200:
	    // For 115200 the switch uses the query id that getData(byte[]) stored at index 0.
	    switch (inputBuffer[0]) {
	    default:
	      break;
	    
	    case SENSOR_TYPE_RECEIVER_115200: {
	      if (HottDataViewer.VERBOSE) Log.v(CLASS, "evaluate receiver data");
	    
	      int tmpRxTx = inputBuffer[17] & 0xFF;
	    	convertBuffer[0] = tmpRxTx * 1000;
	        
	      //RF-Dbm
	      convertBuffer[26] = Calc_RF_DBM(inputBuffer[16]) * -1000;  
	      
	      // Unlike the 19200 decoding, no offset is subtracted from byte 10 for slot 2.
	      int rssi = inputBuffer[15] & 0xFF;
	      if (rssi > 0 && rssi < 100) {
	      	convertBuffer[1] = rssi * 100;
	      	convertBuffer[2] = (inputBuffer[10] & 0xFF) * 1000;
	      }
	      
	      if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("Receiver inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[8], false)));
	      if ((inputBuffer[8] & 0x01) > 0) sensorWarningNumbers[0] = 85;
	      else if ((inputBuffer[8] & 0x02) > 0) sensorWarningNumbers[0] = 86;
	      
	      break;
	    }

	    case SENSOR_TYPE_GENERAL_115200: {
	      if (HottDataViewer.VERBOSE) Log.v(CLASS, "receive general sensor data");
	      
	      //pack voltage 1
	      short tmpVoltage1 = StringHelper.parse2Short(inputBuffer, 36);
	      //GAM capacity as 16 Bit value, mAh
	      short tmpCapacity = StringHelper.parse2Short(inputBuffer, 38);
	      short tmpVal4 = StringHelper.parse2Short(inputBuffer, 32);
	      byte tmpVal5 = inputBuffer[44];
	      short tmpVal6 = StringHelper.parse2Short(inputBuffer, 22);
	      short tmpVal7 = StringHelper.parse2Short(inputBuffer, 24);
	      // The block is accepted when the signed climb byte is above -40, the altitude is between
	      // -498 and 4999, both voltages are below 600 in magnitude and the capacity is not lower
	      // than the stored one.
	      if (tmpVal5 > -40 && tmpVal4 > -499 && tmpVal4 < 5000 && Math.abs(tmpVal6) < 600 && Math.abs(tmpVal7) < 600 && tmpCapacity >= convertBuffer[11]/10000) {
	      	if (!isSensorType[1] && !isSensorType[2]) {
	          convertBuffer[3] = StringHelper.parse2Short(inputBuffer, 42) * 10;
	          convertBuffer[4] = tmpVal5 * 1000;
	          //altitude
	          convertBuffer[6] = tmpVal4 * 1000;
	        }

		      if (SENSOR_SPEED_VALUES == 3 || (!isSensorType[2] && !isSensorType[4])) {
		      	convertBuffer[7] = StringHelper.parse2Short(inputBuffer, 48) * 1000;
		        Log.i(CLASS, "Speed = " + StringHelper.parse2Short(inputBuffer, 48));
		      }

	        if (SENSOR_RPM_VALUES == 3 || (!isSensorType[5] && !isSensorType[4])) {
	        	convertBuffer[8] = StringHelper.parse2Short(inputBuffer, 30) * 10000;
	        }
	      	if (SENSOR_POWER_VALUES == 3 || (!isSensorType[5] && !isSensorType[4])) {
	          // A voltage of 0 or less keeps the previous slot 9.
	          convertBuffer[9] = tmpVoltage1 > 0 ? tmpVoltage1 * 100 : convertBuffer[9];
	          convertBuffer[10] = StringHelper.parse2Short(inputBuffer, 34) * 100;
	          convertBuffer[11] = tmpCapacity * 10000;
	          //calculate power =  current * voltage per volt and amp
	          convertBuffer[12] = Double.valueOf(((convertBuffer[9] / 1000.0) * convertBuffer[10])).intValue();
	        }
	        convertBuffer[13] = StringHelper.parse2Short(inputBuffer, 40) * 1000;
	        
	      	if ((SENSOR_BATTERY_VALUES == 3 || !isSensorType[4]) && tmpVoltage1 > 0) {
	      		int cellVoltMax = Integer.MIN_VALUE, cellVoltMin = Integer.MAX_VALUE, index = 0;
	      		// Six 16-bit cells from offset 10, with zeros skipped: 410 and 412 give slot 14 =
	      		// 2 * 10000 = 20000 and slot 15 = 411 * 10 = 4110.
	      		for (int i = 0; i < 6; i++) {
	      			//individual cell voltage as 16 bit value
	      			short volt = StringHelper.parse2Short(inputBuffer, 10 + i * 2);
	      			if (volt > 0) {
	      				if (volt > cellVoltMax) cellVoltMax = volt;
	      				if (volt < cellVoltMin) cellVoltMin = volt;
	      				++index;
	      				tmpVoltage += volt;
	      			}
	      		}
	      		convertBuffer[14] = (cellVoltMax != Integer.MIN_VALUE && cellVoltMin != Integer.MAX_VALUE ? cellVoltMax - cellVoltMin : 0) * 10000;
	      		convertBuffer[15] = (index > 0 ? (int) (tmpVoltage / index) : 0) * 10;
	      	}
	      	
	      	if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 3 || (!isSensorType[5] && !isSensorType[4])) {
	        	convertBuffer[16] = isSensorType[5] ? convertBuffer[16] : StringHelper.parse2Short(inputBuffer, 26) * 1000;
	          convertBuffer[17] = StringHelper.parse2Short(inputBuffer, 28) * 1000;
	          //main voltage sensor 1
	          convertBuffer[18] = tmpVal6 * 100;
	          //main voltage sensor 2
	          convertBuffer[19] = tmpVal7 * 100;
	        }
	        
	        if (HottDataViewer.DEBUG) {
	          Log.i(CLASS, String.format("GAM inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[8], false)));
	          Log.i(CLASS, String.format("GAM inverse bit byte 2 %s", StringHelper.printBinary(inputBuffer[9], false)));
	        }
	        switch (inputBuffer[8]) {
	        default:
	          break;
	        case 1:
	          sensorWarningNumbers[3] = 36;
	          break;
	        case 2:
	          sensorWarningNumbers[3] = 103;
	          break;
	        case 4:
	          sensorWarningNumbers[3] = 104;
	          break;
	        case 8:
	          sensorWarningNumbers[3] = 105;
	          break;
	        case 16:
	        	sensorWarningNumbers[3] = 106;
	        	break;
	        case 32:
	        	sensorWarningNumbers[3] = 106;
	        	break;
	        case 64:
	        	sensorWarningNumbers[3] = 41;
	        	break;
	        case (byte) 0x80:
	        	sensorWarningNumbers[3] = 109;
	        	break;
	        }
	        switch (inputBuffer[9] & 0x3F) {
	        case 0x01:
	        	sensorWarningNumbers[3] = 42;
	        	break;
	        case 4:
	        	sensorWarningNumbers[3] = 108;
	        	break;
	        case 2:
	        	sensorWarningNumbers[3] = 35;
	        	break;
	        case 0x20:
	        	sensorWarningNumbers[3] = 111;
	        	break;
	        }	      
	      }
	      
	      break;
	    }
	      
	    case SENSOR_TYPE_ELECTRIC_115200: {
	      if (HottDataViewer.VERBOSE) Log.v(CLASS, "receive electric sensor data");
	      //LiPO 1 voltage
	      short volt1 = StringHelper.parse2Short(inputBuffer, 50);
	      //LiPO 1 capacity
	      short cap1 = StringHelper.parse2Short(inputBuffer, 52);
	      short tmpVal5 = StringHelper.parse2Short(inputBuffer, 46);
	      byte tmpVal6 = inputBuffer[56];
	      short tmpVal7 = StringHelper.parse2Short(inputBuffer, 38);
	      short tmpVal8 = StringHelper.parse2Short(inputBuffer, 40);
	      if (tmpVal6 > -40 && tmpVal5 > -499 && tmpVal5 < 5000 && Math.abs(tmpVal7) < 600 && Math.abs(tmpVal8) < 600 && cap1 >= convertBuffer[11]/10000) {
	        if (!isSensorType[1] && !isSensorType[2] && !isSensorType[3]) {
	          convertBuffer[3] = StringHelper.parse2Short(inputBuffer, 54) * 10;
	          convertBuffer[4] = tmpVal6 * 1000;
	          //altitude
	          convertBuffer[6] = tmpVal5 * 1000;
	        }
	        if (SENSOR_SPEED_VALUES == 4 || (!isSensorType[2] && !isSensorType[3])) {
		        convertBuffer[7] = (inputBuffer[62] & 0xFF) * 1000;
	        }
	        if (SENSOR_RPM_VALUES == 4 || (!isSensorType[5] && !isSensorType[3])) {
	        	convertBuffer[8] = DataParser.parse2Short(inputBuffer, 58) * 10000;
	        }
	        if (SENSOR_POWER_VALUES == 4 || (!isSensorType[5] && !isSensorType[3])) {
	          convertBuffer[9] = volt1 > 0 ? volt1 * 100: convertBuffer[9];
	          convertBuffer[10] = StringHelper.parse2Short(inputBuffer, 48) * 100;
	          convertBuffer[11] = cap1 * 10000;
	          //calculate power =  current * voltage per volt and amp
	          convertBuffer[12] = Double.valueOf(((convertBuffer[9] / 1000.0) * convertBuffer[10])).intValue();
	        }
	        
	        // Unlike the 19200 branch, the cells are read here even when the pack voltage is 0.
	        if (SENSOR_BATTERY_VALUES == 4 || (!isSensorType[3])) {
	        	int cellVoltMaxDiff = 0, cellVoltMax = Integer.MIN_VALUE, cellVoltMin = Integer.MAX_VALUE, index1 = 0;
	        	for (int i = 0; i < 14; i++) {
	        		//individual cell voltage as 16 bit value
	        		short volt = StringHelper.parse2Short(inputBuffer, 10 + i * 2);
	        		if (volt > 0) {
	        			if (volt > cellVoltMax) cellVoltMax = volt;
	        			if (volt < cellVoltMin) cellVoltMin = volt;
	        			++index1;
	        			tmpVoltage += volt;
	        		}
	        	}
	        		        		      		
	        	if (cellVoltMax != Integer.MIN_VALUE && cellVoltMin != Integer.MAX_VALUE) 
	        		cellVoltMaxDiff = cellVoltMax - cellVoltMin;
	        	// A spread of 150 or more writes neither slot 14 nor slot 15.
	        	if (cellVoltMaxDiff < 150) { // better invalid than wrong value
	        		convertBuffer[14] = cellVoltMaxDiff * 10000;
	        		convertBuffer[15] = (index1 > 0 ?  (int) (tmpVoltage / index1) : 0) * 10;
	        	}
	        }
	        	
	        if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 4 || (!isSensorType[5] && !isSensorType[3])) {
	        	convertBuffer[16] = isSensorType[5] ? convertBuffer[16] : StringHelper.parse2Short(inputBuffer, 42) * 1000;
	          convertBuffer[17] = StringHelper.parse2Short(inputBuffer, 44) * 1000;
	          //main voltage sensor 1
	          convertBuffer[18] = tmpVal7 * 100;
	          convertBuffer[19] = tmpVal8 * 100; // main voltage sensor 2
	        }
	        
	        if (HottDataViewer.DEBUG) {
	          Log.i(CLASS, String.format("EAM inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[8], false)));
	          Log.i(CLASS, String.format("EAM inverse bit byte 2 %s", StringHelper.printBinary(inputBuffer[9], false)));
	        }
	        switch (inputBuffer[8]) {
	        default:
	          break;
	        case 1:
	          sensorWarningNumbers[4] = 36;
	          break;
	        case 2:
	          sensorWarningNumbers[4] = 103;
	          break;
	        case 4:
	          sensorWarningNumbers[4] = 104;
	          break;
	        case 8:
	          sensorWarningNumbers[4] = 105;
	          break;
	        case 16:
	        	sensorWarningNumbers[4] = 106;
	        	break;
	        case 32:
	        	sensorWarningNumbers[4] = 106;
	        	break;
	        case 64:
	        	sensorWarningNumbers[4] = 41;
	        	break;
	        case (byte) 0x80:
	        	sensorWarningNumbers[4] = 109;
	        	break;
	        }
	        switch (inputBuffer[9] & 0x3F) {
	        case 0x01:
	        	sensorWarningNumbers[4] = 42;
	        	break;
	        case 4:
	        	sensorWarningNumbers[4] = 108;
	        	break;
	        case 2:
	        	sensorWarningNumbers[4] = 35;
	        	break;
	        case 0x20:
	        	sensorWarningNumbers[4] = 111;
	        	break;
	        }
	        
	      }
	      
	      break;
	    }

	    case SENSOR_TYPE_VARIO_115200: {
	      if (HottDataViewer.VERBOSE) Log.v(CLASS, "evaluate vario data");

	      short altitude = StringHelper.parse2Short(inputBuffer, 10);
	      // There is no offset here, so the accepted range is -498 to 4999 and 120 gives 120000.
	      if (altitude > -499 && altitude < 5000) {
	        convertBuffer[3] = StringHelper.parse2Short(inputBuffer, 16) * 10;
	        convertBuffer[6] = altitude * 1000;
	      }
	      short tmpVal0 = StringHelper.parse2Short(inputBuffer, 18);
	      short tmpVal1 = StringHelper.parse2Short(inputBuffer, 20);
	      if (tmpVal0 > -10000 && tmpVal1 > -10000 && tmpVal0 < 10000 && tmpVal1 < 10000) {
	        convertBuffer[4] = tmpVal0 * 10;
	        convertBuffer[5] = tmpVal1 * 10;
	      }
	        
        if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("Vario    inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[8], false)));
        switch (inputBuffer[8] & 0x07) {
        default:
          break;
        case 1:
          sensorWarningNumbers[1] = 108;
          break;
        case 2:
          sensorWarningNumbers[1] = 109;
          break;
        case 4:
          sensorWarningNumbers[1] = 110;
          break;
        }
	      
	      break;
	    }
	    
	    case SENSOR_TYPE_GPS_115200: {
	      if (HottDataViewer.VERBOSE) Log.v(CLASS, "evaluate GPS data");

	      short degree1 = StringHelper.parse2Short(inputBuffer, 16);
	      short degree2 = StringHelper.parse2Short(inputBuffer, 20);
	      short tmpHeight = StringHelper.parse2Short(inputBuffer, 14);
	      byte tmpClimb1 = inputBuffer[30];

	      // A height of exactly 0 right after a nonzero one is dropped, as are heights outside
	      // -498 to 4499 and climb bytes of -40 or less.
	      if (degree1 != degree2 && degree1 <= 0 || tmpHeight <= -499 || tmpHeight >= 4500 || tmpClimb1 <= -40 || tmpHeight == 0 && lastValidHeight != 0) {
	        break;
	      }
	      if (!isSensorType[1]) {
	        convertBuffer[3] = StringHelper.parse2Short(inputBuffer, 28) * 10;
	        convertBuffer[4] = tmpClimb1 * 1000;
	        //altitude
	        convertBuffer[6] = tmpHeight * 1000;
	      }
	      if (SENSOR_SPEED_VALUES == 2 || (!isSensorType[3] && !isSensorType[4])) {
	        convertBuffer[7] = StringHelper.parse2Short(inputBuffer, 10) * 1000;
	      }
	      convertBuffer[20] = StringHelper.parse2Short(inputBuffer, 12) * 1000;
	      convertBuffer[21] = StringHelper.parse2Short(inputBuffer, 24) * 1000;

	      convertBuffer[22] = degree1 * 10000 + StringHelper.parse2Short(inputBuffer, 18);
	      convertBuffer[22] = inputBuffer[26] == 1 ? convertBuffer[22] * -1 :convertBuffer[22]; 
	      convertBuffer[23] = StringHelper.parse2Short(inputBuffer, 20) * 10000 + StringHelper.parse2Short(inputBuffer, 22);
	      convertBuffer[23] = inputBuffer[27] == 1 ? convertBuffer[23] * -1 :convertBuffer[23];
	      // Only accepted blocks update the height used by that check.
	      lastValidHeight = tmpHeight;
	        
	      if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("GPS      inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[8], false)));
	      switch (inputBuffer[8] & 0x07) {
	      default:
	        break;
	      case 1:
	        sensorWarningNumbers[2] = 23;
	        break;
	      case 2:
	        sensorWarningNumbers[2] = 31;
	        break;
	      case 4:
	        sensorWarningNumbers[2] = 109;
	        break;
	      }
	      
	      break;
	    }

	    case SENSOR_TYPE_MOTOR_DRIVER_115200: {
	      // setSensorType sizes this block at 35 bytes, so other sizes are ignored.
	      if (inputBuffer.length == 35) {
	      	short tmpEscVoltage = StringHelper.parse2Short(inputBuffer, 10);
	        short tmpCurrent = StringHelper.parse2Short(inputBuffer, 14);
	        short tmpRPM = StringHelper.parse2Short(inputBuffer, 18);
	        if (tmpEscVoltage > -1 && tmpEscVoltage < 1000 && tmpCurrent < 1500 && tmpRPM > -1 && tmpRPM < 20000) {
	          if (SENSOR_RPM_VALUES == 5 || (!isSensorType[3] && !isSensorType[4])) {
	            convertBuffer[8] = tmpRPM * 10000;
	          }
	          if (SENSOR_POWER_VALUES == 5 || (!isSensorType[3] && !isSensorType[4])) {
		        	convertBuffer[9] = tmpEscVoltage > 0 ? tmpEscVoltage * 100 : convertBuffer[9];
		        	//esc current as 16 bit value
		        	convertBuffer[10] = tmpCurrent * 100;
		        	//esc capacity as 16 bit value
		        	int tmpEscCapacity = StringHelper.parse2Short(inputBuffer, 22) * 10000;
		        	// Capacity only grows and must stay below 10000000, which allows raw values up
		        	// to 999.
		        	convertBuffer[11] = tmpEscCapacity > convertBuffer[11] && tmpEscCapacity < 10000000 ? tmpEscCapacity : convertBuffer[11];
		        	//calculate power =  current * voltage per volt and amp
		        	convertBuffer[12] = Double.valueOf(((convertBuffer[9] / 1000.0) * convertBuffer[10])).intValue();
		        }
	          if (SENSOR_EXTRA_VOLTAGE_TEMPERATURE == 5 || (!isSensorType[3] && !isSensorType[4])) {
			        convertBuffer[16] = StringHelper.parse2Short(inputBuffer, 24) * 1000;
	          	convertBuffer[17] = StringHelper.parse2Short(inputBuffer, 28) * 1000;
	          }
	        }
	        
	        if (HottDataViewer.DEBUG) Log.i(CLASS, String.format("ESC inverse bit byte 1 %s", StringHelper.printBinary(inputBuffer[8], false)));
	        switch (inputBuffer[8] & 0x7F) {
	        default:
	          break;
	        case 1:
	          sensorWarningNumbers[5] = 35;
	          break;
	        case 2:
	          sensorWarningNumbers[5] = 27;
	          break;
	        case 4:
	          sensorWarningNumbers[5] = 28;
	          break;
	        case 8:
	          sensorWarningNumbers[5] = 42;
	          break;
	        case 16:
	          sensorWarningNumbers[5] = 39;
	          break;
	        case 32:
	          sensorWarningNumbers[5] = 41;
	          break;
	        case 64:
	          sensorWarningNumbers[5] = 42;
	          break;
	        }
	      }
	      break;
	    }
      }
      break;

    default:
      break;
    }
		return convertBuffer;
	}
	
	/**
	 * read count of bytes requested in the given read buffer, will throw a time out exception if not all requested bytes received
	 * @param buffer
	 * @param timeout
	 * @param waitAfterWriteMs
	 * @param retryOnce
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public byte[] read(byte[] buffer, int timeout, int waitAfterWriteMs, boolean retryOnce) throws IOException, TimeoutException {
		// Fills buffer completely or fails, polling in steps of about 20 ms at least 4 times. Any
		// failure counts a transfer error and becomes a TimeoutException, or an IOException with
		// gathering stopped once the count reaches the limit.
		int length = buffer.length;
		byte[] tmpBuffer;
		
		// 1000 ms gives 50 polls, 400 ms gives 20, and anything below 80 ms still gives 4.
		int waitLoops = timeout / 20;
		if (waitLoops < 4) waitLoops = 4;
		int currentRxBytes = 0;
		try {
			if (this.usbSerialPort != null) {
				// Waits in proportion to the answer length before polling; single-byte echoes are
				// polled at once.
				if (buffer.length > 1) WaitTimer.delay(waitAfterWriteMs*buffer.length/14);
				while (length != currentRxBytes && waitLoops-- > 0) {
					// The read may return more bytes than are still needed; only the missing count
					// is kept.
					tmpBuffer = new byte[buffer.length+10];
					int tmpCurrentRxBytes = this.usbSerialPort.syncRead(tmpBuffer, 20);
					// Bytes beyond the caller's buffer are dropped.
					tmpCurrentRxBytes = Math.min(tmpCurrentRxBytes, length - currentRxBytes);
					if (tmpCurrentRxBytes > 0) {
						System.arraycopy(tmpBuffer, 0, buffer, currentRxBytes, tmpCurrentRxBytes); currentRxBytes += tmpCurrentRxBytes;
						if (HottDataViewer.DEBUG) Log.i(CLASS, currentRxBytes + " bytes red");
					}
					//data byte not received, try to resend data request
					if (retryOnce && waitLoops/4 <= 0 && currentRxBytes == 0) {
						Exception e = new Exception("serial failed write, no byte received!");
						Log.w(CLASS, e.getMessage());
						throw e;
					}
					if (waitLoops <= 0) {
						Exception e = new Exception("serial connection timeout!");
						Log.w(CLASS, e.getMessage());
						throw e;
					}
					if(length != currentRxBytes)
						WaitTimer.delay(20);
				}
			}
			else {
				if (buffer.length > 1) WaitTimer.delay(waitAfterWriteMs*buffer.length/14);
				while (length != currentRxBytes && waitLoops-- > 0) {
					// Stream mode reads only bytes that are already available, so it never blocks.
					if (this.btInStream.available() > 0) {
						currentRxBytes += btInStream.read(buffer, currentRxBytes + 0, length - currentRxBytes);
						if (HottDataViewer.DEBUG) Log.i(CLASS, currentRxBytes + " bytes red");
					}
					//data byte not received, try to resend data request
					if (retryOnce && waitLoops/4 <= 0 && currentRxBytes == 0) {
						Exception e = new Exception("serial failed write, no byte received!");
						Log.w(CLASS, e.getMessage());
						throw e;
					}
					if (waitLoops <= 0) {
						Exception e = new Exception("serial connection timeout!");
						Log.w(CLASS, e.getMessage());
						throw e;
					}
					if(length != currentRxBytes)
						WaitTimer.delay(20);
				}
			}
		}
		catch (Exception e) {
			if (e.getMessage().contains("serial connection timeout!")
					&& e.getMessage().contains("failed write, no byte received!"))
				throw new IOException(e.getMessage());

			// Below the limit the failure becomes a TimeoutException, which the getData methods
			// answer with one re-query.
			++HoTTAdapter.xferErrors;
			if (HoTTAdapter.xferErrors >= XFER_ERROR_LIMIT) {
				Log.e(CLASS, e.getMessage(), e);
				isDataGatheringActive = false;
				throw new IOException("Number of tranfer error exceed the acceptable limit of " + XFER_ERROR_LIMIT);
			}
			throw new TimeoutException(e.getMessage());
		}
		if (HottDataViewer.DEBUG) Log.d(CLASS, "serial read : " + StringHelper.byte2Hex2CharString(buffer, currentRxBytes));
		// Each completed read advances the counter that triggers the USB port reset.
		this.receiveLoopCounter++;
		return buffer;
	}

	/**
	 * write the data byte array to the serial port using USB interface
	 * @param data
	 * @throws IOException
	 */
	public void write(byte[] data) throws IOException {
		// Bytes already waiting on the input stream are discarded first, so the following read
		// sees only the reply.
		if (this.btInStream != null) {
			int availableBytes = this.btInStream.available();
			if (availableBytes != 0) {
				byte[] buffer = new byte[availableBytes]; 
				Log.w(CLASS, "serial clean inputStream left bytes -> " + this.btInStream.read(buffer));
			}
		}
		try {
			if (this.usbSerialPort != null) {
				// USB writes get a 3 ms timeout; a write that throws IOException stops gathering
				// and is rethrown.
				this.usbSerialPort.syncWrite(data, 3);
			}
			else 
				this.btOutStream.write(data);	
		}
		catch (IOException e) {
			Log.e(CLASS, e.getMessage(), e);
			isDataGatheringActive = false;
			throw e;
		}
		if (HottDataViewer.DEBUG) Log.d(CLASS, String.format("serial write: %s", StringHelper.byte2Hex2CharString(data, data.length)));
	}

	public void setSimulation(boolean isActive) {
		this.isSimulation = isActive;
	}
	
	public boolean isSimulation() {
		return this.isSimulation;
	}
	
	/**
	 * update the S switch states from the control data, bytes 161..162
	 * @return the number of the first changed switch, 0 if none changed
	 */
	protected int setSwitchS() {
		// Scans bits 0x01 to 0x80 of byte 161 for switches 1 to 8 and of byte 162 for switches 9
		// to 16, stopping at the first switch that differs from its stored state. With byte 161 at
		// 0x05 and all states stored false, one call returns 1 and a second call on the same data
		// returns 3.
		int switchNumber = 1;
		for (int i = 0; i < 2; i++) {
			for (int bit = 1; switchNumber <= (i + 1) * 8; switchNumber++, bit *= 2) {
				boolean state = (this.dataBuffer[161 + i] & bit) != 0;
				if (HoTTAdapter.isSwitchS[switchNumber-1] != state) {
					HoTTAdapter.isSwitchS[switchNumber-1] = state;
					return switchNumber;
				}
			}
		}
		return 0;
	}
	
	protected boolean isSwitchS(int no) {
		// Switch numbers are 1-based; any number outside 1 to 16 reads as off.
		if (no >= 1 && no <= HoTTAdapter.isSwitchS.length)
			return HoTTAdapter.isSwitchS[no-1];
		else
			return false;
	}

	/**
	 * update the G switch states from the control data, byte 169
	 * @return the number of the first changed switch, 0 if none changed
	 */
	protected int setSwitchG() {
		// Same scan as setSwitchS over the 8 bits of byte 169.
		int switchNumber = 1;
		for (int i = 0; i < 1; i++) {
			for (int bit = 1; switchNumber <= (i + 1) * 8; switchNumber++, bit *= 2) {
				boolean state = (this.dataBuffer[169 + i] & bit) != 0;
				if (HoTTAdapter.isSwitchG[switchNumber-1] != state) {
					HoTTAdapter.isSwitchG[switchNumber-1] = state;
					return switchNumber;
				}
			}
		}
		return 0;
	}
	
	protected boolean isSwitchG(int no) {
		if (no >= 1 && no <= HoTTAdapter.isSwitchG.length)
			return HoTTAdapter.isSwitchG[no-1];
		else
			return false;
	}
	
	/**
	 * update the L switch states from the control data, byte 173
	 * @return the number of the first changed switch, 0 if none changed
	 */
	protected int setSwitchL() {
		// Same scan over byte 173, which the 179-byte control-1 block covers.
		int switchNumber = 1;
		for (int i = 0; i < 1; i++) {
			for (int bit = 1; switchNumber <= (i + 1) * 8; switchNumber++, bit *= 2) {
				boolean state = (this.dataBuffer[173 + i] & bit) != 0;
				if (HoTTAdapter.isSwitchL[switchNumber-1] != state) {
					HoTTAdapter.isSwitchL[switchNumber-1] = state;
					return switchNumber;
				}
			}
		}
		return 0;
	}
	
	protected boolean isSwitchL(int no) {
		if (no >= 1 && no <= HoTTAdapter.isSwitchL.length)
			return HoTTAdapter.isSwitchL[no-1];
		else
			return false;
	}
	
	/**
	 * Maps a name such as "S05" or "G 3" to the stored state, parsing the number after the letter
	 * with surrounding blanks trimmed. An unknown letter or an empty name gives false, and a
	 * non-numeric remainder throws NumberFormatException.
	 */
	protected boolean getSwitchSetting(String input) {
		if(input.startsWith("S")) {
			return this.isSwitchS(Integer.valueOf(input.substring(1).trim()));
		}
		else if(input.startsWith("G")) {
			return this.isSwitchG(Integer.valueOf(input.substring(1).trim()));
		}
		else if(input.startsWith("L")) {
			return this.isSwitchL(Integer.valueOf(input.substring(1).trim()));
		}
		else return false;
	}

	/**
	 * evaluate a configured switch key
	 * @param context
	 * @param ISSWITCH
	 * @param STATESWITCH
	 * @param NAMESWITCH
	 * @param defaultValue
	 * @return
	 */
	protected boolean evaluateSwitch(Context context, String ISSWITCH, String STATESWITCH, String NAMESWITCH, boolean defaultValue) {
  	// Returns defaultValue when the switch is not enabled in the preferences. Otherwise it returns
  	// true when the result of comparing the stored state string with the literal matches the
  	// switch's current state, so both (match, on) and (no match, off) give true.
  	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
  	boolean tmpIsSwitched = defaultValue;
  	if (preferences.getBoolean(ISSWITCH, false)) {
  		if(preferences.getBoolean(ISSWITCH, false) && preferences.getString(STATESWITCH, "").equals("___") == this.getSwitchSetting(preferences.getString(NAMESWITCH, "")))
  			tmpIsSwitched = true;
  		else 
  			tmpIsSwitched = false;
  	}
  	return tmpIsSwitched;
	}
	
	public static boolean isDataGatheringActive() {
		return HoTTAdapter.isDataGatheringActive;
	}

	
	public static boolean isTextGatheringActive() {
		return HoTTAdapter.isTextGatheringActive;
	}

	
	public List<String> getSupportedMeasurementsConfig() {
		// Returns the list held by the viewer's configuration database, not this adapter's own
		// list.
		return this.dataViewerContext.configDb.SUPPORTED_MEASUREMENTS;
	}

	@Override
	public List<String> getSupportedMeasurements() {
		return SUPPORTED_MEASUREMENTS;
	}

	@Override
	public List<String> getInitialMeasurementConfig() {
		return MEASUREMENT_CONFIGURATIONS;
	}

	@Override
	public List<String> getMeasurementConfig() {
		return gde.config.Preferences.getDeviceMeasurementConfiguration(this.dataViewerContext, this.getName());
	}

	@Override
	public String getClassName() {
		return this.getClass().getName();
	}

	@Override
	public String[] getMeasurementNames() {
		Vector<String> measurementNames = new Vector<String>();
		for (String measurementConfig : this.getSupportedMeasurements()) {
			// Slices each name the same way as the constructor.
			measurementNames.add(measurementConfig.substring(3, measurementConfig.lastIndexOf("[")-1));
		}
		return measurementNames.toArray(new String[0]);
	}
	
	@Override
	public String[] getMeasurementUnits() {
		Vector<String> measurementUnits = new Vector<String>();
		for (String measurementConfig : this.getSupportedMeasurements()) {
			if (HottDataViewer.DEBUG) 	Log.d(CLASS, measurementConfig);
			measurementUnits.add(measurementConfig.substring(measurementConfig.lastIndexOf("[") + 1, measurementConfig.lastIndexOf("]")));
		}
		return measurementUnits.toArray(new String[0]);
	}

	@Override
	public Boolean[] getMeasurementVisibilities() {
		Vector<Boolean> visibilities = new Vector<Boolean>();
		for (String measurementConfig : MEASUREMENT_CONFIGURATIONS) {
			if (HottDataViewer.DEBUG) 	Log.d(CLASS, measurementConfig);
			// Field 1 of each configuration entry parsed as a boolean; any text other than "true",
			// in any case, reads as false.
			visibilities.add(Boolean.valueOf(measurementConfig.split(";")[1]));
		}
		return visibilities.toArray(new Boolean[0]);
	}
	
	@Override
	public Integer[] getMeasurementColors() {
		Vector<Integer> measureVector = new Vector<Integer>();
		for (String measurementConfig : MEASUREMENT_CONFIGURATIONS) {
			if (HottDataViewer.DEBUG) 	Log.d(CLASS, measurementConfig);
			// Field 2 holds decimal "r,g,b" components, e.g. "255,0,0" gives opaque red.
			String[] rgbColor = measurementConfig.split(";")[2].split(",");
			measureVector.add(Color.rgb(Integer.valueOf(rgbColor[0]), Integer.valueOf(rgbColor[1]), Integer.valueOf(rgbColor[2])));
		}
		return measureVector.toArray(new Integer[0]);
	}
	
	@Override
	public PropertyType getMeasruementProperty(int channelNumber, String propertyName) {
		// Returns null when the measurement or the property is absent; a RuntimeException is
		// logged and also gives null.
		PropertyType property = null;
		try {
			MeasurementType measurement = this.getMeasurement(channelNumber);
			if (measurement != null) {
				for (PropertyType tmpProperty : measurement.getProperty()) {
					if (tmpProperty.getName().equals(propertyName)) {
						property = tmpProperty;
						break;
					}
				}
			}
		}
		catch (RuntimeException e) {
			Log.e(CLASS, this.getMeasurementNames()[channelNumber] + " - " + propertyName, e);
		}
		return property;
	}

	@Override
	public String getMeasurementPropertyValue(int channelNumber, String propertyKey) {
		PropertyType property = this.getMeasruementProperty(channelNumber, propertyKey);
		// An absent property gives an empty string instead of null.
		return property != null ? property.getValue() : "";
	}
	
	@Override
	public void updateVisibilityStatus(RecordSet recordSet, boolean includePickImage) {
		String[] measurementNames = this.getMeasurementNames();
		int configuredDisplayable = 0;
		// Counts records that are both active and displayable; with includePickImage, each
		// record's displayable flag is first reset from whether it holds reasonable data.
		for (int i = 0; i < recordSet.size(); i++) {
			Record record = recordSet.get(i);
			if (HottDataViewer.VERBOSE)
				Log.d(CLASS, record.getName() + " = " + measurementNames[i]);
			if (includePickImage) {
	  		record.setDisplayable(record.hasReasonableData());
	  		if (HottDataViewer.VERBOSE)
					Log.d(CLASS, record.getName() + " hasReasonableData " + record.hasReasonableData());
			}
			if (record.isActive()&& record.isDisplayable()) {
				++configuredDisplayable;
				if (HottDataViewer.VERBOSE)
					Log.d(CLASS, "add to displayable counter: " + record.getName());
			}
		}
		if (HottDataViewer.VERBOSE)
			Log.d(CLASS, "displayableCounter = " + configuredDisplayable);

		recordSet.setConfiguredDisplayable(configuredDisplayable);
	}

	@Override
	public String[] getImportFileExtension() {
		return new String[] {".bin", ".bin".toUpperCase(Locale.ENGLISH)};
	}
	
	@Override
	public void importFile(String filePath) throws Exception {
		// Only shows a short notice, and only while the viewer activity is alive.
		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) {
			ToastCompat.makeText(this.dataViewerContext, "not implemented", Toast.LENGTH_SHORT).show();
        }
	}


	@Override
	public void addDataBufferAsRawDataPoints(RecordSet recordSet, byte[] dataBuffer, int recordDataSize, boolean doUpdateProgressbar) throws DataInconsitsentException {
		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) {
	  	ToastCompat.makeText(this.dataViewerContext, "not implemented", Toast.LENGTH_SHORT).show();
      }

	}

	@Override
	public double translateValue(Record record, double value) {
		double offset = record.getOffset();
		double reduction = record.getReduction();
		double factor = record.getFactor();

		double newValue = 0;

		// Slots 22 and 23 hold degrees and minutes packed into one value. Dividing by 1000 and
		// converting the fraction from minutes to degrees gives 48123 → 48.123 → 48 + 0.123 / 0.6
		// = 48.205. Other records use (value - reduction) * factor + offset.
		if (record.getOrdinal() == 22 || record.getOrdinal() == 23) { // for GPS longitude and latitude
			double tmpValue = value / 1000.0;
			newValue = (int) tmpValue + (tmpValue - (int) tmpValue) / 0.60;
		}
		else
			newValue = (value - reduction) * factor + offset;

		return newValue;
	}

	@Override
	public double reverseTranslateValue(Record record, double value) {
		double reduction = record.getReduction();
		double offset = record.getOffset();
		double factor = record.getFactor();

		double newValue = 0;

		// Inverse of the coordinate case: 48.205 gives 0.205 * 0.6 = 0.123 and (48 + 0.123) * 1000
		// = 48123.
		if (record.getOrdinal() == 22 || record.getOrdinal() == 23) {
			double min = (value - (int) value) * 60.0 / 100.0;
			newValue = ((int) value + min) * 1000.0;
		}
		else {
			newValue = (value - offset) / factor + reduction;
		}

		return newValue;
	}

	@Override
	public boolean isActualRecordSetWithGpsData() {
		// GPS data counts as present only when both coordinate records, 22 and 23, hold reasonable
		// data.
		boolean foundGpsData = false;

		RecordSet recordSet = RecordSet.getInstance(null);
		if (recordSet != null) {
			Record record22 = recordSet.get(22);
			Record record23 = recordSet.get(23);
			foundGpsData = record22.hasReasonableData() && record23.hasReasonableData();
		}

		return foundGpsData;
	}

	@Override
	public int[] getGpsRelatedOrdinals() {
    // Coordinate slots 22 and 23, followed by slots 3 and 7.
    return new int[] { 22, 23, 3, 7 };
	}
	
	@Override
	public String getChannelConfigName() {
		return GDE.context.getString(R.string.channelConfigName); 
	}

	@Override
	public String[] crossCheckMeasurements(String[] translatedMeasurements, RecordSet recordSet) {
		String[] tmpMeasurements = recordSet.getRecordNames();
		Vector<String> measures = new Vector<String>();
		// When the record set holds more records than there are translated names, the first names
		// are kept and the surplus records are removed from the set, so 30 records and 27 names
		// remove the last 3. Otherwise the record names are returned unchanged.
		if ((tmpMeasurements.length - translatedMeasurements.length) > 0) {
			int i = 0;
			for (i = 0; i < translatedMeasurements.length; i++) { // first transfer translated records
				measures.add(tmpMeasurements[i]);
			}
			for (; i < tmpMeasurements.length; i++) { // now delete not present records
				recordSet.remove(tmpMeasurements[i]);
			}
			tmpMeasurements = measures.toArray(new String[1]);
		}
		return tmpMeasurements;
	}

	/**
	 * @param isPreferencesOpen the isPreferencesOpen to set
	 */
	public static void setPreferencesOpen(boolean isPreferencesOpen) {
		HoTTAdapter.isPreferencesOpen = isPreferencesOpen;
	}

	/**
	 * @return the isSensorType
	 */
	public boolean[] getSensorTypes() {
		// Returns this class's static flag array itself, which detectSensorType callers and
		// convertDataBytes share.
		return HoTTAdapter.isSensorType;
	}

	
	/**
	 * @param button the text button to use for the next text query
	 */
	public static void setTextButtonToUseOnce(byte button) {
		// Also flags the change, so getSensorTextData uses this button for its next queries
		// instead of restoring 0x0F.
		if (HottDataViewer.INFO) Log.i(CLASS, String.format("set button to  = 0x%02X", button));
		HoTTAdapter.TEXT_BUTTON_INUSE_19200 = button;
		HoTTAdapter.isButtonChanged = true;
	}

	/**
	 * @return the sensor types of the data gatherer
	 */
	public static boolean[] getSensorType() {
		// Returns the data gatherer's flags, not this class's own array.
		return SerialDataGatherer.isSensorType;
	}

	/**
	 * @return true if receiver and GPS sensor are detected by the data gatherer
	 */
	public static boolean isSensorTypeGPS() {
		// True only when the gatherer has flagged both the receiver and the GPS.
		return SerialDataGatherer.isSensorType[0] && SerialDataGatherer.isSensorType[2];
	}

	public void cancelGathererLoop() {
		// Ends polling: every branch in getSensorBinData checks this flag first.
		isDataGatheringActive = false;
	}
	
	/**
	 * The caller passes a byte, which arrives sign-extended, so 0x90 comes in as -112 and takes
	 * the second branch: 72 - (-112 >> 1) = 128, the same value the first branch gives for 144. An
	 * input of 0 gives 0, which the callers treat as no reading.
	 */
	private int Calc_RF_DBM(int value) {
    if (value >= 128) {// 0x80
      return (( 256 - value)>>1) + 72;
    } 
    else if (value!=0) {
      return (72 - (value>>1));
    }
    return 0;
  }

	@Override
	public int getDataBlockSize(FormatTypes format) {
		return 0;
	}

	@Override
	public int getDataBlockSize(InputTypes input) {
		return 0;
	}

	@Override
	public String getName() {
		return "HoTTViewerAdapter";
	}

	@Override
	public double getTimeStep_ms() {
		return -1.0;
	}
}
