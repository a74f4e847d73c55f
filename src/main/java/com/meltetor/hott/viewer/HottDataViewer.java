/*
 * Hosts a four-page pager (tachometer, data table, graphics, map) and connects it to a data
 * gathering service that reads telemetry over USB serial, Bluetooth or a simulation CSV. The
 * service posts to two handlers: ConnectionHandler updates menu items and saves OSD files on state
 * changes, while ViewUpdateHandler redraws the visible page, fills the table, queues voice
 * announcements, steers the vario tone thread and appends IGC data. Voice clips play through one
 * shared MediaPlayer from short-lived VoiceService threads. onStart loads voice files and the
 * measurement list, onResume binds USB and creates or restores the gatherer, onStop records the
 * connection flag used for reconnecting, and onDestroy releases these resources.
 */
package com.meltetor.hott.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import gde.GDE;
import gde.data.RecordSet;
import gde.device.meltetor.HoTTAdapter;
import gde.ui.tab.GraphicsActivity;
import gde.ui.tab.view.GraphicsView;
import gde.utils.FileUtils;
import gde.utils.IGCWriter;
import gde.utils.StringHelper;
import gde.utils.WaitTimer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import me.drakeet.support.toast.ToastCompat;

/**
 * Main activity hosting the viewer tabs.
 */
public class HottDataViewer extends AppCompatActivity {
	/**
	 * Log tag shared by the activity and its nested classes.
	 */
	private static final String			CLASS							= "HottDataViewer";
	/**
	 * Static logging switches that guard the Log calls; they start false and are not assigned
	 * anywhere in this class.
	 */
	public static boolean						VERBOSE;
	public static boolean						DEBUG;
	public static boolean						INFO;

	/**
	 * Voice file numbers for the values 0 to 100. onCreate fills them as index + 118, so
	 * numbers[14] is 132. sendInitialTimeMessage picks hour and minute entries from this table,
	 * and VoiceService looks each entry up as a key of voiceFileMap.
	 */
	static final Integer[]					numbers							= new Integer[101];

	/**
	 * Adapter for the four pages; created in onCreate and passed to viewPager.
	 */
	HottViewerPagerAdapter	pagerAdapter;
	ViewPager								viewPager;

	/**
	 * Name reported in a MESSAGE_DEVICE_NAME message and shown in the connection toast.
	 */
	private String							connectedDeviceName					= null;
	/**
	 * Default Bluetooth adapter, or null on devices without Bluetooth, in which case onCreate
	 * shows a toast.
	 */
	private BluetoothAdapter				bluetoothAdapter					= null;
	/**
	 * MAC of the last device picked in BluetoothDeviceList. It survives recreation through the
	 * saved state, and it lets the start action and setupDataGatherer connect directly without
	 * showing the device list again.
	 */
	private String                          bluetoothMacAddress                 = null;
	/**
	 * Maps the leading number of each voice WAV file name to that file name. registerVoiceService
	 * fills it and VoiceService reads it. Because the map is static, entries persist across
	 * activity instances, and a later scan only adds or replaces keys.
	 */
	@SuppressLint("UseSparseArrays")
    public static Map<Integer, String>		voiceFileMap						= new HashMap<>();

	/**
	 * Menu items captured by position in onCreateOptionsMenu. They stay null until the menu is
	 * inflated, which is why ConnectionHandler checks them before changing titles and icons.
	 */
	private MenuItem						startStopActionItem					= null;
	private MenuItem						startStopMenuItem					= null;
	private MenuItem						searchMapMenuItem					= null;
	private MenuItem						smartBoxMenuItem					= null;
	/**
	 * The current activity instance, set in onCreate. The USB receiver and permission toasts use
	 * it as a fallback context.
	 */
	public static HottDataViewer			context;
	/**
	 * Measurement-list database opened in onStart and closed in onDestroy.
	 */
	public ConfigurationSetDataBase			configDb							= null;
	/**
	 * Created in setupDataGatherer and driven by direct method calls on the object. It is null
	 * before the first onResume and after onDestroy.
	 */
	private DataGatheringService		dataGatheringService;					// serial data gathering thread
	/**
	 * Replaced by each reloadPlayList call. registerVoiceService also creates one after a
	 * successful folder scan, even when the folder held no WAV files.
	 */
	private VoiceService					voiceService						= null;
	/**
	 * Tone thread started by initializeVarioService and torn down by stopVarioService;
	 * ViewUpdateHandler feeds it frequencies.
	 */
	private VarioAudioService				varioService						= null;
	/**
	 * Opened lazily by ViewUpdateHandler for the first GPS record set while connected. Later
	 * messages append to it, and onDestroy closes it.
	 */
	private BufferedWriter					igcFileWriter;
	/**
	 * Single player shared by successive VoiceService threads. Each thread stops and resets it
	 * after every clip, so the next thread can set a new data source.
	 */
	private MediaPlayer						mediaPlayer							= null;
	/**
	 * True once the voice folder contains at least one WAV file. It is saved in the instance
	 * state, so a recreated activity skips the folder scan.
	 */
	private boolean							isSdCardSoundFilesAvailable			= false;
	/**
	 * Folder the voice files are read from; resolved by registerVoiceService.
	 */
	private String							voiceFilesBasePath					= null;
	/**
	 * Set when the simulation preference is on and HOTT_SIMULATION_CSV was found; the start action
	 * then simulates if Bluetooth cannot be used.
	 */
	private boolean							isSdSimulationDataAvailable			= false;
	private String							simulationFilePath					= null;

	/**
	 * Static so that switch-change code can post music requests without holding an activity.
	 * onCreate points its weak reference at the newest instance.
	 */
	public static final MusicHandler		musicHandler						= new MusicHandler();
	/**
	 * Becomes true after the first completed voice playlist. While it is false,
	 * sendInitialTimeMessage may fire, and VoiceService does not abort on disconnect. onDestroy
	 * resets it.
	 */
	private static boolean					isStartTimeAnnounced				= false;
	/**
	 * Clone of the last restored or saved bundle; connect and simulate calls get it so the
	 * gatherer can resume its values.
	 */
	private Bundle							instanceState						= null;
	/**
	 * Captured in onStop as "gatherer exists and is not disconnected". setupDataGatherer reads it
	 * to reconnect after recreation.
	 */
	private static boolean					isConnectedState;
	/**
	 * Maintained by ConnectionHandler from state messages; VoiceService stops a running playlist
	 * when it is true and the start time was already announced.
	 */
	private static boolean					isDisconnectedState;

	/**
	 * Title of the active measurement list, shown in the action bar as "<short app name> -
	 * <title>".
	 */
	private String							currentConfigTitle					= null;
	/**
	 * Serialized announcement configuration in the key;value-per-line form built by
	 * updateAnnouncementConfiguration.
	 */
	private String							currentAnnouncementConfig			= null;
	/**
	 * Newline-separated measurement lines of the active list; getTableRowMeasurementOrdinals
	 * parses the first field of each.
	 */
	private String							currentMeasurementList				= null;
	/**
	 * Armed by the first back press and cleared after 2000 ms or in onResume.
	 */
	private boolean							doubleBackToExitPressedOnce			= false;

	/**
	 * Static USB binding state, shared across activity instances. onResume creates the receiver,
	 * registers it and binds only while isUsbServiceBound is false, and onDestroy undoes the
	 * binding.
	 */
	private static boolean					isUsbServiceBound;
	private static UsbService				usbService;
	private static UsbReceiver				usbReceiver;
	private static UsbConnection			usbConnection;

	/**
	 * File name looked up first on the extra SD card path and then at the public external storage
	 * root.
	 */
	public static final String				HOTT_SIMULATION_CSV					= "HottSimulation.csv";
	public static final String				MELTETOR_VOICE_FILES_DIR			= "MeltetorVoiceFiles/";
	/**
	 * A folder with more than this many WAV files counts as complete. A folder with 1 to 250 files
	 * is used but triggers the "not complete" toast.
	 */
	public static final int					MINIMUM_AVAILABLE_VOICE_FILES		= 250;
	public static final int                 DARK_YELLOW                         = 0x1F0F0F0F;

	// messages constants
	public static final int					MESSAGE_UPDATE_MEASUREMENTS			= 0;
	/**
	 * MESSAGE_UPDATE_MEASUREMENT_LIST, MESSAGE_UPDATE_SMART_BOX_TEXT and MESSAGE_STATE_CHANGE all
	 * equal 1. They are told apart by the receiving handler: state changes go to handlerConnection
	 * and list updates go to handlerView.
	 */
	public static final int					MESSAGE_UPDATE_MEASUREMENT_LIST		= 1;
	public static final int					MESSAGE_UPDATE_SMART_BOX_TEXT		= 1;
	public static final int					MESSAGE_STATE_CHANGE				= 1;
	public static final int					MESSAGE_DEVICE_NAME					= 4;
	public static final int					MESSAGE_TOAST_R_INT					= 5;
	public static final int					MESSAGE_TOAST_STRING				= 6;
	/**
	 * Message code for MusicHandler, with the switch number 1 to 8 carried in arg1.
	 */
	public static final int					MESSAGE_MUSIC_REQUESTED				= 7;
	public static final int					MESSAGE_UPDATE_PREFERENCES			= 8;

	// activity request codes
	public static final int					BT_REQUEST_CONNECT_START_GATHERING	= 10;
	/**
	 * Request codes handled in onActivityResult. Codes 11 and 12 apply changes returned by
	 * MaintainMeasurementLists and PreferencesTabActivity.
	 */
	public static final int					UPDATE_MEASUREMENT_LIST				= 11;
	public static final int					UPDATE_PREFERENCES					= 12;
	public static final int					UPDATE_LAST_WAY_POINT				= 13;

	/**
	 * Keys for the activity's own saved instance state.
	 */
	public static final String				IS_SD_CARD_AVAILABLE				= "is_sd_card_availabel";
	public static final String				IS_START_TIME_ANNOUNCED				= "is_start_time_annonced";
	public static final String				VOICE_FILES_BASE_PATH				= "voice_files_base_path";
	/**
	 * Bundle keys used in messages from the gathering service to the handlers.
	 */
	public static final String				MESSAGE_SWITCH_NUMBER				= "switch_state";
	public static final String				MESSAGE_MEASUREMENTS_VALUES			= "values";
	public static final String				MESSAGE_MEASUREMENTS_MINS			= "mins";
	public static final String				MESSAGE_MEASUREMENTS_MAXS			= "maxs";
	public static final String				MESSAGE_MEASUREMENT_ORDINALS		= "ordinals";
	public static final String				MESSAGE_MEASUREMENTS_TIMES			= "times";
	/**
	 * Integer climb or sink value that ViewUpdateHandler converts into a vario tone frequency.
	 */
	public static final String				MESSAGE_VARIO						= "vario_value";
	public static final String				MESSAGE_SWITCHABLES					= "switchables";
	public static final String				MESSAGE_SWITCH						= "switch_changed";
	public static final String				MESSAGE_ANNOUNCEMENTS				= "announcements";
	public static final String				DEVICE_NAME							= "device_name";
	public static final String				MESSAGE_DETECTED_SENSORS			= "detected_sensors";
	public static final String				TOAST								= "toast";
	public static final String				VARIO_INTEGRATION_TIME				= "vario_integration_time";

	/**
	 * Display and logging preference keys.
	 */
	public static final String				SCREEN_ORIENTATION					= "screen_orientation";
	public static final String				KEEP_SCREEN_ON						= "keep_screen_on";
	public static final String				FONT_SIZE_VALUE						= "font_size_value";
	public static final String				FONT_SIZE_VALUE_TEXT_MODE			= "font_size_value_text_mode";
	public static final String				FONT_SIZE_MINMAX					= "font_size_minmax";
	public static final String				FONT_SIZE_NAME						= "font_size_name";
	public static final String				CURVE_APPEND_NO_GAP					= "curve_append_no_gap";
	public static final String				LOGGING_LEVEL						= "logging_level";

	/**
	 * Every key in this group starts with "is_", so updatePreferences writes it back as a boolean;
	 * keys without that prefix are written as strings.
	 */
	public static final String				IS_ANNOUNCEMENT_VOLTAGE_RX_LOW		= "is_announcement_voltage_rx_low";
	public static final String				IS_ANNOUNCEMENT_VOLTAGE_TX_LOW		= "is_announcement_voltage_tx_low";
	public static final String				IS_ANNOUNCEMENT_TEMPERATURE_S1		= "is_announcement_temperature_high_s1";
	public static final String				IS_ANNOUNCEMENT_TEMPERATURE_S2		= "is_announcement_temperature_high_s2";
	public static final String				IS_ANNOUNCEMENT_TEMPERATURE_RX		= "is_announcement_temperature_high_rx";
	public static final String				IS_ANNOUNCEMENT_CELL_AVERAGE		= "is_announcement_cell_average_low";
	public static final String				IS_ANNOUNCEMENT_CELL_BALANCE		= "is_announcement_cell_balance_high";
	public static final String				IS_ANNOUNCEMENT_VOLTAGE_LOW			= "is_announcement_voltage_low";
	public static final String				IS_ANNOUNCEMENT_VOLTAGE_V1			= "is_announcement_voltage_low_v1";
	public static final String				IS_ANNOUNCEMENT_VOLTAGE_V2			= "is_announcement_voltage_low_v2";
	public static final String				IS_ANNOUNCEMENT_CURRENT_HIGH		= "is_announcement_current_high";
	public static final String				IS_ANNOUNCEMENT_CAPACITY_HIGH		= "is_announcement_capacity_high";
	public static final String				IS_ANNOUNCEMENT_REVOLUTION_HIGH		= "is_announcement_revolution_high";
	public static final String				IS_ANNOUNCEMENT_DISTANCE_HIGH		= "is_announcement_distance_high";
	public static final String				IS_ANNOUNCEMENT_FUEL_LOW			= "is_announcement_fuel_low";
	public static final String				IS_ANNOUNCEMENT_SPEED_MAX			= "is_announcement_speed_max";
	public static final String				IS_ANNOUNCEMENT_STALL				= "is_announcement_stall";

