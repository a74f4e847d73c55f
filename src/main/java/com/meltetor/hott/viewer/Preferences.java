/*
 * Shows one preference screen chosen by an integer extra, and offers static getters and setters
 * over the app's default SharedPreferences. onCreate uses the extra "preference_type" as an index
 * into the Type enum to pick the XML resource. It also tells SerialDataGatherer that preferences
 * are open when HoTTAdapter reports data gathering active, and onStop clears that mark under the
 * same check. Clicking the "maps_view_schema" row raises a non-cancelable alert whose OK button
 * sets the shared static flag additionalExpense. Each static accessor fetches the default
 * SharedPreferences for the given Context and reads one key with a fixed default. Most numbers and
 * many flags are stored as strings and parsed, while other flags are native booleans, so each key
 * must be read with the getter type it was written with.
 */
package com.meltetor.hott.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.meltetor.hott.viewer.HottDataViewer.SwitchableAnnouncements;

import gde.device.meltetor.HoTTAdapter;

public class Preferences extends PreferenceActivity {
	
	/**
	 * Static, so one value is shared by every instance of this activity. onPreferenceTreeClick
	 * resets it to false on each click, and only the OK button of the maps alert sets it to true.
	 * The click handler returns whatever value the field holds when the handler ends.
	 */
	static boolean	additionalExpense	= false;
	
	/**
	 * Intercepts clicks on preference rows; only the row keyed "maps_view_schema" gets extra
	 * handling, and every other row just returns the flag after its reset. The boolean returned
	 * tells the PreferenceActivity framework whether the click was consumed.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		additionalExpense = false;
		// Guards against a null preference and against a preference with no key, either of which
		// would make the equals call below throw NullPointerException.
		if (preference != null && preference.getKey() != null) {
			if (preference.getKey().equals("maps_view_schema")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// setCancelable(false) stops Back and touches outside from closing the alert, so
				// the OK button is the only way to dismiss it and the only path that runs the
				// listener below.
				builder.setTitle(R.string.map_alert_internet_connect).setMessage(R.string.map_alert_internet_connect_message).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Runs later on the UI thread when OK is tapped. It writes the static
						// field rather than a local because an anonymous listener can only capture
						// effectively final locals.
						additionalExpense = true;
					}
				});
				AlertDialog message = builder.create();
				// show() returns at once without waiting for the user, so control reaches the
				// return below while the alert is still on screen.
				message.show();
			}
		}
		return additionalExpense;
	}

	/**
	 * Selects which preference XML onCreate loads. Callers pass a constant's ordinal as an Integer
	 * extra, so reordering or inserting constants changes which screen an existing caller opens.
	 * BASICS has no case of its own and lands on the default main screen.
	 */
	public enum Type {
		BASICS, VIEW, CURVES, MAPS, TIME, VARIO, WARNINGS, ANNOUNCEMENTS, NEXT_SWITCH_1, NEXT_SWITCH_2, NEXT_SWITCH_3, MUSIC, CONTEST
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Lets PreferenceActivity do its own setup before any screen is added.
		super.onCreate(savedInstanceState);
		
		// Set only while HoTTAdapter reports data gathering active; onStop clears the mark under
		// the same condition.
		if (HoTTAdapter.isDataGatheringActive()) SerialDataGatherer.setPreferencesOpen(true);

		// The launching intent must carry an Integer extra "preference_type" from 0 to 12, the
		// ordinals of the 13 Type constants. With no extras, a non-Integer value or an index out
		// of range, the switch below throws. For example, 3 selects Type.MAPS and loads
		// preferences_maps, while 0 selects BASICS and falls to the default.
		Bundle extras = getIntent().getExtras();
		
		// load the preferences from an XML file
		switch (Preferences.Type.values()[(Integer) extras.get("preference_type")]) {
		case VIEW:
			addPreferencesFromResource(R.xml.preferences_view);
			break;
		case CURVES:
			addPreferencesFromResource(R.xml.preferences_curves);
			break;
		case MAPS:
			addPreferencesFromResource(R.xml.preferences_maps);
			break;
		case TIME:
			addPreferencesFromResource(R.xml.preferences_time);
			break;
		case VARIO:
			addPreferencesFromResource(R.xml.preferences_vario);
			break;
		case WARNINGS:
			addPreferencesFromResource(R.xml.preferences_warn);
			break;
		case ANNOUNCEMENTS:
			addPreferencesFromResource(R.xml.preferences_announcement);
			break;
		case NEXT_SWITCH_1:
			addPreferencesFromResource(R.xml.preferences_switch_1_announcements);
			break;
		case NEXT_SWITCH_2:
			addPreferencesFromResource(R.xml.preferences_switch_2_announcements);
			break;
		case NEXT_SWITCH_3:
			addPreferencesFromResource(R.xml.preferences_switch_3_announcements);
			break;
		case MUSIC:
			addPreferencesFromResource(R.xml.preferences_switch_music);
			break;
		case CONTEST:
			addPreferencesFromResource(R.xml.preferences_contest);
			break;
		// Reached only for BASICS, since every other constant has its own case.
		default:
			addPreferencesFromResource(R.xml.preferences_main);
			break;
		}
		
