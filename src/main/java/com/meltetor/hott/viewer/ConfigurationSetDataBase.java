/*
 * Keeps measurement lists (a title, newline-separated measurement rows and an announcement
 * configuration) in one SQLite table behind a single shared helper. Callers read a list by id,
 * save through setMeasurementList (insert when the id is 0, update otherwise), get a title-sorted
 * cursor over all rows, delete by id, or seed a default list built from string resources. Export
 * writes every row in MeasurementList's @-separated form, one per line, to a file on shared
 * storage. Import reads that file back line by line and inserts each line as a new row.
 */
package com.meltetor.hott.viewer;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import gde.utils.FileUtils;
import gde.utils.StringHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class ConfigurationSetDataBase extends SQLiteOpenHelper {
	static final String									CLASS										= "ConfigSetDataBase";

	public static final String	ID = "_id";
	public static final String	TITLE = "title";
	public static final String	MEASUREMENTS = "measurements";
	public static final String	CONFIGURATIONS = "configurations";
	/**
	 * This name is both the table name and the database file name passed to the SQLiteOpenHelper
	 * constructor.
	 */
	public static final String	MEASUREMENT_LIST = "measurement_lists";

	private static ConfigurationSetDataBase	instance;

	/**
	 * Singleton access to measurement list database
	 * @param context
	 * @return instance
	 */
	public synchronized static ConfigurationSetDataBase getInstance(Context context) {
		// Only the context of the first call is kept; contexts passed on later calls are ignored.
		if (instance == null) {
			instance = new ConfigurationSetDataBase(context);
		}
		return instance;
	}

	/**
	 * The three text columns are declared not null, so a list with a null title, measurements or
	 * configuration cannot be stored.
	 */
	private static final String				MAIN_DATABASE_CREATE	= 
			"create table "+ MEASUREMENT_LIST + 
			" (" + ID + " integer primary key autoincrement, " + 
			TITLE + " text not null, " +
			MEASUREMENTS + " text not null, " + 
			CONFIGURATIONS + " text not null);";

	/**
	 * Holds the 29 strings Measurement00 to Measurement28 in resource order, so the list index
	 * equals the resource number.
	 */
	public final List<String> SUPPORTED_MEASUREMENTS;
	public final List<String> INITIAL_MEASUREMENTS;
	public final String INITIAL_MEASUREMENT_LIST;

	private ConfigurationSetDataBase(Context context) {
		super(context, MEASUREMENT_LIST, null, 1);
		Resources resources = context.getResources();
		SUPPORTED_MEASUREMENTS = new ArrayList<String>(Arrays.asList(new String[] {
				resources.getString(R.string.Measurement00), resources.getString(R.string.Measurement01), resources.getString(R.string.Measurement02), resources.getString(R.string.Measurement03),
				resources.getString(R.string.Measurement04), resources.getString(R.string.Measurement05), resources.getString(R.string.Measurement06), resources.getString(R.string.Measurement07),
				resources.getString(R.string.Measurement08), resources.getString(R.string.Measurement09), resources.getString(R.string.Measurement10), resources.getString(R.string.Measurement11),
				resources.getString(R.string.Measurement12), resources.getString(R.string.Measurement13), resources.getString(R.string.Measurement14), resources.getString(R.string.Measurement15),
				resources.getString(R.string.Measurement16), resources.getString(R.string.Measurement17), resources.getString(R.string.Measurement18), resources.getString(R.string.Measurement19),
				resources.getString(R.string.Measurement20), resources.getString(R.string.Measurement21), resources.getString(R.string.Measurement22), resources.getString(R.string.Measurement23),
				resources.getString(R.string.Measurement24), resources.getString(R.string.Measurement25), resources.getString(R.string.Measurement26), resources.getString(R.string.Measurement27),
				resources.getString(R.string.Measurement28) }));
		
		// measurements of the initial default list
		INITIAL_MEASUREMENTS = new ArrayList<String>(Arrays.asList(new String[] { 
				resources.getString(R.string.Measurement24), resources.getString(R.string.Measurement25), resources.getString(R.string.Measurement00), resources.getString(R.string.Measurement01),
				resources.getString(R.string.Measurement02), resources.getString(R.string.Measurement03), resources.getString(R.string.Measurement06), resources.getString(R.string.Measurement07), 
				resources.getString(R.string.Measurement22), resources.getString(R.string.Measurement23)}));
		// list rows are "NN;label", the form ConfigureMeasurementList adds and removes
		for (int i = 0; i < INITIAL_MEASUREMENTS.size(); i++) {
			// Only the first two ';' fields are kept, so "24;Name;extra" becomes "24;Name"; a
			// string without ';' throws ArrayIndexOutOfBoundsException and the helper cannot be
			// created.
			String[] fields = INITIAL_MEASUREMENTS.get(i).split(";");
			INITIAL_MEASUREMENTS.set(i, fields[0] + ";" + fields[1]);
		}
		
		INITIAL_MEASUREMENT_LIST = resources.getString(R.string.InitialConfig);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(MAIN_DATABASE_CREATE);
	}

	/**
	 * With version fixed at 1 this never runs; if the version were raised, existing tables would
	 * keep their current schema because nothing happens here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// ignore
	}

	@Override
	public synchronized void close() {
		// After closing, the singleton is still set, and the next get*Database call on it opens
		// the database again.
		super.close();
	}

	/**
	 * 
	 * @param rowId
	 * @return null if does not exist, otherwise the measurement list with rowId
	 */
	public MeasurementList getMeasurementList(long rowId) {
		Cursor cursor = null;
		MeasurementList measurementList = new MeasurementList();
		try {
			// The id is bound as a selection argument, so it is never spliced into the SQL text.
			cursor = this.getReadableDatabase().query(MEASUREMENT_LIST, new String[] { ID, TITLE, MEASUREMENTS, CONFIGURATIONS }, ID + "=?", new String[] { String.valueOf(rowId) }, null, null, null);
			// No row returns null, but a RuntimeException returns the untouched object (id 0,
			// empty strings), so callers see an empty list rather than null on failure.
			if (cursor.moveToFirst()) {
				measurementList.id = rowId;
				measurementList.title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE));
				measurementList.measurements = cursor.getString(cursor.getColumnIndexOrThrow(MEASUREMENTS));
				measurementList.announcementConfiguration = cursor.getString(cursor.getColumnIndexOrThrow(CONFIGURATIONS));
				return measurementList;
			}
			else return null;
		}
		catch (RuntimeException e) {
			Log.e(CLASS, e.getMessage(), e); 
			return measurementList;
		}
		finally {
			// Runs on every exit, including both returns, so no cursor stays open.
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
	}

	/**
	 * updates a measurement list if it already exist in database, otherwise inserts the list
	 * @param list
	 * @return id number
	 */
	public long setMeasurementList(MeasurementList list) {
		ContentValues values = new ContentValues();
		// Id 0 marks a list that has never been stored; any other id is written into the row as
		// well.
		if (list.id != 0) values.put(ID, list.id);
		values.put(TITLE, list.title);
		values.put(MEASUREMENTS, list.measurements);
		values.put(CONFIGURATIONS, list.announcementConfiguration);
		
		// Insert writes the new row id back into the caller's object, so saving the same object
		// again becomes an update; an update with no matching row changes nothing and still
		// returns the old id.
		if (list.id == 0) // insert or update comparison condition 
			list.id = this.getWritableDatabase().insert(MEASUREMENT_LIST, null, values);
		else
			this.getWritableDatabase().update(MEASUREMENT_LIST, values, ID + "=?", new String[] { String.valueOf(list.id) });
		
		return list.id;
	}

	/**
	 * creates a default measurement list with the initial measurements
	 * configurations = ""
	 */
	public long createDefaultMeasurementList() {
		// Each call inserts another row, because the default list always starts with id 0.
		return setMeasurementList(getDefaultMeasurementList());
	}
	
	/**
	 * @return default measurement list for initialization
	 * configurations = ""
	 */
	private MeasurementList getDefaultMeasurementList() {
		MeasurementList list = new MeasurementList();
		list.title = INITIAL_MEASUREMENT_LIST;
		// The rows are joined with '\n', the same separator that serialize later turns into '#'.
		list.measurements = StringHelper.listToString(INITIAL_MEASUREMENTS, '\n');
		list.announcementConfiguration = "";
		return list;
	}

	/**
	 * @return the list identifier of the first measurement list
	 */
	public long getFirstMeasurementListID() {
		Cursor cursor = null;

		try {
			// There is no ORDER BY, so "first" is whatever order SQLite returns the rows in.
			cursor = this.getReadableDatabase().query(MEASUREMENT_LIST, new String[] { ID }, null, null, null, null, null, null);

			if (cursor.moveToFirst())
				return cursor.getLong(cursor.getColumnIndexOrThrow(ID));
			else
				return 0;
		}
		catch (RuntimeException e) {
			Log.e(CLASS, e.getMessage(), e); 
			// 0 serves both for an empty table and for an error; an autoincrement key starts at 1,
			// so 0 never names a real row.
			return 0;
		}
		finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
	}

	/**
	 * @return the possibly empty Cursor that is positioned before the first entry
	 */
	public Cursor getMeasurementListsCursor() {
		// The caller owns the returned cursor and must close it; titles are sorted with the
		// device's localized collation.
		return this.getReadableDatabase().query(MEASUREMENT_LIST, new String[] { ID, TITLE, MEASUREMENTS, CONFIGURATIONS }, null, null, null, null, TITLE + " COLLATE LOCALIZED");
	}

	public void removeMeasurementList(long rowId) {
		// rowId is a long, so the concatenated clause holds only digits; deleting an id that does
		// not exist removes nothing.
		this.getWritableDatabase().delete(MEASUREMENT_LIST, ID + "=" + rowId, null);
	}

	/**
	 * export all measurement configurations table to a file Documents/MeltetorHoTTViewer.cfg in the public external storage directory
	 */
	public void exportMeasurementLists() {
		Cursor cursor = null;
		BufferedWriter buf = null;
		String result = "OK";

		try {
			cursor = getMeasurementListsCursor();
			// With an empty table nothing is written, any earlier file is left as it was, and the
			// toast still reports OK.
			if (cursor.moveToFirst()) {
				List<MeasurementList> lists = new ArrayList<MeasurementList>();
				do {
					Log.i("HottDataViewer", "export add " + cursor.getString(cursor.getColumnIndexOrThrow(ConfigurationSetDataBase.TITLE)));
					lists.add(new MeasurementList(
							cursor.getLong(cursor.getColumnIndexOrThrow(ConfigurationSetDataBase.ID)),
							cursor.getString(cursor.getColumnIndexOrThrow(ConfigurationSetDataBase.TITLE)),
							cursor.getString(cursor.getColumnIndexOrThrow(ConfigurationSetDataBase.MEASUREMENTS)),
							cursor.getString(cursor.getColumnIndexOrThrow(ConfigurationSetDataBase.CONFIGURATIONS))));
				} 
				while (cursor.moveToNext());
				// The cursor is closed before the file work; the isClosed check in finally avoids
				// a second close.
				cursor.close();

				// An empty type string yields the root of shared external storage.
				File path = Environment.getExternalStoragePublicDirectory("");
				FileUtils.validateDirectory(path);
				// Writes Documents/MeltetorHoTTViewer.cfg under the shared storage root, replacing
				// any earlier file because append is false.
				File file = new File(path + "/Documents/MeltetorHoTTViewer.cfg");
				// Characters that ISO-8859-1 cannot represent are replaced when written, so such
				// titles do not survive an export and import round trip.
				buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "ISO-8859-1"));
				for (MeasurementList list : lists) {
					buf.write(MeasurementList.serialize(list));
					buf.write("\n");
				}
				buf.flush();
				// The second close in finally has no further effect on an already closed
				// BufferedWriter.
				buf.close();
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
			// The exception message replaces "OK", so the toast shows why the export failed.
			result = e1.getMessage();
		}
		finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (buf != null) {
				try {
					buf.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This toast runs after the try block and shows OK or the error of a failed export.
		if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) ToastCompat.makeText(HottDataViewer.context, "/Documents/MeltetorHoTTViewer.cfg" + " - " + result, Toast.LENGTH_SHORT).show();
	}

	/**
	 * import measurement configurations table from a file Documents/MeltetorHoTTViewer.cfg in the public external storage directory
	 */
	public void importMeasurementLists() {
		File file = Environment.getExternalStoragePublicDirectory("");
		String filePath = file + "/Documents/MeltetorHoTTViewer.cfg";
		BufferedReader reader = null;

		try {
			FileUtils.validateDirectory(file);
			// The same charset as export is used, so Latin-1 text reads back unchanged.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "ISO-8859-1"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Deserialized lists always have id 0, so each line is inserted as a new row.
				// Importing the same file twice gives duplicate lists. A malformed line throws,
				// the catch below logs and shows it, and the remaining lines are skipped.
				setMeasurementList(MeasurementList.deserialize(line));
			}
			reader.close();
		}
		catch (FileNotFoundException e) {
			// A missing file gets its own short message instead of the generic error toast.
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) Toast.makeText(HottDataViewer.context, "No /Documents/MeltetorHoTTViewer.cfg", Toast.LENGTH_SHORT).show();
		}
		catch (Exception e) {
			Log.e(CLASS, e.getMessage(), e);
			if (HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) ToastCompat.makeText(HottDataViewer.context, "/Documents/MeltetorHoTTViewer.cfg - " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					Log.e(CLASS, e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * A plain holder for one table row, with the text format used by export and import.
	 */
	public static class MeasurementList {
		
		/**
		 * 0 means not yet stored; setMeasurementList inserts such lists.
		 */
		public long id  = 0;
		public String title = "";
		public String measurements = "";
		public String announcementConfiguration = "";

		public MeasurementList() {}
		
		public MeasurementList(long id, String title, String measurements, String announcementConfiguration) {
			this.id = id;
			this.title = title;
			this.measurements = measurements;
			this.announcementConfiguration = announcementConfiguration;
		}
		
		/**
		 * @return a string representation with format: ID@TITLE@MEASUREMENTS@CONFIGURATIONS
		 */
		public static String serialize(MeasurementList list) {
			// For id 3, title "Glider", measurements "24;A\n25;B" and configuration "", this gives
			// "3@Glider@24;A#25;B@". Because of the replace, every newline in the whole string
			// becomes '#', so the result fits on one line. The format holds only while no field
			// contains '@'.
			return String.format(Locale.getDefault(), "%d@%s@%s@%s", list.id, list.title, list.measurements, list.announcementConfiguration).replace("\n", "#");
		}
		
		/**
		 * @param serialized string into the MeasurementList object with unknown id = 0
		 */
		public static MeasurementList deserialize(String serialized) {
			// keep trailing empty fields, e.g. an empty configuration
			String[] strValues = serialized.split("@", -1);
			// Reversing the example gives id 0, "Glider", "24;A\n25;B", "". Only the measurements
			// and configuration get '#' turned back into newlines; the title is taken as it is. A
			// line with fewer than four fields throws ArrayIndexOutOfBoundsException, and fields
			// after the fourth are ignored.
			return new MeasurementList(0, strValues[1], strValues[2].replace("#", "\n"), strValues[3].replace("#", "\n"));
		}
	}
}