	// DEFAULT announcements
	public static final String				ANNOUNCEMENT_VOLTAGE_RX_LOW			= "announcement_voltage_rx_low";
	public static final String				ANNOUNCEMENT_VOLTAGE_TX_LOW			= "announcement_voltage_tx_low";
	public static final String				ANNOUNCEMENT_TEMPERATURE_S1			= "announcement_temperature_high_s1";
	public static final String				ANNOUNCEMENT_TEMPERATURE_S2			= "announcement_temperature_high_s2";
	public static final String				ANNOUNCEMENT_TEMPERATURE_RX			= "announcement_temperature_high_rx";
	public static final String				ANNOUNCEMENT_CELL_AVERAGE			= "announcement_cell_average_low";
	public static final String				ANNOUNCEMENT_CELL_BALANCE			= "announcement_cell_balance_high";
	public static final String				ANNOUNCEMENT_VOLTAGE_LOW			= "announcement_voltage_low";
	public static final String				ANNOUNCEMENT_VOLTAGE_V1				= "announcement_voltage_low_v1";
	public static final String				ANNOUNCEMENT_VOLTAGE_V2				= "announcement_voltage_low_v2";
	public static final String				ANNOUNCEMENT_CURRENT_HIGH			= "announcement_current_high";
	public static final String				ANNOUNCEMENT_CAPACITY_HIGH			= "announcement_capacity_high";
	public static final String				ANNOUNCEMENT_REVOLUTION_HIGH		= "announcement_revolution_high";
	public static final String				ANNOUNCEMENT_DISTANCE_HIGH			= "announcement_distance_high";
	public static final String				ANNOUNCEMENT_FUEL_LOW				= "announcement_fuel_low";
	public static final String				ANNOUNCEMENT_SPEED_MAX				= "announcement_speed_max";
	public static final String				ANNOUNCEMENT_STALL					= "announcement_stall";
	public static final String				ANNOUNCEMENT_HEIGHT_MAX				= "announcement_height_max";
	public static final String				ANNOUNCEMENT_CLIMB_THRESHOLD		= "announcement_climb_threshold";
	public static final String				ANNOUNCEMENT_SINK_THRESHOLD			= "announcement_sink_threshold";
	public static final String				ANNOUNCEMENT_DELTA_HEIGHT			= "announcement_delta_height";
	public static final String				IS_MEA_NAME_ANNOUNCEMENT			= "is_measurement_name_announcement";
	/**
	 * Intent extra that carries the key;value configuration text to and from the configuration
	 * activities. For the preferences screen, it carries the current list title instead.
	 */
	public static final String				CURRRENT_ANNOUNCEMENT_CONFIG		= "announcement_configuration";
	public static final String				COUNT_DOWN_START_VALUE				= "count_down_start_value";
	public static final String				IS_COUNT_DOWN_TIMER					= "is_count_down_timer";
	public static final String				TOTAL_TIME_TRIGGER					= "total_time_trigger";
	public static final String				RUN_TIME_TRIGGER					= "run_time_trigger";

	/**
	 * Fragment argument that holds the page position set by HottViewerPagerAdapter.
	 */
	public static final String				ARG_SECTION_NUMBER					= "tab_section_number";
	public static final String				BT_MAC_ADDRESS                      = "bluetooth_mac_address";
	public static final String				BT_SOCKET_SPP                       = "spp_socket_type";
	/**
	 * Intent extra with the gatherer state handed to the preferences screen.
	 */
	public static final String				BT_STATE_STRING                     = "bluetooth_state";
	public static final String				COLOR_SCHEMA                        = "color_schema";
	public static final String				RECORD_SET_RESET					= "curve_reset_bt_start";
	public static final String				SENSOR_INVERSE_BIT_USE_4_WARNING	= "sensor_inverse_bit_use_4_warning";
	// warning announcement
	public static final String				WARNING_ANNOUNCEMENT_CYCLE_TIME		= "warning_announcement_cycle_time";

	// GPS location values
	public static final String				GPS_LATITUDE						= "gps_latitude";
	/**
	 * Coordinates read through Preferences. checkValidCoordinated expects space-separated parts
	 * with a non-zero first part.
	 */
	public static final String				GPS_LONGITUDE						= "gps_longitude";

	// IGC file status
	public static final String				IGC_FILES							= "igc_files";
	/**
	 * IGC header settings, serialized into the configuration text.
	 */
	public static final String				IGC_PILOT							= "igc_pilot";
	public static final String				IGC_CO_PILOT						= "igc_co_pilot";
	public static final String				IGC_GLIDER_CLASS					= "igc_glider_class";
	public static final String				IGC_GLIDER_IDENTIFIER				= "igc_glider_identifier";
	public static final String				IGC_COMPETITION_ID					= "igc_competition_identifier";
	public static final String				IGC_COMPETITION_CLASS				= "igc_competition_class";
	// GPS 3D Lap Trigger and OSD
	public static final String				LAP_COUNTING_METHOD					= "lap_counting_mechanism";
	/**
	 * Lap trigger settings, serialized into the configuration text.
	 */
	public static final String				LAP_COUNTING_TIME					= "lap_counting_time";
	public static final String				LAP_MIN_TIME						= "lap_min_time";
	public static final String				LAP_COUNT_MAXIMUM					= "lap_count_max";
	public static final String				RX_ABSORPTION_LEVEL					= "rx_absorption_level";
	public static final String				OSD_FILES							= "osd_files";

	public static final String				IGC_UTC_OFFSET						= "igc_utc_offset";
	/**
	 * Geo point lists serialized into the configuration text. ConnectionHandler also appends the
	 * line list to OSD file descriptions.
	 */
	public static final String				GEO_POINTS_LIST						= "geo_points_list";
	public static final String				GEO_POINTS_LINE_LIST				= "geo_points_line_list";
	public static final String				GEO_POINTS_SAVE_RESTORE				= "geo_points_save_restore";
	public static final String				GEO_POINTS_LINE_SAVE_RESTORE		= "geo_points_line_save_restore";

	// vario switch
	public static final String				IS_SWITCH_VARIO						= "is_switch_vario";
	/**
	 * Each switch uses three keys: an IS_ key for the boolean enable, plus STATE_ and NAME_ keys
	 * that are read and written as strings.
	 */
	public static final String				STATE_SWITCH_VARIO					= "state_switch_vario";
	public static final String				NAME_SWITCH_VARIO					= "name_switch_vario";
	// integral vario switch
	public static final String				IS_SWITCH_INTEGALVARIO				= "is_switch_integralvario";
	public static final String				STATE_SWITCH_INTEGRALVARIO			= "state_switch_integralvario";
	public static final String				NAME_SWITCH_INTEGRALVARIO			= "name_switch_integralvario";
	// total time switch
	public static final String				IS_SWITCH_TOTAL_TIME				= "is_switch_total_time";
	public static final String				STATE_SWITCH_TOTAL_TIME				= "state_switch_total_time";
	public static final String				NAME_SWITCH_TOTAL_TIME				= "name_switch_total_time";
	// run time switch
	public static final String				IS_SWITCH_RUN_TIME					= "is_switch_run_time";
	public static final String				STATE_SWITCH_RUN_TIME				= "state_switch_run_time";
	public static final String				NAME_SWITCH_RUN_TIME				= "name_switch_run_time";
	// add curve points switch
	public static final String				IS_SWITCH_ADD_CURVE_POINTS			= "is_switch_add_curve_points";
	public static final String				STATE_SWITCH_ADD_CURVE_POINTS		= "state_switch_add_curve_points";
	public static final String				NAME_SWITCH_ADD_CURVE_POINTS		= "name_switch_add_curve_points";
	// lap counting switch
	public static final String				IS_SWITCH_LAP_COUNTING				= "is_switch_lap_counting";
	public static final String				STATE_SWITCH_LAP_COUNTING			= "state_switch_lap_counting";
	public static final String				NAME_SWITCH_LAP_COUNTING			= "name_switch_lap_counting";

	// display/show layer
	public static final String				IS_SHOW_WAY_POINTS					= "is_show_way_points";
	public static final String				IS_SHOW_LINE_POINTS					= "is_show_line_points";

	// next value switch 1
	public static final String				IS_SWITCH_1_NEXT_VALUE				= "is_switch_1_next_value";
	/**
	 * Next-value switches also carry a measurement list. Their IS_ANNOUNCEMENT_SINGLE_VALUE_n
	 * values start with "announce_", not "is_", so they round-trip as strings.
	 */
	public static final String				STATE_SWITCH_1_NEXT_VALUE			= "state_switch_1_next_value";
	public static final String				NAME_SWITCH_1_NEXT_VALUE			= "name_switch_1_next_value";
	public static final String				SWITCH_1_MEASUREMENT_LIST			= "measurement_list_switch_1";
	public static final String				IS_ANNOUNCEMENT_SINGLE_VALUE_1		= "announce_single_value_1";

	// next value switch 2
	public static final String				IS_SWITCH_2_NEXT_VALUE				= "is_switch_2_next_value";
	public static final String				STATE_SWITCH_2_NEXT_VALUE			= "state_switch_2_next_value";
	public static final String				NAME_SWITCH_2_NEXT_VALUE			= "name_switch_2_next_value";
	public static final String				SWITCH_2_MEASUREMENT_LIST			= "measurement_list_switch_2";
	public static final String				IS_ANNOUNCEMENT_SINGLE_VALUE_2		= "announce_single_value_2";

	// next value switch 3
	public static final String				IS_SWITCH_3_NEXT_VALUE				= "is_switch_3_next_value";
	public static final String				STATE_SWITCH_3_NEXT_VALUE			= "state_switch_3_next_value";
	public static final String				NAME_SWITCH_3_NEXT_VALUE			= "name_switch_3_next_value";
	public static final String				SWITCH_3_MEASUREMENT_LIST			= "measurement_list_switch_3";
	public static final String				IS_ANNOUNCEMENT_SINGLE_VALUE_3		= "announce_single_value_3";

	// query parameter
	public static final String				IS_QUERY_OPTIMIZATION				= "query_optimization";
	/**
	 * Sensor query settings, serialized into the configuration text.
	 */
	public static final String				QUERY_SENSOR_POWER_VALUES			= "query_power_values";
	public static final String				QUERY_SENSOR_RPM_VALUES				= "query_rpm_values";
	public static final String				QUERY_SENSOR_SPEED_VALUES			= "query_speed_values";
	public static final String				QUERY_SENSOR_BATTERY_VALUES			= "query_battery_values";
	public static final String				QUERY_EXTRA_VOLTAGE_TEMPERATURE		= "query_extra_voltage_temperature";

	// audio parameter
	public static final String				IS_SWITCH_1_MUSIC					= "is_switch_1_music";
	/**
	 * MUSIC_SWITCH_n holds the file path that MusicHandler plays when switch n is requested.
	 */
	public static final String				STATE_SWITCH_1_MUSIC				= "state_switch_1_music";
	public static final String				NAME_SWITCH_1_MUSIC					= "name_switch_1_music";
	public static final String				MUSIC_SWITCH_1						= "music_switch_1";

	public static final String				IS_SWITCH_2_MUSIC					= "is_switch_2_music";
	public static final String				STATE_SWITCH_2_MUSIC				= "state_switch_2_music";
	public static final String				NAME_SWITCH_2_MUSIC					= "name_switch_2_music";
	public static final String				MUSIC_SWITCH_2						= "music_switch_2";

	public static final String				IS_SWITCH_3_MUSIC					= "is_switch_3_music";
	public static final String				STATE_SWITCH_3_MUSIC				= "state_switch_3_music";
	public static final String				NAME_SWITCH_3_MUSIC					= "name_switch_3_music";
	public static final String				MUSIC_SWITCH_3						= "music_switch_3";

	public static final String				IS_SWITCH_4_MUSIC					= "is_switch_4_music";
	public static final String				STATE_SWITCH_4_MUSIC				= "state_switch_4_music";
	public static final String				NAME_SWITCH_4_MUSIC					= "name_switch_4_music";
	public static final String				MUSIC_SWITCH_4						= "music_switch_4";

	public static final String				IS_SWITCH_5_MUSIC					= "is_switch_5_music";
	public static final String				STATE_SWITCH_5_MUSIC				= "state_switch_5_music";
	public static final String				NAME_SWITCH_5_MUSIC					= "name_switch_5_music";
	public static final String				MUSIC_SWITCH_5						= "music_switch_5";

	public static final String				IS_SWITCH_6_MUSIC					= "is_switch_6_music";
	public static final String				STATE_SWITCH_6_MUSIC				= "state_switch_6_music";
	public static final String				NAME_SWITCH_6_MUSIC					= "name_switch_6_music";
	public static final String				MUSIC_SWITCH_6						= "music_switch_6";

	public static final String				IS_SWITCH_7_MUSIC					= "is_switch_7_music";
	public static final String				STATE_SWITCH_7_MUSIC				= "state_switch_7_music";
	public static final String				NAME_SWITCH_7_MUSIC					= "name_switch_7_music";
	public static final String				MUSIC_SWITCH_7						= "music_switch_7";

	public static final String				IS_SWITCH_8_MUSIC					= "is_switch_8_music";
	public static final String				STATE_SWITCH_8_MUSIC				= "state_switch_8_music";
	public static final String				NAME_SWITCH_8_MUSIC					= "name_switch_8_music";
	public static final String				MUSIC_SWITCH_8						= "music_switch_8";

	public static final String				PRIO_SENSOR							= "prio_sensor";
	public static final String				PREFERENCE_TYPE						= "preference_type";

	/**
	 * Preference keys for announcements that appear in the configuration text; value() returns the
	 * key. The first three keys start with "is_", so updatePreferences stores them as booleans.
	 */
	public enum SwitchableAnnouncements {
		IS_ANNOUNCEMENT_CLIMB		("is_announcement_climb"),
		IS_ANNOUNCEMENT_SINK		("is_announcement_sink"),
		IS_ANNOUNCEMENT_DELTA_HEIGHT("is_announcement_delta_height"),
		ANNOUNCEMENT_HEIGHT_POS		("announcement_height_pos"),
		ANNOUNCEMENT_HEIGHT_NEG		("announcement_height_neg"),
		ANNOUNCEMENT_HEIGHT_LEVEL	("announcement_height_trigger"),
		ANNOUNCEMENT_VOLTAGE_RX		("announcement_voltage_rx"),
		ANNOUNCEMENT_VOLTAGE_TX		("announcement_voltage_tx"),
		ANNOUNCEMENT_SPEED			("announcement_speed"),
		ANNOUNCEMENT_VOLTAGE		("announcement_voltage"),
		ANNOUNCEMENT_CURRENT		("announcement_current"),
		ANNOUNCEMENT_CAPACITY		("announcement_capacity"),
		ANNOUNCEMENT_RPM			("announcement_rpm"),
		ANNOUNCEMENT_DISTANCE		("announcement_distance");
		private final String value;

		SwitchableAnnouncements(String value) 					{
			this.value = value;
		}

		public String value() {
			return this.value;
		}
	}

	/**
	 * Both handlers hold the activity only through a WeakReference. The gatherer receives them in
	 * setupDataGatherer and posts measurement, announcement and state messages to them.
	 */
	public final   ViewUpdateHandler		handlerView			= new ViewUpdateHandler(this);
	public final   ConnectionHandler		handlerConnection	= new ConnectionHandler(this);