		// The result is set during creation, so a caller that started this activity for a result
		// receives RESULT_OK with the string extra "connectivity" = "true", whichever screen was
		// shown or edited.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("connectivity", "true");
		setResult(RESULT_OK, returnIntent);
	}

	/**
	 * Mirrors the onCreate call and clears the open mark, again only when data gathering is
	 * active. onStop runs whenever the activity leaves the screen, not only on destruction, so the
	 * mark is also cleared when another activity covers this one.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (HoTTAdapter.isDataGatheringActive()) SerialDataGatherer.setPreferencesOpen(false);
	}

	/**
	 * The value is stored as text and parsed, and a key that was never written yields the default,
	 * here 6. A stored value that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException. The other integer getters in this class follow the same pattern with
	 * their own defaults.
	 */
	public static int getLoggingLevel(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int loggingLevel = Integer.parseInt(preferences.getString("logging_level", "6"));
		return loggingLevel;
	}
	
	/**
	 * Uses apply, which updates the in-memory values at once and writes to disk in the background.
	 * The other setters here use commit, which writes synchronously and returns whether it
	 * succeeded.
	 */
	public static void setID(Context context, long id) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("_id", id);
		editor.apply();
	}
	
	/**
	 * Reads a native long, so it pairs only with setID; 0 comes back when no ID was ever stored.
	 */
	public static long getID(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long id = preferences.getLong("_id", 0);
		return id;
	}
	
	/**
	 * Default text "14" parses to 14 when the key is unset.
	 */
	public static int getFontSizeValue(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int fontSize = Integer.parseInt(preferences.getString("font_size_value", "14"));
		return fontSize;
	}
	
	public static int getFontSizeName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int fontSize = Integer.parseInt(preferences.getString("font_size_name", "6"));
		return fontSize;
	}
	
	public static int getFontSizeMinMax(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int fontSize = Integer.parseInt(preferences.getString("font_size_minmax", "6"));
		return fontSize;
	}

	/**
	 * The default scheme index is 0.
	 */
	public static int getColorSchema(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int colorSchema = Integer.parseInt(preferences.getString("color_schema", "0"));
		return colorSchema;
	}
		
	public static int getFontSizeValueTextMode(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int fontSize = Integer.parseInt(preferences.getString("font_size_value_text_mode", "12"));
		return fontSize;
	}
	
	/**
	 * The default "-1" goes through parseInt like any stored value and returns -1, so a negative
	 * result is a normal outcome here.
	 */
	public static int getScreenOrientation(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int orientation = Integer.parseInt(preferences.getString("screen_orientation", "-1"));
		return orientation;
	}
	
	/**
	 * The default socket type index is 0.
	 */
	public static int getBtSocketCreationType(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int socketType = Integer.parseInt(preferences.getString("spp_socket_type", "0"));
		return socketType;
	}

	/**
	 * Holds the ordinal written by setProtocolType; with nothing stored, the default gives ordinal
	 * 2.
	 */
	public static int getProtocolType(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int protocolType = Integer.parseInt(preferences.getString("protocol_type", "2"));
		return protocolType;
	}
	
	/**
	 * Stores type.ordinal() as a decimal string, which matches the parse in getProtocolType. For
	 * example, a constant with ordinal 1 is written as "1" and read back as 1. Reordering
	 * HoTTAdapter.Protocol would change the meaning of values already saved. It is written
	 * synchronously with commit.
	 */
	public static void setProtocolType(Context context, HoTTAdapter.Protocol type) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("protocol_type", "" + type.ordinal());
		editor.commit();
	}

	/**
	 * Flags like this one are stored as strings. Boolean.parseBoolean yields true only for "true",
	 * ignoring case, so any other text reads as false instead of throwing. This default is off.
	 */
	public static boolean isQueryOptimizationEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("query_optimization", "false"));
		return enabled;
	}

	/**
	 * The default text "true" makes this flag on until the user changes it.
	 */
	public static boolean isMeasurementNameAnnouncement(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("is_measurement_name_announcement", "true"));
		return enabled;
	}

	public static boolean isOsdFilesWriteEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("osd_files", "false"));
		return enabled;
	}
	
	public static boolean isIgcFilesWriteEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("igc_files", "false"));
		return enabled;
	}
	
	/**
	 * The time-trigger, threshold and integration-time getters below all parse stored text. Their
	 * defaults range from 0 to 8 as written, with the count-down start defaulting to 300.
	 */
	public static int getTotalTimeTrigger(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int timeTrigger = Integer.parseInt(preferences.getString("total_time_trigger", "0"));
		return timeTrigger;
	}

	public static int getCountDownTimerStartSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("count_down_start_value", "300"));
		return announcementSetting;
	}
	
	/**
	 * Unlike the string-backed flags, this key holds a native boolean. Calling getString on it, or
	 * getBoolean on a string-backed key, throws ClassCastException.
	 */
	public static boolean isCountDownTimer(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_count_down_timer", false);
		return enabled;
	}
	
	public static int getRunTimeTrigger(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int timeTrigger = Integer.parseInt(preferences.getString("run_time_trigger", "0"));
		return timeTrigger;
	}
	
	public static int getAnnouncementHeightLevelMax(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int heightTrigger = Integer.parseInt(preferences.getString("announcement_height_max", "0"));
		return heightTrigger;
	}
	
	public static int getVarioIntegrationTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int varioIntegrationTime = Integer.parseInt(preferences.getString("vario_integration_time", "1"));
		return varioIntegrationTime;
	}

	public static int getClimbThreshold(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int climbThreshold = Integer.parseInt(preferences.getString("announcement_climb_threshold", "5"));
		return climbThreshold;
	}

	public static int getSinkThreshold(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int sinkThreshold = Integer.parseInt(preferences.getString("announcement_sink_threshold", "8"));
		return sinkThreshold;
	}
	
	/**
	 * The key text comes from HottDataViewer.SwitchableAnnouncements.value(), so this getter and
	 * any code using that enum constant address the same entry. The stored form is a native
	 * boolean that defaults to false.
	 */
	public static boolean isAnnouncementClimbVario(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean(SwitchableAnnouncements.IS_ANNOUNCEMENT_CLIMB.value(), false);
		return enabled;
	}
	
	public static boolean isAnnouncementSinkVario(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean(SwitchableAnnouncements.IS_ANNOUNCEMENT_SINK.value(), false);
		return enabled;
	}
	
	/**
	 * The integer counterpart of the IS_ANNOUNCEMENT_DELTA_HEIGHT switch below: this key holds
	 * text parsed to int, default 10, while the enabling switch is a native boolean under a key
	 * supplied by the enum.
	 */
	public static int getAnnouncementDeltaHeightCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementHeight = Integer.parseInt(preferences.getString("announcement_delta_height", "10"));
		return announcementHeight;
	}

	public static boolean isAnnouncementDeltaHeightCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean(SwitchableAnnouncements.IS_ANNOUNCEMENT_DELTA_HEIGHT.value(), false);
		return enabled;
	}
	
	/**
	 * From here the announcement settings come in pairs: a string-backed integer limit, and a
	 * native boolean under a separate "is_" key that switches it on. Reading either key with the
	 * other getter type throws ClassCastException.
	 */
	public static int getAnnouncementSpeedMaxSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_speed_max", "0"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementSpeedMaxSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_speed_max", false);
		return enabled;
	}
	
	public static int getAnnouncementStallSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_stall", "0"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementStallSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_stall", false);
		return enabled;
	}
	
	public static int getAnnouncementVoltageRxLowSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_voltage_rx_low", "48"));
		return announcementSetting;
	}
	
	/**
	 * Defaults to true, as does the TX counterpart below. The other native-boolean announcement
	 * switches in this class default to false.
	 */
	public static boolean isAnnouncementVoltageRxLow(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_voltage_rx_low", true);
		return enabled;
	}
	
	public static int getAnnouncementVoltageTxLowSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_voltage_tx_low", "36"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementVoltageTxLow(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_voltage_tx_low", true);
		return enabled;
	}
	
	/**
	 * Default limit 120, against 48 and 36 for the RX and TX limits above.
	 */
	public static int getAnnouncementVoltageLowSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_voltage_low", "120"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementVoltageLow(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_voltage_low", false);
		return enabled;
	}
	
	public static int getAnnouncementCellBalanceSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_cell_balance_high", "100"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementCellBalance(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_cell_balance_high", false);
		return enabled;
	}
	
	public static int getAnnouncementCellAverageSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_cell_average_low", "30"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementCellAverage(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_cell_average_low", false);
		return enabled;
	}
	
	public static int getAnnouncementCurrentHighSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_current_high", "60"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementCurrentHighSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_current_high", false);
		return enabled;
	}
	
	/**
	 * Default limit 2000, the largest announcement default in this class.
	 */
	public static int getAnnouncementCapacityHighSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_capacity_high", "2000"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementCapacityHighSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_capacity_high", false);
		return enabled;
	}
	
	public static int getAnnouncementTempratureRxSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_temperature_high_rx", "70"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementTempratureRxSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_temperature_high_rx", false);
		return enabled;
	}
	
	public static int getAnnouncementTempratureS1Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_temperature_high_s1", "50"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementTempratureS1Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_temperature_high_s1", false);
		return enabled;
	}
	
	public static int getAnnouncementTempratureS2Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_temperature_high_s2", "50"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementTempratureS2Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_temperature_high_s2", false);
		return enabled;
	}
	
	public static int getAnnouncementVoltageV1Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_voltage_low_v1", "50"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementVoltageV1Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_voltage_low_v1", false);
		return enabled;
	}
	
	public static int getAnnouncementVoltageV2Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_voltage_low_v2", "50"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementVoltageV2Setting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_voltage_low_v2", false);
		return enabled;
	}
	
	public static int getAnnouncementRevolutionSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_revolution_high", "50"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementRevolutionSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_revolution_high", false);
		return enabled;
	}
	
	public static int getAnnouncementDistanceSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_distance_high", "500"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementDistanceSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_distance_high", false);
		return enabled;
	}
	
	public static int getAnnouncementFuelSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementSetting = Integer.parseInt(preferences.getString("announcement_fuel_low", "50"));
		return announcementSetting;
	}
	
	public static boolean isAnnouncementFuelSetting(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = preferences.getBoolean("is_announcement_fuel_low", false);
		return enabled;
	}
	
	/**
	 * These height and cycle-time getters take their keys from SwitchableAnnouncements and default
	 * to 0 when the key was never written.
	 */
	public static int getAnnouncementHeightTimePos(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int height = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_POS.value(), "0"));
		return height;
	}
	
	public static int getAnnouncementHeightTimeNeg(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int height = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_NEG.value(), "0"));
		return height;
	}
	
	public static int getAnnouncementHeightLevel(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int height = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_HEIGHT_LEVEL.value(), "0"));
		return height;
	}

	public static int getAnnouncementSpeedCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_SPEED.value(), "0"));
		return announcementTime;
	}

	public static int getAnnouncementVoltageRxCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX.value(), "0"));
		return announcementTime;
	}

	public static int getAnnouncementVoltageTxCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_TX.value(), "0"));
		return announcementTime;
	}
	
	public static int getAnnouncementVoltageCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE.value(), "0"));
		return announcementTime;
	}

	public static int getAnnouncementCurrentCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_CURRENT.value(), "0"));
		return announcementTime;
	}

	public static int getAnnouncementCapacityCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_CAPACITY.value(), "0"));
		return announcementTime;
	}

	public static int getAnnouncementRpmCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_RPM.value(), "0"));
		return announcementTime;
	}

	public static int getAnnouncementDistanceCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString(SwitchableAnnouncements.ANNOUNCEMENT_DISTANCE.value(), "0"));
		return announcementTime;
	}
	
	/**
	 * Returned as stored text without parsing, so any format handling falls to the caller. The
	 * default "00 00.0000" is returned when no coordinate was saved, and the longitude getter
	 * below works the same way.
	 */
	public static String getGpsLatitudeValue(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String latitude = preferences.getString("gps_latitude", "00 00.0000");
		return latitude;
	}

	public static String getGpsLongitudeValue(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String longitude = preferences.getString("gps_longitude", "00 00.0000");
		return longitude;
	}
	
	/**
	 * Default cycle time of 60 when unset.
	 */
	public static int getWarningAnnouncementCycleTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int announcementTime = Integer.parseInt(preferences.getString("warning_announcement_cycle_time", "60"));
		return announcementTime;
	}

	/**
	 * The three single-value flags are string-backed and default to "true", so each is on until
	 * changed.
	 */
	public static boolean isAnnounceSingleValue_1(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("announce_single_value_1", "true"));
		return enabled;
	}
	
	public static boolean isAnnounceSingleValue_2(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("announce_single_value_2", "true"));
		return enabled;
	}
	
	public static boolean isAnnounceSingleValue_3(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("announce_single_value_3", "true"));
		return enabled;
	}
	
	/**
	 * Default "no name" for the pilot; the co-pilot getter below defaults to "n/a".
	 */
	public static String getIgcPilotName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("igc_pilot", "no name");
		return prefValue;
	}
	
	public static String getIgcCoPilotName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("igc_co_pilot", "n/a");
		return prefValue;
	}
	
	/**
	 * The default glider class 4 is parsed from text like the other integer settings.
	 */
	public static int getIgcGliderClass(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int gliderClass = Integer.parseInt(preferences.getString("igc_glider_class", "4"));
		return gliderClass;
	}
	
	/**
	 * Returns an empty string when unset; the two competition fields below behave the same.
	 */
	public static String getIgcGliderIdentifier(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("igc_glider_identifier", "");
		return prefValue;
	}

	public static String getIgcCompetitionIdentifier(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("igc_competition_identifier", "");
		return prefValue;
	}

	public static String getIgcCompetitionClass(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("igc_competition_class", "");
		return prefValue;
	}

	/**
	 * The offset stays a string here, unlike the integer getters, so parsing and its failures fall
	 * to the caller.
	 */
	public static String getIgcUtcTimeOffset(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("igc_utc_offset", "0");
		return prefValue;
	}

	/**
	 * A string-backed flag, off by default. setGeoPoints and getGeoPoints below store and read the
	 * point list itself as one string under a separate key.
	 */
	public static boolean isGeoPointsSaveRestoreEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefValue = Boolean.parseBoolean(preferences.getString("geo_points_save_restore", "false"));
		return prefValue;
	}
	
	/**
	 * Replaces the whole stored list with one string and writes it synchronously with commit.
	 * getGeoPoints returns exactly this text, or an empty string if nothing was saved.
	 */
	public static void setGeoPoints(Context context, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("geo_points_list", value);
		editor.commit();
	}
	
	public static String getGeoPoints(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("geo_points_list", "");
		return prefValue;
	}
	
	/**
	 * Unlike the geo points flag above, line saving defaults to on.
	 */
	public static boolean isGeoPointsLineSaveRestoreEnabled(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefValue = Boolean.parseBoolean(preferences.getString("geo_points_line_save_restore", "true"));
		return prefValue;
	}
	
	public static void setGeoPointsLine(Context context, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("geo_points_line_list", value);
		editor.commit();
	}
	
	public static String getGeoPointsLine(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString("geo_points_line_list", "");
		return prefValue;
	}
	
	/**
	 * The generic accessors below are for callers that already hold a key name. Each uses a fixed
	 * default ("" , false, "0") and the same storage forms as the typed getters, so the key's
	 * stored type must match the getter used.
	 */
	public static String getString(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefValue = preferences.getString(key, "");
		return prefValue;
	}
	
	/**
	 * The primitive result is autoboxed, so the returned Boolean is never null.
	 */
	public static Boolean getBoolean(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean prefValue = preferences.getBoolean(key, false);
		return prefValue;
	}

	/**
	 * Integer.valueOf parses the stored text like parseInt does: a missing key yields 0, and
	 * non-numeric text throws NumberFormatException.
	 */
	public static Integer getInteger(Context context, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Integer prefValue = Integer.valueOf(preferences.getString(key, "0"));
		return prefValue;
	}
	
	/**
	 * Writes synchronously. Numeric text stored here can be read back with getInteger, so "15"
	 * becomes 15.
	 */
	public static void setString(Context context, String key, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * The left and right map values default to ordinals 6 and 7.
	 */
	public static int getMapsLeftHandValueOrdinal(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int valueOrdinal = Integer.parseInt(preferences.getString("maps_left_value_ordinal", "6"));
		return valueOrdinal;
	}
	
	public static int getMapsRightHandValueOrdinal(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int valueOrdinal = Integer.parseInt(preferences.getString("maps_right_value_ordinal", "7"));
		return valueOrdinal;
	}

	/**
	 * Tries the string form first. If the key holds a native boolean, getString throws
	 * ClassCastException, and the catch reads the key with getBoolean instead. Both paths default
	 * to true, so a missing key shows way points. An exception thrown inside the catch still
	 * propagates.
	 */
	public static boolean isShowWayPoint(Context context) {
		boolean isShow = true;
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			isShow = Boolean.parseBoolean(preferences.getString("is_show_way_points", "true"));
		}
		catch (Exception e) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			isShow = preferences.getBoolean("is_show_way_points", true);
		}
		return isShow;
	}

	/**
	 * Any exception is swallowed, such as NumberFormatException for text like "abc" or
	 * ClassCastException for a non-string entry. The method then returns the initial 1, the same
	 * value a missing key gives.
	 */
	public static int useStartLineAndGPS(Context context) {
		int value = 1;
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			value = Integer.parseInt(preferences.getString("lap_counting_mechanism", "1"));
		}
		catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Default 360 when unset; the lap maximum and minimum lap time below default to 10 and 15.
	 */
	public static int getLapCountingTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int lapTime = Integer.parseInt(preferences.getString("lap_counting_time", "360"));
		return lapTime;
	}
	
	public static int getLapCountMaximum(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int lapMax = Integer.parseInt(preferences.getString("lap_count_max", "10"));
		return lapMax;
	}
	
	public static int getLapMinTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int lapTime = Integer.parseInt(preferences.getString("lap_min_time", "15"));
		return lapTime;
	}
	
	public static int getRxAbsorptionLevel(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int absorptionLevel = Integer.parseInt(preferences.getString("rx_absorption_level", "4"));
		return absorptionLevel;
	}
	
	/**
	 * The priority sensor and the per-value sensor indexes below are parsed from text, with
	 * defaults of 1 and of 5, 5, 2, 3 and 5 in order.
	 */
	public static int getPrioSensor(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int prioSensor = Integer.parseInt(preferences.getString("prio_sensor", "1"));
		return prioSensor;
	}
	
	public static int getSensor4PowerValues(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int sensorValueIndex = Integer.parseInt(preferences.getString("query_power_values", "5"));
		return sensorValueIndex;
	}
	
	public static int getSensor4RpmValues(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int sensorValueIndex = Integer.parseInt(preferences.getString("query_rpm_values", "5"));
		return sensorValueIndex;
	}
	
	public static int getSensor4SpeedValues(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int sensorValueIndex = Integer.parseInt(preferences.getString("query_speed_values", "2"));
		return sensorValueIndex;
	}
	
	public static int getSensor4BatteryValues(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int sensorValueIndex = Integer.parseInt(preferences.getString("query_battery_values", "3"));
		return sensorValueIndex;
	}
	
	public static int getSensor4ExtraVoltageTemperature(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int sensorValueIndex = Integer.parseInt(preferences.getString("query_extra_voltage_temperature", "5"));
		return sensorValueIndex;
	}
	
	/**
	 * A string-backed flag that defaults to "true", unlike most other string flags here.
	 */
	public static boolean isSensorInverseBitsUse4Warning(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("sensor_inverse_bit_use_4_warning", "true"));
		return enabled;
	}
	
	public static boolean isSimulation(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = Boolean.parseBoolean(preferences.getString("is_simulation", "false"));
		return enabled;
	}
	
	/**
	 * Writes the string "false" instead of a native boolean, so isSimulation can still read the
	 * key with getString, and parseBoolean then yields false.
	 */
	public static void disableSimulation(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("is_simulation", "false");
		editor.commit();
	}
	
	/**
	 * The keep-screen-on setting and the two curve settings below are string-backed flags, all off
	 * by default.
	 */
	public static boolean isKeepScreenOn(Context context) {	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefValue = Boolean.parseBoolean(preferences.getString("keep_screen_on", "false"));
		return prefValue;
	}
	
	public static boolean isResetRecordSetEachStart( Context context ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefValue = Boolean.parseBoolean(preferences.getString("curve_reset_bt_start", "false"));
		return prefValue;
	}
	
	public static boolean isAppendRecordDataWithoutGap( Context context ) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefValue = Boolean.parseBoolean(preferences.getString("curve_append_no_gap", "false"));
		return prefValue;
	}
	
	/**
	 * Reads the same key whose row click in onPreferenceTreeClick raises the internet-connection
	 * alert; 0 when unset.
	 */
	public static int getMapsViewSchemaType(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int mapViewSchemaType = Integer.parseInt(preferences.getString("maps_view_schema", "0"));
		return mapViewSchemaType;
	}
	
}
