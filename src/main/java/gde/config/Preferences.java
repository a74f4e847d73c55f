/*
 * Reads and writes the application's settings in the default SharedPreferences and hosts the
 * settings screen built from the preferences XML resource. Numeric settings are stored as strings
 * and parsed with Integer.parseInt, so a stored value that is not a number throws
 * NumberFormatException in the caller. Each device's measurement configuration is kept under the
 * device name as one colon-joined string. The setter first pads the given list from the stored or
 * initial list. The getter falls back to the initial configuration of GDE.device when the stored
 * field count does not match.
 */
package gde.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import gde.GDE;
import gde.device.IDevice;
import gde.lib.R;
import gde.utils.StringHelper;

import java.util.List;

public class Preferences extends PreferenceActivity
{

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The orientation is read back through the static getter, so the settings screen uses the
		// same saved orientation as the rest of the app; the default -1 is passed on unchanged.
		this.setRequestedOrientation(Preferences.getScreenOrientation(this));
		// The result is set right after creation, so whenever this activity finishes, the caller
		// receives RESULT_OK with the "connectivity" extra set to "true".
		Intent returnIntent = new Intent();
		returnIntent.putExtra("connectivity", "true");
		setResult(RESULT_OK, returnIntent);
	}

	public static int getScreenOrientation(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key yields the default string "-1"; any stored text that is not an integer
		// makes parseInt throw.
		return Integer.parseInt(sharedPreferences.getString("screen_orientation", "-1"));
	}

	public static int getLoggingLevel(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("logging_level", "6"));
	}

	public static int getFontSizeValue(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("font_size_value", "20"));
	}

	public static int getFontSizeName(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("font_size_name", "6"));
	}

	public static int getFontSizeMinMax(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("font_size_minmax", "8"));
	}

	public static int getCurveViewColorSchema(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("curve_view_colors", "0"));
	}

	public static int getCurveStrokeWidth(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("curve_stroke_width", "1"));
	}

	public static int getCurveScopeMode(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("curve_scope_mode", "0"));
	}

	public static String[] getSelectedDeviceList(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String selectedDevices = sharedPreferences.getString("selected_devices_for_switch", "OLC IGCAdapter");
		// The argument to split is a regular expression. The default "OLC IGCAdapter" does not
		// contain the separator, so it comes back as a one-element array.
		return selectedDevices.split("OV=I=XseparatorX=I=VO");
	}

	public static void setLastUsedDevice(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// Stores the current value of GDE.device_in_use; a null there is written as a null string.
		edit.putString("last_used_device", GDE.device_in_use);
		// commit() writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		edit.commit();
	}

	public static String getLastUsedDevice(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("last_used_device", "");
	}

	/**
	 * set the device measurement configuration configuration:type:symbol:minScaleValu:syncMin:maxScaleValu:syncMax:mode:exponent:factor:offset:reduction:unit:digits:low_cut:low_cut_state:high_cut:high_cut_state
	 * @param context of the application to get default shared preference
	 * @param device whose name is used as preference key
	 * @param measurementList
	 */
	public static void setDeviceMeasurementConfiguration(Context context, IDevice device, List<String> measurementList)
	{
		// This reads the stored configuration, or the initial one when nothing valid is stored, so
		// it can serve as the source for missing trailing entries.
		List<String> initialMeasured = getDeviceMeasurementConfiguration(context, device.getName());
		// The caller's list is extended in place with the entries it lacks. For example, a list of
		// 15 entries checked against 18 gains entries 15, 16 and 17; a list that is already as
		// long or longer is left unchanged.
		for (int i = measurementList.size(); i < initialMeasured.size(); i++) {
			measurementList.add(initialMeasured.get(i));
		}

		if (GDE.VERBOSE) {
			StringBuilder sb = new StringBuilder();
			sb.append("set\n").append(initialMeasured.size() - measurementList.size());
			// Because of the break, only the first entry is appended to the log text.
			for (String string : measurementList) {
				sb.append(GDE.LINE_SEPARATOR).append(string);
				break;
			}
			Log.v(Preferences.class.getSimpleName(), sb.toString());
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// The whole list is joined with ':' into a single string under the device name; that is
		// the format the getter splits again.
		edit.putString(device.getName(), StringHelper.listToString(measurementList, ':'));
		edit.commit();
	}

	/**
	 * get the device measurement configuration configuration:type:symbol:minScaleValu:syncMin:maxScaleValu:syncMax:mode:exponent:factor:offset:reduction:unit:digits:low_cut:low_cut_state:high_cut:high_cut_state
	 * @param context of the application to get default shared preference
	 * @param deviceKey the preference key, the device name
	 * @return the measurementList
	 */
	public static List<String> getDeviceMeasurementConfiguration(Context context, String deviceKey)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceMeasurements = sharedPreferences.getString(deviceKey, "");

		if (GDE.VERBOSE) {
			StringBuilder sb = new StringBuilder();
			sb.append("get\n");
			// Because of the break, only the first parsed entry is logged.
			for (String measurement : StringHelper.stringToList(deviceMeasurements, ':')) {
				sb.append(measurement).append(GDE.LINE_SEPARATOR);
				break;
			}
			Log.v(Preferences.class.getSimpleName(), sb.toString());
		}
		// The stored string is used only if it is non-empty and its ':'-separated field count
		// equals the size of GDE.device's initial configuration. The comparison uses GDE.device,
		// not the device named by deviceKey. Anything else, such as a config saved with fewer
		// fields, returns the initial configuration.
		if (deviceMeasurements.length() > 0 && deviceMeasurements.split(":").length == GDE.device.getInitialMeasurementConfig().size())
			return StringHelper.stringToList(deviceMeasurements, ':');
		else
			return GDE.device.getInitialMeasurementConfig();
	}

	public static int getColorSchema(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("color_schema", "0"));
	}

	public static boolean isUseFileSelectionDialog(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// parseBoolean yields true only for "true" in any letter case; any other stored text,
		// including a missing key, gives false.
		return Boolean.parseBoolean(sharedPreferences.getString("is_use_file_serach", "false"));
	}

	public static int getMapsViewSchemaType(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("maps_view_schema", "2"));
	}

	public static int getMapsTrackColor(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("maps_track_color", "-65536"));
	}

	public static int getMapsTrackStrokeWidth(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("maps_stroke_width", "3"));
	}

	public static int getMapsZoomLevel(Context context)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString("maps_zoom_level", "15"));
	}
	
	/**
	 * Generic reader for any key whose value is an integer string; a missing key gives 0.
	 */
	public static int getIntPreference(Context context, String preferenceKey)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(sharedPreferences.getString(preferenceKey, "0"));
	}
}