	/**
	 * Publishes this instance through the static context fields, requests permissions, fills the
	 * numbers table and restores the saved flags. It then builds the pager with the data table
	 * page selected and all four pages kept alive.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) Log.d(CLASS, "++ ON CREATE ++");
		HottDataViewer.context = this;
		GDE.context = this;
		Log.e(CLASS, "display = " + getResources().getDisplayMetrics().widthPixels + " x " + getResources().getDisplayMetrics().heightPixels);
		// Screen density stored for drawing code in GDE that scales by it.
		GDE.densityMultiplier = getResources().getDisplayMetrics().density;
		if (INFO) Log.i(CLASS, "densityMultiplier = " + GDE.densityMultiplier);

		{	// request the required permissions
			GDE.checkPermissions(this,
					R.string.title_request_all_permission, R.string.request_all_permission_reason,
					R.string.title_request_storage_permission, R.string.external_storage_permission_reason,
					R.string.title_request_location_permission, R.string.location_permission_reason);
		}

		// Example: numbers[0] is 118, numbers[7] is 125 and numbers[100] is 218.
		for (int i = 0; i < HottDataViewer.numbers.length; i++)
			HottDataViewer.numbers[i] = i + 118;

		setRequestedOrientation(Preferences.getScreenOrientation(this));
		// A restored bundle lets registerVoiceService skip rescanning a known voice folder. It
		// also gives setupDataGatherer the values and MAC it needs to restore and reconnect.
		if (savedInstanceState != null) {
			instanceState = (Bundle) savedInstanceState.clone();
			this.isSdCardSoundFilesAvailable = savedInstanceState.getBoolean(IS_SD_CARD_AVAILABLE);
			isStartTimeAnnounced = savedInstanceState.getBoolean(IS_START_TIME_ANNOUNCED);
			this.voiceFilesBasePath = savedInstanceState.getString(VOICE_FILES_BASE_PATH);
			this.bluetoothMacAddress = savedInstanceState.getString(BT_MAC_ADDRESS);
		}

		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (this.bluetoothAdapter == null) {
			if (!isFinishing())
				ToastCompat.makeText(this, R.string.bt_msg_not_available, Toast.LENGTH_SHORT).show();
		}
		XmitterSwitchPreference.switchChangeHandler.obtainMessage();
		// The previous instance may be destroyed, so the static handler is re-pointed at this one.
		HottDataViewer.musicHandler.setReference(this);
		setContentView(R.layout.view_pager);

		this.pagerAdapter = new HottViewerPagerAdapter(getSupportFragmentManager());
		this.viewPager = findViewById(R.id.pager);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
		});

		// Position 1 is the data table in HottViewerPagerAdapter.
		this.viewPager.setCurrentItem(1);
		this.viewPager.setKeepScreenOn(Preferences.isKeepScreenOn(this));
		// A limit equal to the page count keeps all four fragments alive, so the static view
		// references that ViewUpdateHandler redraws stay attached.
		this.viewPager.setOffscreenPageLimit(this.pagerAdapter.getCount());

		// The table view is static and may survive from an earlier instance; refresh its
		// selections for the current list.
		if (DataTableView.dataTable != null) {
			DataTableView.dataTable.updateMeasurementSelections();
		}
	}

	/**
	 * Runs voice setup first, so mediaPlayer exists before messages arrive. It then restarts the
	 * vario thread, opens the database, loads the active list, and posts
	 * MESSAGE_UPDATE_MEASUREMENT_LIST so handlerView rebuilds the table and title.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (INFO) Log.i(CLASS, "+ ON START +");

		registerVoiceService();
		initializeVarioService();
		this.configDb = ConfigurationSetDataBase.getInstance(this);
		updateCurrentMeasurementList(this.configDb);
		this.handlerView.sendEmptyMessage(MESSAGE_UPDATE_MEASUREMENT_LIST);

		this.setTitle(String.format(Locale.getDefault(),"%s - %s", getResources().getString(R.string.app_name_short), this.currentConfigTitle));
	}

	/**
	 * send initial message with the current time
	 */
	public void sendInitialTimeMessage() {
		// Announces the clock time once per activity lifetime. Example: at 14:07 the playlist is
		// numbers[14]=132, the separator, then numbers[7]=125. The message keeps what = 0 and has
		// no values, so ViewUpdateHandler's playback gate lets it through even before a connection
		// exists.
		if (!isStartTimeAnnounced && this.mediaPlayer != null && this.isSdCardSoundFilesAvailable) {
			Message msg = HottDataViewer.this.handlerView.obtainMessage();
			Bundle data = new Bundle();
			long time = (new Date()).getTime();
			ArrayList<Integer> playList = new ArrayList<>();
			if (this.dataGatheringService != null) {
				// HH yields 0 to 23 and mm yields 0 to 59, so both indices stay inside the
				// 101-entry table.
				playList.addAll(Arrays.asList(numbers[Integer.parseInt(new SimpleDateFormat("HH", Locale.getDefault()).format(time))],
						SerialDataGatherer.VOICE_TIME_SEPARATOR, numbers[Integer.parseInt(new SimpleDateFormat("mm", Locale.getDefault()).format(time))]));

				data.putIntegerArrayList(HottDataViewer.MESSAGE_ANNOUNCEMENTS, playList);
				msg.setData(data);
				HottDataViewer.this.handlerView.sendMessage(msg);
			}
		}
	}

