package gde.utils;

import android.content.Context;
import android.util.Log;

import com.meltetor.hott.viewer.Preferences;

import gde.GDE;
import gde.data.Record;
import gde.data.RecordSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes IGC flight recorder files: header records from the igc_* settings, then one B record (UTC time, position, altitude)
 * per new GPS point of the record set.
 */
public class IGCWriter {
	private static final String	$CLASS_NAME					= "IGCWriter";
	private static final String	CRLF								= "\r\n";
	private static final int		LATITUDE_ORDINAL		= 22;
	private static final int		LONGITUDE_ORDINAL		= 23;
	private static final int		ALTITUDE_ORDINAL		= 6;

	/** number of points of the record set when the last B record was written, -1 for a new file */
	private static int					lastWrittenSize			= -1;

	/**
	 * @return year, month and day as one character each (last year digit, 1-9 A-C, 1-9 A-V), the IGC short file name date
	 */
	public static String getIGCShortDate() {
		String date = utcFormat("yyyy-MM-dd").format(new Date());
		return (date.charAt(3) + Integer.toString(Integer.parseInt(date.substring(5, 7)), 36) + Integer.toString(Integer.parseInt(date.substring(8)), 36))
				.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * @return YMD + manufacturer + logger id + flight number of the day + ".IGC"
	 */
	public static String getIGCShortFileName(char manufacturer, String loggerId, int flightNumber) {
		return getIGCShortDate() + manufacturer + loggerId + Integer.toString(flightNumber, 36).toUpperCase(Locale.ENGLISH) + ".IGC";
	}

	/**
	 * @return the A record and H records of a new file, read from the igc_* settings; the next write starts with the latest point
	 */
	public static String getHeader(Context context, int flightNumber) {
		IGCWriter.lastWrittenSize = -1;
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.ENGLISH, "AXXXHTV FLIGHT:%d", flightNumber)).append(CRLF);
		sb.append(String.format(Locale.ENGLISH, "HFDTEDATE:%s,%02d", utcFormat("ddMMyy").format(new Date()), flightNumber)).append(CRLF);
		sb.append("HFPLTPILOTINCHARGE:").append(Preferences.getIgcPilotName(context)).append(CRLF);
		sb.append("HFCM2CREW2:").append(Preferences.getIgcCoPilotName(context)).append(CRLF);
		sb.append("HFGTYGLIDERTYPE:").append(Preferences.getIgcGliderClass(context)).append(CRLF);
		sb.append("HFGIDGLIDERID:").append(Preferences.getIgcGliderIdentifier(context)).append(CRLF);
		sb.append("HFCIDCOMPETITIONID:").append(Preferences.getIgcCompetitionIdentifier(context)).append(CRLF);
		sb.append("HFCCLCOMPETITIONCLASS:").append(Preferences.getIgcCompetitionClass(context)).append(CRLF);
		sb.append("HFTZNTIMEZONE:").append(Preferences.getIgcUtcTimeOffset(context)).append(CRLF);
		sb.append("HFDTM100GPSDATUM:WGS-1984").append(CRLF);
		return sb.toString();
	}

	/**
	 * append a B record for the latest point, stamped now, if points were added since the last call and it holds a position
	 */
	public static void write(BufferedWriter writer, RecordSet recordSet) throws IOException {
		Record latitude = recordSet.get(LATITUDE_ORDINAL);
		Record longitude = recordSet.get(LONGITUDE_ORDINAL);
		int size = latitude.realSize();
		if (size == IGCWriter.lastWrittenSize || latitude.getLast() == 0 || longitude.getLast() == 0) return;

		IGCWriter.lastWrittenSize = size;
		Record altitude = recordSet.get(ALTITUDE_ORDINAL);
		int altitudeMeter = (int) Math.round(recordSet.getDevice().translateValue(altitude, altitude.getLast() / 1000.0));
		String bRecord = String.format(Locale.ENGLISH, "B%s%s%sA%05d%05d", utcFormat("HHmmss").format(new Date()),
				toIgcDegreeMinutes(latitude.getLast(), 2, "NS"), toIgcDegreeMinutes(longitude.getLast(), 3, "EW"), altitudeMeter, altitudeMeter);
		if (GDE.DEBUG) Log.d($CLASS_NAME, bRecord);
		writer.append(bRecord).append(CRLF);
		writer.flush();
	}

	public static void close(BufferedWriter writer) {
		try {
			writer.close();
		}
		catch (IOException e) {
			Log.e($CLASS_NAME, e.getMessage(), e);
		}
	}

	/**
	 * @param value degrees * 1e6 + minutes * 1e4, negative for south or west
	 * @return degrees with degreeDigits digits, minutes * 1000 in 5 digits, the hemisphere letter
	 */
	private static String toIgcDegreeMinutes(int value, int degreeDigits, String hemispheres) {
		int absValue = Math.abs(value);
		return String.format(Locale.ENGLISH, "%0" + degreeDigits + "d%05d%c", absValue / 1000000, (absValue % 1000000) / 10, hemispheres.charAt(value < 0 ? 1 : 0));
	}

	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