	/**
	 * Binds the USB service when no binding is recorded. It then creates or restores the gatherer,
	 * resets the gatherer in disconnected or connected state, and creates the HoTTAdapter device
	 * on first use.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (INFO) Log.i(CLASS, "+ ON RESUME +");

		// The receiver must exist before setupDataGatherer, which hands it the gatherer.
		if (!HottDataViewer.isUsbServiceBound) {
			HottDataViewer.usbReceiver = new UsbReceiver();
			setFilters();
			HottDataViewer.usbConnection = new UsbConnection();
			startService(UsbService.class, HottDataViewer.usbConnection, null);
			if (DEBUG) Log.d(CLASS, "started USB-Service");
		}

		setupDataGatherer(this.instanceState);
		if (this.dataGatheringService != null) {
			int state = this.dataGatheringService.getState();
			// Only the disconnected and connected states are reset; a connecting or simulating
			// gatherer keeps running.
			if (state == DataGatheringService.STATE_DISCONNECTED || state == DataGatheringService.STATE_CONNECTED) this.dataGatheringService.reset();
			HottDataViewer.usbReceiver.setGatheringService(this.dataGatheringService);
		}
		this.doubleBackToExitPressedOnce = false;

		// The device is static in GDE and created once; its record set starts with a zero start
		// time stamp.
		if (GDE.device == null) {
			GDE.device = new HoTTAdapter(this);
			RecordSet.getInstance(GDE.device).setStartTimeStamp(0);
		}
	}

	/**
	 * evaluate granted permissions
	 */
	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] result) {
		// For request codes 99 to 101, the permissions count as granted only when the result is
		// non-empty and each entry is PERMISSION_GRANTED. An empty result, as from a cancelled
		// request, counts as denied and shows the stop reason toast. Other codes are ignored.
		switch (reqCode) {
			case 99:
			case 100:
			case 101:
				boolean isGranted = (result.length > 0);
				for (int resultItem : result) {
					isGranted &= resultItem == PackageManager.PERMISSION_GRANTED;
				}
				if (!isGranted && HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) {
					ToastCompat.makeText(HottDataViewer.context, R.string.stop_permission_reason, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Requires two presses within 2000 ms. The first press arms the flag and shows a toast, and a
	 * delayed runnable disarms it. The second press inside that window calls super and leaves.
	 */
	@Override
	public void onBackPressed() {
		if (this.doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		if (!isFinishing())
			ToastCompat.makeText(this, R.string.exit_press_back_twice_message, Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the flags that onCreate restores, plus the gatherer's values. A clone is kept in
		// instanceState, so connect and simulate calls in this same instance receive that bundle.
		if (DEBUG) Log.d(CLASS, "- ON SaveInstanceState -");
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		outState.putBoolean(IS_SD_CARD_AVAILABLE, this.isSdCardSoundFilesAvailable);
		outState.putBoolean(IS_START_TIME_ANNOUNCED, isStartTimeAnnounced);
		outState.putString(VOICE_FILES_BASE_PATH, this.voiceFilesBasePath);
		outState.putString(BT_MAC_ADDRESS, this.bluetoothMacAddress);
		if (this.dataGatheringService != null) {
			this.dataGatheringService.getDataGathererValues(outState);
		}
		this.instanceState = (Bundle) outState.clone();
	}

	@Override
	protected void onPause() {
		// Blocks the UI thread, polling every 5 ms, until the running voice playlist ends; the
		// pause does not complete while a clip plays.
		if (INFO) Log.i(CLASS, "-- ON PAUSE --");
		if (this.voiceService != null) while (this.voiceService.isPlaying()) {
			WaitTimer.delay(5);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Writes the active list back to the database with a freshly built announcement
		// configuration. It also records whether the gatherer is in any state other than
		// DISCONNECTED, so a recreated activity reconnects.
		if (INFO) Log.i(CLASS, "-- ON STOP --");
		ConfigurationSetDataBase.MeasurementList currentMeasurementList = updateCurrentMeasurementList(this.configDb);
		this.configDb.setMeasurementList(currentMeasurementList); // update current list in data base
		HottDataViewer.isConnectedState = this.dataGatheringService != null && this.dataGatheringService.getState() != DataGatheringService.STATE_DISCONNECTED;
		if (INFO) Log.i(CLASS, "isConnectedState = " + HottDataViewer.isConnectedState);
		super.onStop();
	}

	/**
	 * Stop data gathering and release audio, IGC, data base and USB resources
	 */
	@Override
	protected void onDestroy() {
		// Teardown order matters. Gathering stops first, with a 100 ms delay before the reference
		// is dropped. Then music stops, the voice thread drains before the shared MediaPlayer is
		// released, and the vario thread stops. The IGC file, the database and the USB binding are
		// closed last.
		if (INFO) Log.i(CLASS, "- ON DESTROY -");
		if (this.dataGatheringService != null) {
			this.dataGatheringService.stop();
			WaitTimer.delay(100);
			this.dataGatheringService = null;
		}

		HottDataViewer.musicHandler.stopMusic();
		if (this.voiceService != null) {
			// The voice thread still uses mediaPlayer, so the player is released only after
			// isPlaying turns false.
			while (this.voiceService.isPlaying())
				WaitTimer.delay(100);

			this.mediaPlayer.release();
			this.mediaPlayer = null;
			this.voiceService = null;
		}
		stopVarioService();
		// Reset so that the next instance announces the time again.
		isStartTimeAnnounced = false;
		if (this.igcFileWriter != null) IGCWriter.close(this.igcFileWriter);
		if (this.configDb != null) this.configDb.close();
		// Android throws IllegalArgumentException when the receiver or connection is not
		// registered or bound. The exception is logged, and the flag is cleared so the next
		// onResume binds again.
		if (HottDataViewer.isUsbServiceBound) {
			try {
				HottDataViewer.this.unbindService(HottDataViewer.usbConnection);
				unregisterReceiver(HottDataViewer.usbReceiver);
			}
			catch (IllegalArgumentException e) {
				Log.e(CLASS, e.getMessage(), e);
			}
			HottDataViewer.isUsbServiceBound = false;
			if (INFO) Log.i(CLASS, "isUsbServiceBound = " + HottDataViewer.isUsbServiceBound);
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are acted on. The Bluetooth enable request (code 2) has no case
		// here, so after Bluetooth is switched on the user starts gathering again from the menu.
		if (DEBUG) Log.d(CLASS, "+ onActivityResult + " + resultCode);

		if (resultCode == Activity.RESULT_OK) {
			GoogleMapsFragment mapsFragment = getMapsFragment();
			switch (requestCode) {
				case BT_REQUEST_CONNECT_START_GATHERING:
					// The picked address is remembered, so later starts connect directly without
					// the device list.
					this.bluetoothMacAddress = data.getExtras().getString(BluetoothDeviceList.DEVICE_ADDRESS);
					BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(this.bluetoothMacAddress);
					this.dataGatheringService.connect(device, this.instanceState);
					break;
				case UPDATE_MEASUREMENT_LIST:
					// Configuration text returned by the list manager is written into the shared
					// preferences before the table rebuild is posted.
					String defaultConfig = data.getStringExtra(HottDataViewer.CURRRENT_ANNOUNCEMENT_CONFIG);
					if (defaultConfig != null) {
						this.currentAnnouncementConfig = defaultConfig;
						this.updatePreferences(defaultConfig);
					}
					this.handlerView.sendEmptyMessage(MESSAGE_UPDATE_MEASUREMENT_LIST);
					break;
				case UPDATE_PREFERENCES:
					// Flags SerialDataGatherer to reread its preferences. Screen-on, curve stroke
					// and colour, table selections and the map are then refreshed from the new
					// settings.
					SerialDataGatherer.setPreferencesUpdateRequired(true);
					this.viewPager.setKeepScreenOn(Preferences.isKeepScreenOn(this));
					if (GraphicsView.curvesView != null) {
						GraphicsView.curvesView.updateStrokeWidth();
						GraphicsView.curvesView.updateColorSchema();
						GraphicsView.curvesView.postInvalidate();
					}
					if (DataTableView.dataTable != null) {
						DataTableView.dataTable.updateMeasurementSelections();
					}
					if (mapsFragment != null) {
						mapsFragment.update();
					}

					// Only when a record set exists: applies the new curve scope size and stores
					// the device measurement configuration.
					if (RecordSet.getInstance(null) != null) {
						RecordSet.getInstance(null).setScopeSizeRecordPoints(gde.config.Preferences.getCurveScopeMode(this));
						gde.config.Preferences.setDeviceMeasurementConfiguration(this, GDE.device, RecordSet.getInstance(null).getMeasurementConfig());
					}

					this.handlerView.sendEmptyMessage(MESSAGE_UPDATE_MEASUREMENTS);
					break;
				case UPDATE_LAST_WAY_POINT:
					if (mapsFragment != null) {
						mapsFragment.wpEditUpdate(data);
					}
					break;
			}
		}
	}

	/**
	 * add menu entries for bluetooth connection start and stop process
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu items are captured by position (0, 1, 3 and 6 in main_data_viewer_menu), so
		// reordering that resource changes which items get updated. The smart box item starts
		// disabled and is visible only for protocol TYPE_19200_V4. The current state is re-applied
		// when it is connecting or beyond, so freshly inflated items can reflect it.
		if (DEBUG) Log.d(CLASS, "+++ ON CREATE OPTIONS MENU +++");
		getMenuInflater().inflate(R.menu.main_data_viewer_menu, menu);
		this.startStopActionItem = menu.getItem(0);
		this.startStopMenuItem = menu.getItem(1);
		this.searchMapMenuItem = menu.getItem(3);
		this.smartBoxMenuItem = menu.getItem(6);
		this.smartBoxMenuItem.setEnabled(false);
		this.smartBoxMenuItem.setVisible(Preferences.getProtocolType(this) == HoTTAdapter.Protocol.TYPE_19200_V4.ordinal());

		if (this.dataGatheringService != null && this.dataGatheringService.getState() >= DataGatheringService.STATE_CONNECTING)
			this.dataGatheringService.setState(this.dataGatheringService.getState());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The start/stop entries toggle gathering: they start it from DISCONNECTED and stop it
		// from CONNECTING, CONNECTED or SIMULATION. Other entries open the configuration,
		// preferences, info, search and smart box screens.
		switch (item.getItemId()) {
			case R.id.bt_request_connect_start_data_gathering:
			case R.id.bt_request_connect_start_data_gathering_action:
				// Connection precedence: a connected USB serial port comes first, then a
				// remembered MAC with Bluetooth enabled. Otherwise, when Bluetooth hardware or a
				// simulation file exists, the code shows the device list, shows the enable dialog
				// or starts the simulation.
				if (this.dataGatheringService.getState() == DataGatheringService.STATE_DISCONNECTED) {
					if (usbService != null && usbService.isSerialPortConnected())
						this.dataGatheringService.connect(usbService, this.instanceState);
					else if (this.bluetoothMacAddress != null && this.bluetoothAdapter.isEnabled())
						this.dataGatheringService.connect((this.bluetoothAdapter.getRemoteDevice(this.bluetoothMacAddress)), this.instanceState);
					else if (this.bluetoothAdapter != null || this.isSdSimulationDataAvailable) {
						// Cases: with Bluetooth enabled, the device list opens. With Bluetooth off
						// and no simulation file, the enable dialog appears. With Bluetooth off or
						// absent and a simulation file present, the simulation runs.
						if ((this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) || !this.isSdSimulationDataAvailable) {
							if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
								startActivityForResult(new Intent(this, BluetoothDeviceList.class), BT_REQUEST_CONNECT_START_GATHERING);
							}
							else { // Bluetooth not enabled but available request switch on
								final AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(R.string.bt_alert_not_active).setMessage(R.string.bt_alert_request_switch_on).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);
								builder.setPositiveButton(R.string.bt_alert_dialog_yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										final Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
										// Request code 2 has no case in onActivityResult.
										HottDataViewer.this.startActivityForResult(btIntent, 2);
									}
								});
								builder.setNegativeButton(R.string.bt_alert_dialog_no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (!HottDataViewer.this.isFinishing())
											ToastCompat.makeText(HottDataViewer.this, R.string.bt_msg_not_usable, Toast.LENGTH_SHORT).show();
									}
								});
								builder.create().show();
							}
						}
						else { // simulation file available and Bluetooth not usable
							this.dataGatheringService.simulate(this.simulationFilePath, this.instanceState);
						}
					}
					// The vario thread is restarted if needed and set silent after every start
					// attempt in the disconnected state.
					initializeVarioService();
				}
				else if (this.dataGatheringService.getState() == DataGatheringService.STATE_CONNECTING || this.dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED
						|| this.dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION) {
					this.dataGatheringService.stop();
					stopVarioService();
				}
				break;

			case R.id.config_measurement_list:
				// Gathering is stopped before the list editor opens. The editor receives the
				// stored list ID and the current configuration, and it is started without a result
				// code, so onActivityResult does not run for it.
				if (this.dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED || this.dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION) {
					this.dataGatheringService.stop();
				}

				Intent intent = new Intent(this, ConfigureMeasurementList.class);
				intent.putExtra("id", Preferences.getID(this));
				intent.putExtra(CURRRENT_ANNOUNCEMENT_CONFIG, updateAnnouncementConfiguration());
				startActivity(intent);
			break;

		case R.id.manage_measurement_list:
			// Gathering is stopped as well. The list manager is started with
			// UPDATE_MEASUREMENT_LIST, so its returned configuration is applied in
			// onActivityResult.
			if (this.dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED || this.dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION) {
				this.dataGatheringService.stop();
			}

			Intent manageConfigs = new Intent(this, MaintainMeasurementLists.class);
			manageConfigs.putExtra(CURRRENT_ANNOUNCEMENT_CONFIG, updateAnnouncementConfiguration());
			startActivityForResult(manageConfigs, UPDATE_MEASUREMENT_LIST);
		break;

		case R.id.preferences:
			// The settings screen receives the current list title and the gatherer state, with
			// DISCONNECTED used when no gatherer exists.
			Intent settings = new Intent(this, PreferencesTabActivity.class);
			settings.putExtra(CURRRENT_ANNOUNCEMENT_CONFIG, this.currentConfigTitle);
			if (this.dataGatheringService != null) settings.putExtra(BT_STATE_STRING, this.dataGatheringService.getState());
			else settings.putExtra(BT_STATE_STRING, DataGatheringService.STATE_DISCONNECTED);
			startActivityForResult(settings, UPDATE_PREFERENCES);
		break;

		case R.id.info:
			Intent readme = new Intent(this, InfoText.class);
			startActivity(readme);
		break;

		case R.id.search:
			// While data arrives, the current GPS coordinates are saved first. SearchActivity
			// opens only if the GPS provider is on and checkValidCoordinated accepts the stored
			// values; parse errors are caught and logged.
			if (this.dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED || this.dataGatheringService.getState() == DataGatheringService.STATE_SIMULATION) {
				this.dataGatheringService.saveGpsCoordinates();
			}

			LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				try {
					if (checkValidCoordinated()) {
						startActivity(new Intent(this, SearchActivity.class));
					}
					else {
						if (!isFinishing())
							ToastCompat.makeText(this, R.string.gps_no_coordinates, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					Log.e(CLASS, e.getMessage());
				}
			}
			else {
				if (!isFinishing())
					ToastCompat.makeText(this, R.string.gps_not_activated, Toast.LENGTH_SHORT).show();
			}
		break;

		case R.id.smart_box:
			// Detected sensor types are passed along only when a connected thread exists.
			Intent smartBox = new Intent(this, SmartBoxActivity.class);
			if (this.dataGatheringService != null && this.dataGatheringService.connectedThread != null) {
				smartBox.putExtra(MESSAGE_DETECTED_SENSORS, this.dataGatheringService.connectedThread.getSensorTypes());
			}
			startActivity(smartBox);
		break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The waypoint edit view gets the waypoint menu. Any other view lists the gatherer's
		// switchable announcements, parsed from entries of the form "name;state;...". Each item's
		// ID is its state (1 or 2), its order is its index, and it is checked when the state is 1.
		if (DEBUG) Log.d(CLASS, "+++ ON CREATE CONTEXT MENU +++");

		if (view.equals(GoogleMapsFragment.editWaypoints)) {
			getMenuInflater().inflate(R.menu.maps_waypoint_menu, menu);
		}
		else if (this.dataGatheringService != null && this.dataGatheringService.getAnnouncementSwitchables().size() > 0) {
			menu.clear();
			menu.setHeaderTitle(R.string.ctx_menu_title);
			for (int i = 0; i < this.dataGatheringService.getAnnouncementSwitchables().size(); i++) {
				// Example: the entry "Vario;1;3" gives item ID 1, titled "Vario", checked.
				String[] entryValuePair = this.dataGatheringService.getAnnouncementSwitchables().get(i).split(";");
				int state = Integer.parseInt(entryValuePair[1]);
				menu.add(0, state, i, entryValuePair[0]).setCheckable(true).setChecked(state == 1);
			}
		}

		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Waypoint and start-line IDs are forwarded to the map fragment when it exists. IDs 1 and
		// 2 come from the switchable menu built in onCreateContextMenu.
		GoogleMapsFragment mapsFragment = getMapsFragment();

		switch (item.getItemId()) {
			case R.id.wp_stop_edit:
				if (mapsFragment != null) {
					mapsFragment.wpEditStop();
				}
				break;

			case R.id.wp_add_point:
				if (mapsFragment != null) {
					mapsFragment.wpEditAddPoint();
				}
				break;

			case R.id.wp_edit_point:
				if (mapsFragment != null) {
					mapsFragment.wpEditManualLastPoint(this);
				}
				break;

			case R.id.wp_remove_point:
				if (mapsFragment != null) {
					mapsFragment.wpEditRemoveLastPoint();
				}
				break;

			case R.id.wp_remove_all:
				if (mapsFragment != null) {
					mapsFragment.wpEditRemoveAll();
				}
				break;

			case R.id.start_line_start_point:
				if (mapsFragment != null) {
					mapsFragment.lineAddStartPoint();
				}
				break;

			case R.id.start_line_end_point:
				if (mapsFragment != null) {
					mapsFragment.lineAddEndPoint();
				}
				break;

			case R.id.start_line_remove:
				if (mapsFragment != null) {
					mapsFragment.lineEditRemoveAll();
				}
				break;

			// Rewrites the entry at the item's order with the flipped state and appends the index.
			// Example: "Vario;1;3" at order 2 becomes "Vario;2;3;2". The result is left in the
			// static DataGatheringService.switchable field.
			case 1: // toggle state 1 -> 2
				String[] switchableState = this.dataGatheringService.getAnnouncementSwitchables().get(item.getOrder()).split(";");
				DataGatheringService.switchable = switchableState[0] + ";" + "2" + ";" + switchableState[2] + ";" + item.getOrder();
				break;

			case 2: // toggle state 2 -> 1
				switchableState = this.dataGatheringService.getAnnouncementSwitchables().get(item.getOrder()).split(";");
				DataGatheringService.switchable = switchableState[0] + ";" + "1" + ";" + switchableState[2] + ";" + item.getOrder();
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Loads the list whose ID is stored in Preferences. If the lookup throws or returns null, it
	 * falls back to the first list ID, creating a default list when that ID is 0, and stores the
	 * chosen ID. The list title, measurements and a rebuilt announcement configuration are cached
	 * on the activity and on the returned list.
	 */
	public ConfigurationSetDataBase.MeasurementList updateCurrentMeasurementList(ConfigurationSetDataBase configDb) {
		ConfigurationSetDataBase.MeasurementList measurementList = null;
		try {
        	measurementList = configDb.getMeasurementList(Preferences.getID(this));
		}
		catch (Exception e) {
			// fall back to the first or a default list below
		}
        if (measurementList == null) {
        	long tmpId = configDb.getFirstMeasurementListID();
        	// An ID of 0 means the database has no list yet, so a default list is created.
        	if (tmpId == 0) {
        		tmpId = configDb.createDefaultMeasurementList();
        	}
			Preferences.setID(this, tmpId);
			measurementList = configDb.getMeasurementList(tmpId);
        }
        this.currentConfigTitle = measurementList.title;
        this.currentMeasurementList = measurementList.measurements;
        // The configuration comes from the current preferences, so onStop persists whatever the
        // settings screens last wrote.
        this.currentAnnouncementConfig = updateAnnouncementConfiguration();
        measurementList.announcementConfiguration = this.currentAnnouncementConfig;
		return measurementList;
	}

	/**
	 * Accepts the coordinates only when both strings split on spaces into at least two parts and
	 * both first parts parse to non-zero integers. Example: "48 12.345" passes, while "0 00.000"
	 * or "48" fails. A non-numeric first part throws NumberFormatException to the caller, which
	 * logs it.
	 */
	private boolean checkValidCoordinated() {
		boolean isMapAvailable = true;
		String gpsLatitude = Preferences.getGpsLatitudeValue(this);
		String gpsLongitude = Preferences.getGpsLongitudeValue(this);

		String[] latitudeStrArr = gpsLatitude.trim().split(" ");
		String[] longitudeStrArr = gpsLongitude.trim().split(" ");
		isMapAvailable &= latitudeStrArr.length > 1 && longitudeStrArr.length > 1;
		if (isMapAvailable) {
			isMapAvailable &= Integer.parseInt(latitudeStrArr[0]) != 0 && Integer.parseInt(longitudeStrArr[0]) != 0;
		}
		return isMapAvailable;
	}

	/**
	 * Requires mounted external storage, otherwise only a toast is shown. It creates the
	 * MediaPlayer once and scans the voice folder one level deep for WAV files when no usable
	 * folder is known yet. It also locates the simulation CSV when the simulation preference is
	 * on.
	 */
	private void registerVoiceService() {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			String extFileStoragePath = FileUtils.findExtraSdCardStoragePath();
			// Root of the public external storage; used when the extra SD card folder or file does
			// not exist.
			File path = Environment.getExternalStoragePublicDirectory("");
			
			if (this.mediaPlayer == null) {
				this.mediaPlayer = new MediaPlayer();
				this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}

			// The scan is skipped once a folder with WAV files is known, including a folder
			// restored from the saved state.
			if (!this.isSdCardSoundFilesAvailable || this.voiceFilesBasePath == null) {
				File extFile = new File(extFileStoragePath, MELTETOR_VOICE_FILES_DIR);
				File file = !extFile.exists() ? new File(path, MELTETOR_VOICE_FILES_DIR) : extFile;
				try {
					List<File> voiceFiles = FileUtils.getFileListing(file, 1, ".wav");
					// check number of files available
					this.isSdCardSoundFilesAvailable = file.exists() && voiceFiles.size() > MINIMUM_AVAILABLE_VOICE_FILES;
					if (this.isSdCardSoundFilesAvailable) {
						this.voiceFilesBasePath = file.getPath();
						if (DEBUG && !isFinishing()) ToastCompat.makeText(this, ">>> " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					}
					else {
						this.isSdCardSoundFilesAvailable = file.exists() && voiceFiles.size() > 0;
						if (this.isSdCardSoundFilesAvailable) {
							this.voiceFilesBasePath = file.getPath();
							if (!isFinishing())
								ToastCompat.makeText(this, R.string.voice_files_not_complete, Toast.LENGTH_SHORT).show();
						}
						else {
							if (!isFinishing())
								ToastCompat.makeText(this, R.string.voice_files_not_available, Toast.LENGTH_SHORT).show();
						}
					}
					DownloadProgressBarPreference.checkAndCreateDotNoMedia(this.voiceFilesBasePath);
					DownloadProgressBarPreference.disableSimulation();

					// The map key is the text before the first underscore or dot. For example,
					// "0132_x.wav" maps 132 to that name. Names without a numeric prefix are
					// logged and skipped.
					for (File voiceFile : voiceFiles) {
						try {
							HottDataViewer.voiceFileMap.put(Integer.valueOf(voiceFile.getName().split("_|\\.")[0]), voiceFile.getName());
						}
						catch (NumberFormatException e) {
							Log.w(CLASS, "could not map voice file " + voiceFile.getName());
						}
					}
					// Created whenever the scan did not throw, even with no files; playback is
					// still gated by isSdCardSoundFilesAvailable in ViewUpdateHandler.
					this.voiceService = new VoiceService();
				}
				catch (Exception e) {
					if (!isFinishing())
						ToastCompat.makeText(this, R.string.voice_files_not_available, Toast.LENGTH_SHORT).show();
				}
			}

			// Looked up only when the simulation preference is on and no file is known yet. The
			// extra SD card path is tried first, then the storage root.
			if (Preferences.isSimulation(HottDataViewer.context) && (!this.isSdSimulationDataAvailable || this.simulationFilePath == null)) {
				File simulationFile = new File(extFileStoragePath, HOTT_SIMULATION_CSV);
				if (!simulationFile.exists()) simulationFile = new File(path, HOTT_SIMULATION_CSV);
				this.isSdSimulationDataAvailable = simulationFile.exists();
				if (this.isSdSimulationDataAvailable) {
					this.simulationFilePath = simulationFile.getAbsolutePath();
					if (DEBUG && !isFinishing()) ToastCompat.makeText(this, ">>> " + simulationFile.getAbsolutePath(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else {
			if (!isFinishing())
				ToastCompat.makeText(this, R.string.sd_card_not_readable, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Creates the gatherer only once per activity instance, wiring it to both handlers and calling
	 * onBind directly. With a saved bundle, it restores the gatherer's values and, if the previous
	 * instance was active, reconnects using the same USB, MAC, simulation precedence as the start
	 * action, without checking that Bluetooth is enabled.
	 */
	private void setupDataGatherer(Bundle instanceState) {
		if (DEBUG) Log.d(CLASS, "setupDataGatherer()");
    	if (this.dataGatheringService == null) {
    		this.dataGatheringService = new DataGatheringService(this, this.handlerConnection, this.handlerView);
			this.dataGatheringService.onBind(new Intent(this, DataGatheringService.class));
			this.dataGatheringService.setState(this.dataGatheringService.getState());
    		if (instanceState != null) {
				this.dataGatheringService.setDataGathererState(instanceState);
				if (HottDataViewer.isConnectedState) {
					if (usbService != null && usbService.isSerialPortConnected())
						this.dataGatheringService.connect(usbService, this.instanceState);
					else if (this.bluetoothMacAddress != null)
						this.dataGatheringService.connect(this.bluetoothAdapter.getRemoteDevice(this.bluetoothMacAddress), instanceState);
					else
						this.dataGatheringService.simulate(this.simulationFilePath, instanceState);
				}				
			}			
    		// The USB receiver needs the new gatherer so USB broadcasts can change its state.
    		HottDataViewer.usbReceiver.setGatheringService(this.dataGatheringService);
		}
	}

	/**
	 * Pushes one row per value into the static data table. Ordinals 22 to 25 carry no min or max
	 * and get "0", "0", while all other rows consume mins and maxs in sequence. Example: ordinals
	 * [10, 22, 11] with mins [a, b] give rows (a), (0), (b). Errors are logged, and rows already
	 * written stay updated.
	 */
	private void updateView(final ArrayList<String> ordinals, final ArrayList<String> values, final ArrayList<String> mins, final ArrayList<String> maxs) {
		final Runnable doUpdateGUI = new Runnable() {
			@Override
			public void run() {
				try {
					short mins_idx = 0;
					// mins_idx advances only for rows that carry min and max values, so it lags i
					// by the number of ordinals in 22 to 25 seen so far.
					for (int i = 0; i < values.size() && i < ordinals.size() && mins_idx <= mins.size() && mins_idx <= maxs.size(); i++) {
						int ordinal = Integer.parseInt(ordinals.get(i));
						if (ordinal >= 22 && ordinal <= 25) { // values without min/max
							if (VERBOSE) Log.v(CLASS, i + " - " + ordinal + " - " + values.get(i));
							DataTableView.dataTable.updateMeasurementValues((short) i, ordinal, values.get(i), "0", "0");
						}
						else {
							if (VERBOSE) Log.v(CLASS, i + " - " + ordinal + " - " + values.get(i) + " - " + mins.get(mins_idx) + " - " + maxs.get(mins_idx));
							DataTableView.dataTable.updateMeasurementValues((short) i, ordinal, values.get(i), mins.get(mins_idx), maxs.get(mins_idx++));
						}
					}
				}
				catch (Exception e) {
					Log.e(CLASS, e.getClass().getName(), e);
					e.printStackTrace();
				}
			}
		};
		// The runnable is run directly on the calling thread, which for ViewUpdateHandler is the
		// handler's own thread.
		doUpdateGUI.run();
	}

	/**
	 * Active list split into lines at '\n'.
	 */
	public List<String> getCurrentMeasurementList() {
		return StringHelper.stringToList(this.currentMeasurementList, '\n');
	}

	/**
	 * @return the ordinals of the measurements listed in the current measurement list
	 */
	public Vector<Short> getTableRowMeasurementOrdinals() {
		// Takes lines whose first ';' field is exactly two characters: "05;..." yields 5, while
		// "5;..." or lines without ';' are skipped. Parse errors are logged, and the ordinals
		// collected before the error are returned.
		Vector<Short> ordinals = new Vector<>();
		try {
			for (String measurement : StringHelper.stringToList(this.currentMeasurementList, '\n')) {
				if (measurement != null && measurement.length() > 0 && measurement.contains(";") && measurement.split(";")[0].length() == 2) {
					ordinals.add(Short.valueOf(measurement.split(";")[0]));
				}
			}
		}
		catch (Exception e) {
			Log.e(CLASS, "error in method getTableRowMeasurementOrdinals", e);
		}
		return ordinals;
	}

	/**
	 *	inner class playing the sounds 
	 */
	private class VoiceService extends Thread {
		/**
		 * Busy flag behind isPlaying. It is distinct from Thread.isAlive() and is set in
		 * setPlayList and cleared when run ends or the player fails to reset.
		 */
		private boolean	isAlive		= false;
		private List<Integer> voiceFiles;

		VoiceService() {
			super("VoiceService");
		}

		/**
		 * Accepts a playlist only while no list is running. The list is stored by reference;
		 * reloadPlayList passes a clone, so the handler can clear its own list afterwards.
		 */
		synchronized void setPlayList(List<Integer> playList) {
			if (!this.isAlive) { //  only if old playlist is done
				this.isAlive = true;
				this.voiceFiles = playList;
			}
		}

		boolean isPlaying() {
			return this.isAlive;
		}

		@Override
		public void run() {
			// Plays the clips in order on the shared player with the current music-stream volume.
			// It stops early once the start time was announced and the connection dropped. After a
			// full run it marks the start time as announced.
			if (this.voiceFiles != null && this.voiceFiles.size() > 0) {
				if (VERBOSE) Log.v(CLASS, "isAlive = true");
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				HottDataViewer.this.mediaPlayer.setVolume(volume, volume);
				for (Integer voiceFileNumber : this.voiceFiles) {
					// Before the start time has been announced, a disconnect does not cut the list
					// short, so the time announcement plays even without a connection.
					if (HottDataViewer.isDisconnectedState && isStartTimeAnnounced) {
						this.isAlive = false;
						return;
					}
					try {
						File file = new File(HottDataViewer.this.voiceFilesBasePath, HottDataViewer.voiceFileMap.get(voiceFileNumber));
						if (file.exists()) {
							HottDataViewer.this.mediaPlayer.setDataSource(file.getPath());
							HottDataViewer.this.mediaPlayer.prepare();
							HottDataViewer.this.mediaPlayer.start();
							if (DEBUG) Log.d(CLASS, "mediaPlayer.start");
							// Sleeps for the clip's reported length plus 20 ms, then polls every
							// 50 ms until the player reports it has stopped.
							sleep(HottDataViewer.this.mediaPlayer.getDuration() + 20);
							while (HottDataViewer.this.mediaPlayer.isPlaying()) {
								WaitTimer.delay(50);
							}
						}
						else
							Log.e(CLASS, file.getPath() + " does not exist!");
					}
					catch (Throwable t) {
						Log.e(CLASS, t.getMessage(), t);
						t.printStackTrace();
					} finally {
						// MediaPlayer accepts a new data source only after reset, so each clip is
						// stopped and reset even when playback failed.
						try {
							HottDataViewer.this.mediaPlayer.stop();
							HottDataViewer.this.mediaPlayer.reset();
						}
						catch (Exception e) {
							Log.e(CLASS, e.getMessage(), e);
							this.isAlive = false;
						}
					}
				}
				isStartTimeAnnounced = true;
				WaitTimer.delay(50);
			}
			this.isAlive = false;
			if (VERBOSE) Log.v(CLASS, "isAlive = false");
		}
	}

	/**
	 * Starts a new tone thread when none exists or the previous one has finished, then sets the
	 * silent frequency so no tone plays until vario data arrives.
	 */
	private void initializeVarioService() {
		if (this.varioService == null || !this.varioService.isAlive()) {
			this.varioService = new VarioAudioService();
			this.varioService.start();
		}
		this.varioService.setFrequency(VarioAudioService.silentFrequency);
	}

	/**
	 * Sets isPaused first, which ends a running sink stream loop. It then raises the interrupt
	 * flag and polls until run returns, which can take up to one delay_ms sleep because the
	 * override does not wake the thread. Only after that is the AudioTrack released and the
	 * reference dropped.
	 */
	private void stopVarioService() {
		if (this.varioService != null) {
			this.varioService.isPaused = true;
			this.varioService.interrupt();
			while (this.varioService.isAlive()) {
				WaitTimer.delay(50);
			}
			if (this.varioService.audioTrack != null) {
				this.varioService.audioTrack.release();
				this.varioService.audioTrack = null;
			}
			this.varioService.setFrequency(VarioAudioService.silentFrequency);
			this.varioService = null;
		}
	}

	/**
	 * inner class playing the vario sound
	 */
	private class VarioAudioService extends Thread {
		/**
		 * Frequency bands: 440 and above give climb beeps from a static track; 400 and below give
		 * a continuous sink tone from a streaming track; 420 is the silence marker.
		 */
		static final int baseFrequency     = 440;
		static final int silentFrequency   = 420;
		static final int sinkFrequency     = 400;

		/**
		 * numSamples = 22050 × 270 / 1000 = 5953.5, truncated to 5953 samples per tone buffer.
		 */
		private final int		sampleRate			= 22050;				// hz
		private final double	duration			= 270.0;				// ms
		private final int		delayDivisor		= 150;
		private int				frequency			= silentFrequency;
		/**
		 * Initial value with integer division: 420 / 150 = 2, times 270.0 gives 540 ms.
		 */
		private int				delay_ms			= (int) (this.frequency / this.delayDivisor * this.duration);
		private final double	TwoPI				= 2 * Math.PI;
		/**
		 * Buffer size used for the streaming sink track.
		 */
		private final int		minBufferSize		= AudioTrack.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		private final int		numSamples			= (int) (this.sampleRate * duration / 1000);
		private short[]			samples				= new short[this.numSamples];
		private final short[]	tmpSamples			= new short[this.numSamples];
		/**
		 * run waits up to delay_ms + 100 ms for a permit before playing; without one, playSound
		 * pauses and releases the track.
		 */
		private final Semaphore semaphore			= new Semaphore(1);
		private AudioTrack		audioTrack;
		private boolean			isInterrupt			= false;
		private boolean			isPaused			= false;
		private boolean			isToneGenerated		= false;
		/**
		 * Fade length in samples, about 5 ms at 22050 Hz.
		 */
		private final int		ramp				= 110;
		private double			increment			= TwoPI * this.frequency / this.sampleRate;
		private float			angle				= 0F;

		VarioAudioService() {
			super("VarioService");
		}

		/**
		 * Replaces Thread.interrupt and only sets the loop flag, so a sleep or a blocking write is
		 * not woken; run exits when it next tests the flag.
		 */
		@Override
		public void interrupt() {
			this.isInterrupt = true;
		}

		/**
		 * Fills tmpSamples with a sine wave covering a whole number of periods, copies it into
		 * samples and fades the ends of climb tones. Example at 450 Hz: one period is 49 samples,
		 * and 5953 / 49 gives 121 periods, or 5929 samples. Rounding to an even count gives 5928
		 * samples.
		 */
		private void genTone(int newFrequency) {
			this.angle = 0F;
			this.increment = TwoPI * newFrequency / this.sampleRate;
			// use a whole number of periods
			double period = this.sampleRate / (double) newFrequency;
			int actualNumSamples = (int) ((int) (this.numSamples / period) * period + 0.5);
			actualNumSamples = actualNumSamples > this.numSamples ? this.numSamples : actualNumSamples;
			for (int i = 0; i < actualNumSamples; ++i) { // fill out the array
				this.tmpSamples[i] = (short) (Math.sin(this.angle) * Short.MAX_VALUE);
				this.angle += this.increment;
			}

			// Climb tones use an even sample count for the static track; sink tones keep the full
			// count.
			if (newFrequency >= baseFrequency) 	// make it an even number
				this.samples = new short[actualNumSamples - actualNumSamples % 2]; 
			else 
				this.samples = new short[actualNumSamples];
			System.arraycopy(this.tmpSamples, 0, this.samples, 0, this.samples.length);

			// Scales the first and last 110 samples linearly, so sample 55 from either end has
			// half amplitude and the outermost samples are zero.
			if (newFrequency >= baseFrequency) {
				for (int i = 0; i < this.ramp; ++i) // fade in at the start and fade out at the end
					this.samples[i] = (short) (this.samples[i] * i / this.ramp);
				for (int i = 0; i < this.ramp; ++i)
					this.samples[this.samples.length - 1 - i] = (short) (this.samples[this.samples.length - 1 - i] * i / this.ramp);
			}

			if (DEBUG) {
				StringBuilder sb = new StringBuilder();
				for (int i = this.samples.length - 10; i < this.samples.length; i++) {
					sb.append(String.format(Locale.getDefault(),"%05d;", this.samples[i]));
				}
				Log.d(CLASS, sb.toString());
			}
			this.isToneGenerated = true;
		}

		/**
		 * The climb branch loads one beep into a static track and plays it once; run's sleep of
		 * delay_ms sets the beep rate. The sink branch keeps writing samples to a streaming track
		 * until isPaused is set, so the thread stays here for the whole sink period. Silence, a
		 * missing tone or a failed permit pauses playback and releases the track.
		 */
		private void playSound() throws IllegalStateException, InterruptedException {
			if (this.frequency != silentFrequency && this.semaphore.tryAcquire(this.delay_ms + 100, TimeUnit.MILLISECONDS)) {
				if (this.audioTrack != null)	{
					this.audioTrack.release();
					this.audioTrack = null;
				}
				this.isPaused = false;
				if (this.isToneGenerated && this.frequency >= baseFrequency) {
					this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, this.samples.length, AudioTrack.MODE_STATIC);
					this.audioTrack.write(this.samples, 0, this.samples.length);
					this.audioTrack.setPlaybackRate(this.sampleRate);
					this.audioTrack.play();
				}
				else if (this.isToneGenerated && this.frequency <= sinkFrequency) {
					this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize, AudioTrack.MODE_STREAM);
					this.audioTrack.setPlaybackRate(this.sampleRate);
					this.audioTrack.play();
					while (!this.isPaused) {
						this.audioTrack.write(this.samples, 0, this.samples.length);
					}
				}
				else {
					this.isPaused = true;
					if (this.audioTrack != null)	{
						this.audioTrack.release();
						this.audioTrack = null;
					}
				}
			}
			else {
				this.isPaused = true;
				if (this.audioTrack != null)	{
					this.audioTrack.release();
					this.audioTrack = null;
				}
			}
		}

		@Override
		public void run() {
			// Loops until interrupt() sets the flag; exceptions from playback are logged and the
			// loop continues.
			while (!this.isInterrupt) {
				try {
					playSound();
					Thread.sleep(this.delay_ms);
				}
				catch (Exception e) {
					Log.e(CLASS, e.getMessage());
				} finally {
					if (this.semaphore.availablePermits() > 0) this.semaphore.release();
				}
			}
			if (INFO) Log.i(CLASS, "---->>> exit vario service");
		}

		/**
		 * sets the waiting time before the next vario sound is played
		 * and generate new sound array
		 */
		void setFrequency(int newFrequency) {
			if (VERBOSE) Log.i(CLASS, "newFrequency = " + newFrequency);
			if (newFrequency != this.frequency) {
				if (newFrequency != silentFrequency && (this.frequency > sinkFrequency || newFrequency <= sinkFrequency) && (this.frequency < baseFrequency || newFrequency >= baseFrequency)) {
					// Values below 150 are raised to 150, which applies to sink values below -5000
					// after the handler's mapping.
					this.frequency = newFrequency < 150 ? 150 : newFrequency;
					if (this.frequency >= baseFrequency) {
						// Integer division again: 450 / 160 = 1? No. 450 / (450 + 150 - 440) = 450
						// / 160 = 2, giving 540 ms. Frequencies from 440 to 580 give 540 ms, and
						// anything higher gives 270 ms.
						this.delay_ms = (int) (this.frequency / (this.frequency + this.delayDivisor - baseFrequency) * this.duration);
					}
					genTone(this.frequency);
					if (INFO) Log.i(CLASS, ">>>>>  set frequency = " + this.frequency);
				}
				else {
					// Also reached when the silent frequency itself is requested, and it clears
					// isToneGenerated so playSound plays nothing until a new tone is generated.
					this.isPaused = true;
					this.isToneGenerated = false;
					this.frequency = silentFrequency;
					if (INFO) Log.i(CLASS, ">>>>>  force silent frequency = " + this.frequency);
				}
			}
		}
	}

	/**
	 * Starts a fresh thread for each list, so setPlayList on the new instance always accepts it.
	 * The clone keeps the list intact when the caller clears its own copy.
	 */
	public void reloadPlayList(ArrayList<Integer> playList) {
		this.voiceService = new VoiceService();
		this.voiceService.setPlayList((ArrayList) playList.clone());
		this.voiceService.start();
	}

	/**
	 * Plays the file configured for a transmitter switch through its own MediaPlayer. A request
	 * restarts playback only when the switch number differs from the last one or the last track
	 * has finished. Example: a second request for switch 3 while track 3 plays is ignored.
	 */
	public static class MusicHandler extends Handler {
		private WeakReference<HottDataViewer> parentRef;
		private MediaPlayer		musicPlayer		= null;
		private int				lastMusicID		= 0;
		static final File	MNT_SDCARD_MEDIA_AUDIO	= Environment.getExternalStorageDirectory();
		
		public void setReference(HottDataViewer parent) {
			this.parentRef = new WeakReference<>(parent);
		}

		void stopMusic() {
			if (this.musicPlayer != null) {
				this.musicPlayer.stop();
				this.musicPlayer.reset();
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				// The first request always passes, because lastMusicID starts at 0 and switch
				// numbers start at 1.
				if (msg.what == HottDataViewer.MESSAGE_MUSIC_REQUESTED && (msg.arg1 != this.lastMusicID || (musicPlayer != null && !this.musicPlayer.isPlaying()))) {

					if (this.musicPlayer != null) {
						this.musicPlayer.stop();
						this.musicPlayer.reset();
					}
					this.musicPlayer = new MediaPlayer();
					AudioManager audioManager = (AudioManager) parentRef.get().getSystemService(Context.AUDIO_SERVICE);
					if (audioManager != null) {
						float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						this.musicPlayer.setVolume(volume, volume);
						this.musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					}
					// Switch numbers 1 to 8 choose the MUSIC_SWITCH_n path. Any other number
					// leaves the player without a data source, so prepare throws into the catch
					// block below.
					switch (msg.arg1) {
					case 1:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_1));
						break;
					case 2:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_2));
						break;
					case 3:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_3));
						break;
					case 4:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_4));
						break;
					case 5:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_5));
						break;
					case 6:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_6));
						break;
					case 7:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_7));
						break;
					case 8:
						this.musicPlayer.setDataSource(Preferences.getString(this.parentRef.get(), MUSIC_SWITCH_8));
						break;
					}
					this.lastMusicID = msg.arg1;
					this.musicPlayer.prepare();
					this.musicPlayer.start();
				}
			}
			catch (Exception e) {//IllegalState, IO
				// The failure is shown as the exception's simple class name, and only while the
				// activity is still active.
				if (parentRef.get() != null && !parentRef.get().isFinishing())
					ToastCompat.makeText(this.parentRef.get(), e.getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
				Log.e(CLASS, e.toString());
			}
		}
	}

	/**
	 * Pager adapter providing the tab fragments.
	 */
	public class HottViewerPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Page order is 0 tachometer, 1 data table, 2 graphics, 3 map. ViewUpdateHandler's redraw
		 * switch, onCreate's setCurrentItem(1) and the offscreen limit depend on this order and
		 * count.
		 */
		HottViewerPagerAdapter(FragmentManager mgr) {
			super(mgr);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle args = new Bundle();
			switch (position) {
				case 0:
					fragment = new TachometerFragment();
					args.putInt(ARG_SECTION_NUMBER, position);
					break;
				case 1:
					fragment = new DataTableFragment();
					args.putInt(ARG_SECTION_NUMBER, position);
					break;
				case 2:
					fragment = new GraphicsActivity();
					args.putInt(ARG_SECTION_NUMBER, position);
					break;
				case 3:
					fragment = new GoogleMapsFragment();
					args.putInt(ARG_SECTION_NUMBER, position);
					break;
			}
			// Positions outside 0 to 3 return null without arguments.
			if (fragment != null) fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}
	}

	/**
	 * @return the version of all announcements settings
	 */
	public String updateAnnouncementConfiguration() {
		// Serializes the announcement, switch, lap, IGC and sensor query settings as one
		// "key;value" line each. For example, a disabled stall announcement yields
		// "is_announcement_stall;false". The text is stored with the measurement list and read
		// back by updatePreferences.
		StringBuilder sb = new StringBuilder();
		sb.append(HottDataViewer.TOTAL_TIME_TRIGGER).append(";").append(Preferences.getTotalTimeTrigger(this)).append("\n");
		sb.append(HottDataViewer.COUNT_DOWN_START_VALUE).append(";").append(Preferences.getCountDownTimerStartSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_COUNT_DOWN_TIMER).append(";").append(Preferences.isCountDownTimer(this)).append("\n");
		sb.append(HottDataViewer.RUN_TIME_TRIGGER).append(";").append(Preferences.getRunTimeTrigger(this)).append("\n");

		sb.append(HottDataViewer.ANNOUNCEMENT_HEIGHT_MAX).append(";").append(Preferences.getAnnouncementHeightLevelMax(this)).append("\n");

		sb.append(HottDataViewer.ANNOUNCEMENT_SPEED_MAX).append(";").append(Preferences.getAnnouncementSpeedMaxSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_SPEED_MAX).append(";").append(Preferences.isAnnouncementSpeedMaxSetting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_STALL).append(";").append(Preferences.getAnnouncementStallSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_STALL).append(";").append(Preferences.isAnnouncementStallSetting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW).append(";").append(Preferences.getAnnouncementVoltageRxLowSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_VOLTAGE_RX_LOW).append(";").append(Preferences.isAnnouncementVoltageRxLow(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_VOLTAGE_TX_LOW).append(";").append(Preferences.getAnnouncementVoltageTxLowSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_VOLTAGE_TX_LOW).append(";").append(Preferences.isAnnouncementVoltageTxLow(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_VOLTAGE_LOW).append(";").append(Preferences.getAnnouncementVoltageLowSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_VOLTAGE_LOW).append(";").append(Preferences.isAnnouncementVoltageLow(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_CELL_BALANCE).append(";").append(Preferences.getAnnouncementCellBalanceSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_CELL_BALANCE).append(";").append(Preferences.isAnnouncementCellBalance(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_CELL_AVERAGE).append(";").append(Preferences.getAnnouncementCellAverageSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_CELL_AVERAGE).append(";").append(Preferences.isAnnouncementCellAverage(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_CURRENT_HIGH).append(";").append(Preferences.getAnnouncementCurrentHighSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_CURRENT_HIGH).append(";").append(Preferences.isAnnouncementCurrentHighSetting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_CAPACITY_HIGH).append(";").append(Preferences.getAnnouncementCapacityHighSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_CAPACITY_HIGH).append(";").append(Preferences.isAnnouncementCapacityHighSetting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_TEMPERATURE_RX).append(";").append(Preferences.getAnnouncementTempratureRxSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_TEMPERATURE_RX).append(";").append(Preferences.isAnnouncementTempratureRxSetting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_TEMPERATURE_S1).append(";").append(Preferences.getAnnouncementTempratureS1Setting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_TEMPERATURE_S1).append(";").append(Preferences.isAnnouncementTempratureS1Setting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_TEMPERATURE_S2).append(";").append(Preferences.getAnnouncementTempratureS2Setting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_TEMPERATURE_S2).append(";").append(Preferences.isAnnouncementTempratureS2Setting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_VOLTAGE_V1).append(";").append(Preferences.getAnnouncementVoltageV1Setting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_VOLTAGE_V1).append(";").append(Preferences.isAnnouncementVoltageV1Setting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_VOLTAGE_V2).append(";").append(Preferences.getAnnouncementVoltageV2Setting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_VOLTAGE_V2).append(";").append(Preferences.isAnnouncementVoltageV2Setting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_REVOLUTION_HIGH).append(";").append(Preferences.getAnnouncementRevolutionSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_REVOLUTION_HIGH).append(";").append(Preferences.isAnnouncementRevolutionSetting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_DISTANCE_HIGH).append(";").append(Preferences.getAnnouncementDistanceSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_DISTANCE_HIGH).append(";").append(Preferences.isAnnouncementDistanceSetting(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_FUEL_LOW).append(";").append(Preferences.getAnnouncementFuelSetting(this)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_FUEL_LOW).append(";").append(Preferences.isAnnouncementFuelSetting(this)).append("\n");

		sb.append(HottDataViewer.ANNOUNCEMENT_CLIMB_THRESHOLD).append(";").append(Preferences.getClimbThreshold(this)).append("\n");
		sb.append(SwitchableAnnouncements.IS_ANNOUNCEMENT_CLIMB.value()).append(";").append(Preferences.isAnnouncementClimbVario(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_SINK_THRESHOLD).append(";").append(Preferences.getSinkThreshold(this)).append("\n");
		sb.append(SwitchableAnnouncements.IS_ANNOUNCEMENT_SINK.value()).append(";").append(Preferences.isAnnouncementSinkVario(this)).append("\n");
		sb.append(HottDataViewer.ANNOUNCEMENT_DELTA_HEIGHT).append(";").append(Preferences.getAnnouncementDeltaHeightCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT.value()).append(";").append(Preferences.isAnnouncementDeltaHeightCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_POS.value()).append(";").append(Preferences.getAnnouncementHeightTimePos(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_NEG.value()).append(";").append(Preferences.getAnnouncementHeightTimeNeg(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_LEVEL.value()).append(";").append(Preferences.getAnnouncementHeightLevel(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX.value()).append(";").append(Preferences.getAnnouncementVoltageRxCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_SPEED.value()).append(";").append(Preferences.getAnnouncementSpeedCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE.value()).append(";").append(Preferences.getAnnouncementVoltageCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_CURRENT.value()).append(";").append(Preferences.getAnnouncementCurrentCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_CAPACITY.value()).append(";").append(Preferences.getAnnouncementCapacityCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_RPM.value()).append(";").append(Preferences.getAnnouncementRpmCycleTime(this)).append("\n");
		sb.append(SwitchableAnnouncements.ANNOUNCEMENT_DISTANCE.value()).append(";").append(Preferences.getAnnouncementDistanceCycleTime(this)).append("\n");
		// switch settings read from the preferences
		sb.append(HottDataViewer.NAME_SWITCH_TOTAL_TIME).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_TOTAL_TIME)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_TOTAL_TIME).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_TOTAL_TIME)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_TOTAL_TIME).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_TOTAL_TIME)).append("\n");
		sb.append(HottDataViewer.NAME_SWITCH_RUN_TIME).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_RUN_TIME)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_RUN_TIME).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_RUN_TIME)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_RUN_TIME).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_RUN_TIME)).append("\n");
		sb.append(HottDataViewer.NAME_SWITCH_VARIO).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_VARIO)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_VARIO).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_VARIO)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_VARIO).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_VARIO)).append("\n");
		sb.append(HottDataViewer.VARIO_INTEGRATION_TIME).append(";").append(Preferences.getString(this, HottDataViewer.VARIO_INTEGRATION_TIME)).append("\n");
		sb.append(HottDataViewer.NAME_SWITCH_INTEGRALVARIO).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_INTEGRALVARIO)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_INTEGRALVARIO).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_INTEGRALVARIO)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_INTEGALVARIO).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_INTEGALVARIO)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_SINGLE_VALUE_1).append(";").append(Preferences.getString(this, HottDataViewer.IS_ANNOUNCEMENT_SINGLE_VALUE_1)).append("\n");
		sb.append(HottDataViewer.NAME_SWITCH_1_NEXT_VALUE).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_1_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_1_NEXT_VALUE).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_1_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_1_NEXT_VALUE).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_1_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.SWITCH_1_MEASUREMENT_LIST).append(";").append(Preferences.getString(this, HottDataViewer.SWITCH_1_MEASUREMENT_LIST)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_SINGLE_VALUE_2).append(";").append(Preferences.getString(this, HottDataViewer.IS_ANNOUNCEMENT_SINGLE_VALUE_2)).append("\n");
		sb.append(HottDataViewer.NAME_SWITCH_2_NEXT_VALUE).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_2_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_2_NEXT_VALUE).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_2_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_2_NEXT_VALUE).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_2_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.SWITCH_2_MEASUREMENT_LIST).append(";").append(Preferences.getString(this, HottDataViewer.SWITCH_2_MEASUREMENT_LIST)).append("\n");
		sb.append(HottDataViewer.IS_ANNOUNCEMENT_SINGLE_VALUE_3).append(";").append(Preferences.getString(this, HottDataViewer.IS_ANNOUNCEMENT_SINGLE_VALUE_3)).append("\n");
		sb.append(HottDataViewer.NAME_SWITCH_3_NEXT_VALUE).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_3_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_3_NEXT_VALUE).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_3_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_3_NEXT_VALUE).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_3_NEXT_VALUE)).append("\n");
		sb.append(HottDataViewer.SWITCH_3_MEASUREMENT_LIST).append(";").append(Preferences.getString(this, HottDataViewer.SWITCH_3_MEASUREMENT_LIST)).append("\n");
		sb.append(HottDataViewer.GEO_POINTS_LIST).append(";").append(Preferences.getGeoPoints(this)).append("\n");
		sb.append(HottDataViewer.LAP_COUNTING_METHOD).append(";").append(Preferences.useStartLineAndGPS(this)).append("\n");
		sb.append(HottDataViewer.GEO_POINTS_LINE_LIST).append(";").append(Preferences.getGeoPointsLine(this)).append("\n");
		sb.append(HottDataViewer.NAME_SWITCH_LAP_COUNTING).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_LAP_COUNTING)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_LAP_COUNTING).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_LAP_COUNTING)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_LAP_COUNTING).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_LAP_COUNTING)).append("\n");
		sb.append(HottDataViewer.LAP_COUNTING_TIME).append(";").append(Preferences.getLapCountingTime(this)).append("\n");
		sb.append(HottDataViewer.LAP_COUNT_MAXIMUM).append(";").append(Preferences.getLapCountMaximum(this)).append("\n");
		sb.append(HottDataViewer.LAP_MIN_TIME).append(";").append(Preferences.getLapMinTime(this)).append("\n");
		sb.append(HottDataViewer.RX_ABSORPTION_LEVEL).append(";").append(Preferences.getRxAbsorptionLevel(this)).append("\n");
		
		sb.append(HottDataViewer.IGC_FILES).append(";").append(Preferences.isIgcFilesWriteEnabled(this)).append("\n");
		sb.append(HottDataViewer.IGC_PILOT).append(";").append(Preferences.getIgcPilotName(this)).append("\n");
		sb.append(HottDataViewer.IGC_CO_PILOT).append(";").append(Preferences.getIgcCoPilotName(this)).append("\n");
		sb.append(HottDataViewer.IGC_GLIDER_CLASS).append(";").append(Preferences.getIgcGliderClass(this)).append("\n");
		sb.append(HottDataViewer.IGC_GLIDER_IDENTIFIER).append(";").append(Preferences.getIgcGliderIdentifier(this)).append("\n");
		sb.append(HottDataViewer.IGC_COMPETITION_ID).append(";").append(Preferences.getIgcCompetitionIdentifier(this)).append("\n");
		sb.append(HottDataViewer.IGC_COMPETITION_CLASS).append(";").append(Preferences.getIgcCompetitionClass(this)).append("\n");

		sb.append(HottDataViewer.NAME_SWITCH_ADD_CURVE_POINTS).append(";").append(Preferences.getString(this, HottDataViewer.NAME_SWITCH_ADD_CURVE_POINTS)).append("\n");
		sb.append(HottDataViewer.STATE_SWITCH_ADD_CURVE_POINTS).append(";").append(Preferences.getString(this, HottDataViewer.STATE_SWITCH_ADD_CURVE_POINTS)).append("\n");
		sb.append(HottDataViewer.IS_SWITCH_ADD_CURVE_POINTS).append(";").append(Preferences.getBoolean(this, HottDataViewer.IS_SWITCH_ADD_CURVE_POINTS)).append("\n");
		sb.append(HottDataViewer.IS_QUERY_OPTIMIZATION).append(";").append(Preferences.isQueryOptimizationEnabled(this)).append("\n");
		sb.append(HottDataViewer.PRIO_SENSOR).append(";").append(Preferences.getPrioSensor(this)).append("\n");
		sb.append(HottDataViewer.QUERY_SENSOR_POWER_VALUES).append(";").append(Preferences.getSensor4PowerValues(this)).append("\n");
		sb.append(HottDataViewer.QUERY_SENSOR_RPM_VALUES).append(";").append(Preferences.getSensor4RpmValues(this)).append("\n");
		sb.append(HottDataViewer.QUERY_SENSOR_SPEED_VALUES).append(";").append(Preferences.getSensor4SpeedValues(this)).append("\n");
		sb.append(HottDataViewer.QUERY_SENSOR_BATTERY_VALUES).append(";").append(Preferences.getSensor4BatteryValues(this)).append("\n");
		sb.append(HottDataViewer.QUERY_EXTRA_VOLTAGE_TEMPERATURE).append(";").append(Preferences.getSensor4ExtraVoltageTemperature(this)).append("\n");
		sb.append(HottDataViewer.SENSOR_INVERSE_BIT_USE_4_WARNING).append(";").append(Preferences.isSensorInverseBitsUse4Warning(this)).append("\n");
		return sb.toString();
	}

	/**
	 * update shared preferences depending on current announcement configuration
	 * @param defaultConfig
	 */
	public void updatePreferences(String defaultConfig) {
		// Writes each "key;value" line of the configuration back into the default shared
		// preferences. Keys starting with "is_" become booleans and all others become strings.
		// Example: "is_announcement_stall;false" stores false. A line with an empty value, such as
		// "igc_pilot;", splits into one field and is skipped, as is a value containing ';'; in
		// both cases the old preference stays.
		Log.d(CLASS, defaultConfig);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		List<String> announcements = StringHelper.stringToList(defaultConfig, '\n');
		for (String nextAnnouncement : announcements) {
			String[] announcement = nextAnnouncement.split(";");
			if (announcement.length == 2) {
				try {
					if (announcement[0].startsWith("is_")) {
						if (DEBUG) Log.d(CLASS, announcement[0] + " - " + Boolean.parseBoolean(announcement[1]));
						editor.putBoolean(announcement[0], Boolean.parseBoolean(announcement[1]));
					}
					else {
						if (DEBUG) Log.d(CLASS, announcement[0] + " - " + announcement[1]);
						editor.putString(announcement[0], announcement[1]);
						if (INFO) Log.i(CLASS, announcement[0] + " - " + announcement[1]);
					}
				}
				catch (RuntimeException e) {
					Log.e(CLASS, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		// apply() commits the batch in memory at once and writes it to disk in the background.
		editor.apply();
	}

	/**
	 * Handle connection state, device name, toast and preference update messages
	 */
	public static class ConnectionHandler extends Handler {
		/**
		 * Reacts to gatherer messages on the thread it was created on, reaching the activity
		 * through a weak reference to update the start/stop titles and icons, the search and smart
		 * box items and the curve scope. On disconnect, it may also save an OSD file.
		 */
		private final WeakReference<HottDataViewer> parentRef;

		public ConnectionHandler(HottDataViewer parent) {
			this.parentRef = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// arg1 carries the new gatherer state.
				case MESSAGE_STATE_CHANGE:
					if (VERBOSE) Log.i("ConnectionHandler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
						// CONNECTED has no break and continues into SIMULATION's shared code,
						// which sets the scope size, the stop titles and the search item. The
						// inner switch then picks icons by state.
						case DataGatheringService.STATE_CONNECTED:
							HottDataViewer.isDisconnectedState = false;
						case DataGatheringService.STATE_SIMULATION:
							RecordSet recordSet = RecordSet.getInstance(null);
							if (recordSet != null) recordSet.setScopeSizeRecordPoints(gde.config.Preferences.getCurveScopeMode(this.parentRef.get()));

							if (this.parentRef.get().startStopMenuItem != null && this.parentRef.get().startStopActionItem != null) {
								this.parentRef.get().startStopActionItem.setTitle(R.string.request_connect_stop_data_gathering);
								this.parentRef.get().startStopMenuItem.setTitle(R.string.request_connect_stop_data_gathering);
							}
							if (this.parentRef.get().searchMapMenuItem != null) this.parentRef.get().searchMapMenuItem.setEnabled(true);
							switch (msg.arg1) {
								case DataGatheringService.STATE_CONNECTED:
									if (this.parentRef.get().startStopMenuItem != null && this.parentRef.get().startStopActionItem != null) {
										// The USB icon is chosen whenever a USB serial port is
										// connected; otherwise the Bluetooth icon is shown.
										if (usbService != null && usbService.isSerialPortConnected()) {
											this.parentRef.get().startStopActionItem.setIcon(R.drawable.ic_usb_connected);
											this.parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_usb_connected);
										}
										else {
											this.parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_connected);
											this.parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_connected);
										}
									}
									if (this.parentRef.get().smartBoxMenuItem != null) {
										this.parentRef.get().smartBoxMenuItem.setEnabled(true);
										this.parentRef.get().smartBoxMenuItem.setVisible(Preferences.getProtocolType(this.parentRef.get()) == HoTTAdapter.Protocol.TYPE_19200_V4.ordinal());
									}
								break;
								case DataGatheringService.STATE_SIMULATION:
									if (this.parentRef.get().startStopMenuItem != null && this.parentRef.get().startStopActionItem != null) {
										this.parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_simulation);
										this.parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_simulation);
									}
								break;
							}
							HottDataViewer.isDisconnectedState = false;
						break;
						case DataGatheringService.STATE_CONNECTING:
							if (this.parentRef.get().startStopMenuItem != null && this.parentRef.get().startStopActionItem != null) {
								if (usbService != null && usbService.isSerialPortConnected()) {
									this.parentRef.get().startStopActionItem.setIcon(R.drawable.ic_usb_connecting);
									this.parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_usb_connecting);
								}
								else {
									this.parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_connecting);
									this.parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_connecting);
								}
							}
							HottDataViewer.isDisconnectedState = false;
						break;
						// Marks the connection as lost, which stops a running voice playlist once
						// the start time has been announced, restores the start titles and
						// disables the smart box item.
						case DataGatheringService.STATE_DISCONNECTED:
							HottDataViewer.isDisconnectedState = true;
							if (this.parentRef.get().startStopMenuItem != null && this.parentRef.get().startStopActionItem != null) {
								if (usbService != null && usbService.isSerialPortConnected()) {
									this.parentRef.get().startStopActionItem.setIcon(R.drawable.ic_usb_not_connected);
									this.parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_usb_not_connected);
								}
								else {
									this.parentRef.get().startStopActionItem.setIcon(R.drawable.ic_bt_not_connected);
									this.parentRef.get().startStopMenuItem.setIcon(R.drawable.ic_bt_not_connected);
								}

								this.parentRef.get().startStopActionItem.setTitle(R.string.request_connect_start_data_gathering);
								this.parentRef.get().startStopMenuItem.setTitle(R.string.request_connect_start_data_gathering);
							}
							if (this.parentRef.get().searchMapMenuItem != null) this.parentRef.get().searchMapMenuItem.setEnabled(true);
							if (this.parentRef.get().smartBoxMenuItem != null) {
								this.parentRef.get().smartBoxMenuItem.setEnabled(false);
								this.parentRef.get().smartBoxMenuItem.setVisible(Preferences.getProtocolType(this.parentRef.get()) == HoTTAdapter.Protocol.TYPE_19200_V4.ordinal());
							}

							RecordSet recordSet1 = RecordSet.getInstance(null);
							if (recordSet1 != null) {
								// An OSD file is written only when the preference is on, the
								// record set is unsaved and it holds more than 50 points.
								if (Preferences.isOsdFilesWriteEnabled(this.parentRef.get()) && !recordSet1.isSaved() && recordSet1.getRecordDataSize(true) > 50) {
									String fileDescription = recordSet1.getRecordSetDescription();
									// Cuts the description just after the first colon and the
									// character following it. For example, "1) Flight: xyz"
									// becomes "1) Flight: ".
									if (fileDescription.indexOf(':') > 0 && fileDescription.indexOf(':') + 2 < fileDescription.length())
										fileDescription = fileDescription.substring(0, fileDescription.indexOf(':') + 2);
									// When the description contains the same separator the format
									// string uses, the app version is inserted after the first
									// part: "A<sep>B" becomes "A(version)<sep>B".
									if (fileDescription.contains("\u0020\u002D\u0020")) {
										try {
											String version = this.parentRef.get().getPackageManager().getPackageInfo(this.parentRef.get().getPackageName(), 0).versionName;
											fileDescription = String.format("%s(%s) - %s", fileDescription.split("\u0020\u002D\u0020")[0], version, fileDescription.split("\u0020\u002D\u0020")[1]);
										}
										catch (Exception e) {
											// ignore
										}
									}
									// Appends the record set start time formatted as "yyyy-MM-dd,
									// HH:mm:ss".
									recordSet1.setRecordSetDescription(fileDescription + StringHelper.getFormatedTime("yyyy-MM-dd, HH:mm:ss", recordSet1.getStartTimeStamp()));

									// The start line points are appended only when the stored text
									// is longer than three characters.
									if (Preferences.getGeoPointsLine(this.parentRef.get()).length() > 3) {
										recordSet1.setRecordSetDescription(recordSet1.getRecordSetDescription() + " [" + Preferences.getGeoPointsLine(this.parentRef.get()) + "]" + GDE.LINE_SEPARATOR);
									}

									// With more than one lap, a heading is appended, followed by
									// one line per lap time.
									if (LapDetails.getInstance().size() > 1) {
										recordSet1.setRecordSetDescription(recordSet1.getRecordSetDescription() + " " + this.parentRef.get().getResources().getString(R.string.lap_time_sec));
									}
									if (LapDetails.getInstance().size() > 1) {
										String[] lapTimes = LapDetails.getInstance().toArray(new String[0]);
										for (String lapTime : lapTimes) {
											recordSet1.setRecordSetDescription(String.format(Locale.ENGLISH,"%s %s \n", recordSet1.getRecordSetDescription(), lapTime));
										}
									}
									recordSet1.performSaveOsdFile("/Documents/MeltetorHoTTViewer/", this.parentRef.get().currentConfigTitle);
								}
								// After a disconnect, the scope size is reset to 0 and the curves
								// are redrawn.
								recordSet1.setScopeSizeRecordPoints(0);
								if (GraphicsView.curvesView != null) GraphicsView.curvesView.postInvalidate();
							}
						break;
						default:
						break;
					}
				break;
				case MESSAGE_DEVICE_NAME:
					// The device name is cached for the toast.
					this.parentRef.get().connectedDeviceName = msg.getData().getString(HottDataViewer.DEVICE_NAME);
					if (this.parentRef.get() != null && !this.parentRef.get().isFinishing())
						ToastCompat.makeText(this.parentRef.get(), this.parentRef.get().getString(R.string.bt_msg_connected_to) + " " + this.parentRef.get()
								.connectedDeviceName, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_TOAST_R_INT:
					if (this.parentRef.get() != null && !this.parentRef.get().isFinishing())
						ToastCompat.makeText(this.parentRef.get(), msg.getData().getInt(HottDataViewer.TOAST), Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_TOAST_STRING:
					if (this.parentRef.get() != null && !this.parentRef.get().isFinishing())
						ToastCompat.makeText(this.parentRef.get(), msg.getData().getString(HottDataViewer.TOAST), Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_UPDATE_PREFERENCES:
					// A preference refresh is forwarded to the serial gatherer only when a
					// connected thread exists and gathering is active.
					if (this.parentRef.get().dataGatheringService.connectedThread != null && HoTTAdapter.isDataGatheringActive()) {
						SerialDataGatherer.setPreferencesUpdateRequired(true);
					}
					break;
			}
		}
	}

	/**
	 * Handle UI updates in current UI context
	 */
	public static class ViewUpdateHandler extends Handler {
		/**
		 * playList collects announcements from successive messages while a voice list plays. They
		 * are handed to reloadPlayList together once the voice thread is idle, then cleared.
		 */
		private final WeakReference<HottDataViewer> parentRef;
		private final ArrayList<Integer>			playList;

		public ViewUpdateHandler(HottDataViewer parent) {
			this.parentRef = new WeakReference<>(parent);
			this.playList = new ArrayList<>();
		}

		@Override
		public void handleMessage(Message msg) {
			if (VERBOSE) Log.v("ViewUpdateHandler", "handler update " + msg.what);

			switch (msg.what) {
				// Rebuilds the data table for the active list and shows "<short app name> -
				// <title>" in the action bar.
				case MESSAGE_UPDATE_MEASUREMENT_LIST:
					if (DataTableView.dataTable != null)
						DataTableView.dataTable.createScrollableTableLayout(DataTableView.dataTable.getContext());

					this.parentRef.get().getSupportActionBar().setTitle(String.format(Locale.getDefault(),"%s - %s", this.parentRef.get().getResources().getString(R.string.app_name_short), this.parentRef.get().currentConfigTitle));
					break;

				// Any other code, including the what = 0 time announcement, is handled as a
				// measurement update: the visible page is redrawn first, then the bundle data is
				// processed.
				case MESSAGE_UPDATE_MEASUREMENTS:
				default:
					// Only the visible page is redrawn. Page 1 and unknown positions refresh the
					// data table selections.
					switch (this.parentRef.get().viewPager.getCurrentItem()) {
						case 0:
							if (TachometerView.tachoView != null) TachometerView.tachoView.postInvalidate();

							break;
						case 2:
							if (GraphicsView.curvesView != null) GraphicsView.curvesView.postInvalidate();

							break;
						case 3:
							GoogleMapsFragment mapsFragment = this.parentRef.get().getMapsFragment();
							if (mapsFragment != null) {
								mapsFragment.update();
							}
							break;
						default:
							if (DataTableView.dataTable != null) {
								DataTableView.dataTable.updateMeasurementSelections();
							}
							break;
					}

					synchronized (this.parentRef) {
						String detectedSensors = msg.getData().getString(HottDataViewer.MESSAGE_DETECTED_SENSORS);
						ArrayList<String> ordinals = msg.getData().getStringArrayList(HottDataViewer.MESSAGE_MEASUREMENT_ORDINALS);
						ArrayList<String> values = msg.getData().getStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_VALUES);
						// Announcements are queued even when playback cannot start yet.
						if (msg.getData().getIntegerArrayList(HottDataViewer.MESSAGE_ANNOUNCEMENTS) != null) this.playList.addAll(msg.getData().getIntegerArrayList(HottDataViewer.MESSAGE_ANNOUNCEMENTS));

						if (detectedSensors != null) {
							String string = msg.getData().getString(HottDataViewer.MESSAGE_DETECTED_SENSORS);
							if (this.parentRef.get() != null && !this.parentRef.get().isFinishing())
								ToastCompat.makeText(this.parentRef.get(), string, Toast.LENGTH_SHORT).show();
						}

						if (DEBUG && ordinals != null && ordinals.size() > 0 && values != null && values.size() == ordinals.size()) {
							if (VERBOSE) Log.v("ViewUpdateHandler", StringHelper.listToString((ArrayList<String>) values.clone(), ','));
						}

						// Rows are pushed only when ordinals and values are non-empty and equal in
						// length; the clones detach the lists from the message bundle.
						if (ordinals != null && ordinals.size() > 0 && values != null && values.size() == ordinals.size()) {
							this.parentRef.get().updateView((ArrayList<String>) ordinals.clone(), (ArrayList<String>) values.clone(), msg.getData().getStringArrayList(
									HottDataViewer.MESSAGE_MEASUREMENTS_MINS), msg.getData().getStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_MAXS));
						}

						if (VERBOSE) Log.d("ViewUpdateHandler", Boolean.valueOf(values == null || this.parentRef.get().dataGatheringService != null && this.parentRef.get().dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED).toString());

						// Audio and IGC work run for messages without values, such as
						// announcement-only messages, or when the gatherer's state is CONNECTED or
						// higher.
						if (values == null || this.parentRef.get().dataGatheringService != null && this.parentRef.get().dataGatheringService.getState() >= DataGatheringService.STATE_CONNECTED) {
							if (this.parentRef.get().varioService != null) {
								int varioFrequency = msg.getData().getInt(HottDataViewer.MESSAGE_VARIO);
								// Climb values map to 440 + v/20, sink values to 400 + v/20 and
								// zero to 420. Examples: v = 200 gives 450, v = -200 gives 390,
								// and v = 19 gives 440, because integer division truncates toward
								// zero.
								varioFrequency = varioFrequency > 0 ? VarioAudioService.baseFrequency + varioFrequency / 20 : varioFrequency < 0 ? VarioAudioService.sinkFrequency + varioFrequency / 20 : VarioAudioService.silentFrequency;
								this.parentRef.get().varioService.setFrequency(varioFrequency);
							}
							// A queued list starts only when voice files exist and no voice thread
							// is playing.
							if (this.parentRef.get().mediaPlayer != null && this.parentRef.get().isSdCardSoundFilesAvailable) {
								if (this.parentRef.get().voiceService == null || !this.parentRef.get().voiceService.isPlaying()) {
									if (this.playList.size() > 0) {
										this.parentRef.get().reloadPlayList(this.playList);
										this.playList.clear();
									}
								}
							}
							try {
								RecordSet recordSet = RecordSet.getInstance(null);
								// IGC output requires the preference, a record set, a CONNECTED
								// gatherer and GPS data in the current record set. Simulation does
								// not write IGC files.
								if (Preferences.isIgcFilesWriteEnabled(this.parentRef.get())) {
									if (recordSet != null) {
										if (this.parentRef.get().dataGatheringService != null && this.parentRef.get().dataGatheringService.getState() == DataGatheringService.STATE_CONNECTED && recordSet.getDevice().isActualRecordSetWithGpsData()) {
											if (this.parentRef.get().igcFileWriter == null) {
												String file_path = Environment.getExternalStoragePublicDirectory("").getAbsolutePath() + "/Documents/MeltetorHoTTViewer/";
												FileUtils.checkDirectoryAndCreate(file_path);
												Log.d(CLASS, "IGC file storage dir: " + file_path);
												String shortDate = IGCWriter.getIGCShortDate();
												String version = this.parentRef.get().getPackageManager().getPackageInfo(this.parentRef.get().getPackageName(), 0).versionName;
												version = version.replace(".", "");

												// The flight number is one more than the count of
												// files in the folder that match today's short date.
												// For example, two earlier files make this flight
												// number 3.
												int flightNum = FileUtils.getFileListing(new File(file_path), 1, shortDate).size() + 1;
												final String IgcNameShort = IGCWriter.getIGCShortFileName('X', version, flightNum);
												final File fileIgcNameShort = new File(file_path, IgcNameShort);
												if (INFO) Log.i(CLASS, "write new IGC File at " + fileIgcNameShort.getAbsolutePath());

												// The file is written in ISO-8859-1 through an
												// 8192-character buffer, starting with the IGC
												// header and the current record set.
												this.parentRef.get().igcFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileIgcNameShort), "ISO-8859-1"),
														8192);
												this.parentRef.get().igcFileWriter.append(IGCWriter.getHeader(this.parentRef.get(), flightNum));
												IGCWriter.write(this.parentRef.get().igcFileWriter, recordSet);
												if (this.parentRef.get() != null && !this.parentRef.get().isFinishing())
													ToastCompat.makeText(this.parentRef.get(), "IGC File " + fileIgcNameShort.getAbsolutePath(), Toast.LENGTH_SHORT).show();
											}
											else {
												// Once the file exists, each qualifying message
												// appends the new record set data.
												if (this.parentRef.get().igcFileWriter != null) IGCWriter.write(this.parentRef.get().igcFileWriter, recordSet);
											}
										}
									}
								}
							}
							catch (Exception e) {
								Log.e(CLASS, e.toString(), e);
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Switches the pager to the given page position.
	 */
	public void setCurrentView(int currentView) {
		this.viewPager.setCurrentItem(currentView);
	}

	/**
	 * start usb service binding for the next USB permission check
	 */
	private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
		// Starts the USB service only when it reports itself as not connected, copying any string
		// extras into the intent. It then binds in every case and records the bind result in the
		// static flag that onResume checks.
		if (!UsbService.SERVICE_CONNECTED) {
			Intent startService = new Intent(this, service);
			if (extras != null && !extras.isEmpty()) {
				for (String key : extras.keySet()) {
					String extra = extras.getString(key);
					startService.putExtra(key, extra);
				}
			}
			startService(startService);
		}
		Intent bindingIntent = new Intent(this, service);
		HottDataViewer.isUsbServiceBound = bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		if (INFO) Log.i(CLASS, "isUsbServiceBound = " + HottDataViewer.isUsbServiceBound);
	}

	/**
	 * Registers the static USB receiver for six service actions; onDestroy unregisters it together
	 * with the unbind.
	 */
	private void setFilters() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
		filter.addAction("com.felhr.usbservice.NO_USB");
		filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
		filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
		filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
		filter.addAction("com.felhr.connectivityservices.USB_READY");
		registerReceiver(HottDataViewer.usbReceiver, filter);
	}

	/**
	 * Exposes the gatherer, which is null before the first onResume and after onDestroy.
	 */
	public DataGatheringService getDataGatheringService() {
		return this.dataGatheringService;
	}

	/**
	 * USB service connection for permission check
	 * this class is required for receiver instantiation
	 */
	public class UsbConnection implements ServiceConnection {
		/**
		 * Publishes the bound USB service through the static field that connection and icon
		 * decisions read; it is cleared on disconnect.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			HottDataViewer.usbService = ((UsbService.UsbBinder) binder).getService();
			if (DEBUG) Log.d(CLASS, "onServiceConnected init usbService");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			HottDataViewer.usbService = null;
		}
	}

	/**
	 * Broadcasting receiver for USB events
	 */
	public class UsbReceiver extends BroadcastReceiver {
		/**
		 * Gatherer whose state is forced to DISCONNECTED on USB disconnect or ready events; it is
		 * set from onResume and setupDataGatherer.
		 */
		DataGatheringService  dataGatheringService = null;

		public void setGatheringService(DataGatheringService  service) {
			this.dataGatheringService = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without an action are ignored.
			if (intent == null || intent.getAction() == null) return;

			switch (intent.getAction()) {
				// Permission and availability events only show toasts, and only when DEBUG is on.
				case "com.felhr.usbservice.USB_PERMISSION_GRANTED" :
					if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing()) {
						ToastCompat.makeText(context, "USB2Serial Permission granted", Toast.LENGTH_SHORT).show();
					}
					break;
				case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED" :
					if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing()) {
						ToastCompat.makeText(context, "USB2Serial Permission not granted", Toast.LENGTH_SHORT).show();
					}
					break;
				case "com.felhr.usbservice.NO_USB" :
					if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing()) {
						ToastCompat.makeText(context, "USB2Serial not connected", Toast.LENGTH_SHORT).show();
					}
					break;
				case "com.felhr.usbservice.USB_DISCONNECTED" :
					// A USB disconnect drives the gatherer to DISCONNECTED, so ConnectionHandler
					// restores the start items.
					if (dataGatheringService != null) dataGatheringService.setState(DataGatheringService.STATE_DISCONNECTED);
					if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing()) {
						ToastCompat.makeText(context, "USB2Serial disconnected", Toast.LENGTH_SHORT).show();
					}
					break;
				case "com.felhr.usbservice.USB_NOT_SUPPORTED" :
					if (HottDataViewer.context != null && DEBUG && !HottDataViewer.context.isFinishing()) {
						ToastCompat.makeText(context, "USB2Serial device does not supported serial conncetion", Toast.LENGTH_SHORT).show();
					}
					break;
				case "com.felhr.connectivityservices.USB_READY":
					// A ready port also sets DISCONNECTED, so the start action becomes available.
					// The toast here is shown regardless of DEBUG.
					if (dataGatheringService != null) dataGatheringService.setState(DataGatheringService.STATE_DISCONNECTED);
					if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) {
						ToastCompat.makeText(context, "USB2Serial OK", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	}

	/**
	 * Searches the fragments currently held by the fragment manager and returns null when the map
	 * page has not been created.
	 */
	public GoogleMapsFragment getMapsFragment() {
		final List<Fragment> frags = this.getSupportFragmentManager().getFragments();
		for (Fragment frag : frags) {
			if (frag instanceof GoogleMapsFragment) return (GoogleMapsFragment) frag;
		}
		return null;
	}
}
