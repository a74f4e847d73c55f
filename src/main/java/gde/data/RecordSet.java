package gde.data;

import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import gde.GDE;
import gde.device.IDevice;
import gde.device.MeasurementType;
import gde.utils.StringHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The shared set of records, one per measurement of the active device, all filled point by point in step.
 */
public class RecordSet {
	private static final String	$CLASS_NAME				= "RecordSet";

	private static RecordSet		instance;

	private final IDevice				device;
	private final List<Record>	records						= new ArrayList<Record>();
	private long								startTimeStamp;
	private String							description;
	private boolean							isSaved;
	private boolean							isScopeMode;
	private int									scopeModeSize;
	private int									scopeModeOffset;
	private int									configuredDisplayable;

	private RecordSet(IDevice device) {
		this.device = device;
		String[] names = device.getMeasurementNames();
		String[] units = device.getMeasurementUnits();
		Boolean[] visibilities = device.getMeasurementVisibilities();
		Integer[] colors = device.getMeasurementColors();
		int[] gpsOrdinals = device.getGpsRelatedOrdinals();
		for (int i = 0; i < names.length; i++) {
			MeasurementType measurement = device.getMeasurement(i);
			Record.DataType type = i == gpsOrdinals[0] ? Record.DataType.GPS_LATITUDE : i == gpsOrdinals[1] ? Record.DataType.GPS_LONGITUDE : Record.DataType.DEFAULT;
			this.records.add(new Record(this, i, names[i], units[i], type, measurement.isActive(), measurement.getFactor(), measurement.getOffset(),
					measurement.getReduction(), visibilities[i], colors[i]));
		}
		clear();
	}

	/**
	 * @param device null to get the shared record set (null before any device), else the device the shared record set
	 *          belongs to, created anew if it belonged to another one
	 */
	public static synchronized RecordSet getInstance(IDevice device) {
		if (device != null && (RecordSet.instance == null || RecordSet.instance.device != device)) {
			RecordSet.instance = new RecordSet(device);
		}
		return RecordSet.instance;
	}

	/**
	 * @param points one raw value per record, in ordinal order
	 */
	public synchronized void addPoints(int[] points) {
		for (int i = 0; i < points.length && i < this.records.size(); i++) {
			this.records.get(i).add(points[i]);
		}
	}

	/**
	 * drop all points and the saved state, keep the records and their curve settings; the description names the device
	 * and "start: ", which the OSD file completes with the app version and the start time
	 */
	public synchronized void clear() {
		for (Record record : this.records) {
			record.clear();
		}
		this.description = this.device.getName() + " - start: ";
		this.isSaved = false;
	}

	public Record get(int ordinal) {
		return this.records.get(ordinal);
	}

	public int size() {
		return this.records.size();
	}

	public int realSize() {
		return this.records.size();
	}

	public String[] getRecordNames() {
		String[] names = new String[this.records.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = this.records.get(i).getName();
		}
		return names;
	}

	public Record remove(String recordName) {
		for (Record record : this.records) {
			if (record.getName().equals(recordName)) {
				this.records.remove(record);
				return record;
			}
		}
		return null;
	}

	public IDevice getDevice() {
		return this.device;
	}

	public long getStartTimeStamp() {
		return this.startTimeStamp;
	}

	public void setStartTimeStamp(long startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	/**
	 * @param scopeSize number of last points to show, 0 shows all
	 */
	public void setScopeSizeRecordPoints(int scopeSize) {
		this.scopeModeSize = scopeSize;
	}

	public int getScopeModeSize() {
		return this.scopeModeSize;
	}

	public boolean isScopeMode() {
		return this.isScopeMode;
	}

	public void setScopeMode(boolean isScopeMode) {
		this.isScopeMode = isScopeMode;
	}

	public int getScopeModeOffset() {
		return this.scopeModeOffset;
	}

	public void setScopeModeOffset(int scopeModeOffset) {
		this.scopeModeOffset = scopeModeOffset;
	}

	/**
	 * @param isReal true: all points; false: the points of the scope window while in scope mode
	 */
	public int getRecordDataSize(boolean isReal) {
		int size = this.records.isEmpty() ? 0 : this.records.get(0).realSize();
		return !isReal && this.isScopeMode ? Math.max(0, size - this.scopeModeOffset) : size;
	}

	public void setConfiguredDisplayable(int configuredDisplayable) {
		this.configuredDisplayable = configuredDisplayable;
	}

	/**
	 * @return per record "ordinal;visible;R,G,B", the form of the device's initial measurement configuration
	 */
	public List<String> getMeasurementConfig() {
		List<String> config = new ArrayList<String>();
		for (Record record : this.records) {
			int color = record.getColor();
			config.add(String.format(Locale.ENGLISH, "%02d;%b;%d,%d,%d", record.getOrdinal(), record.isVisible(), Color.red(color), Color.green(color), Color.blue(color)));
		}
		return config;
	}

	public boolean isSaved() {
		return this.isSaved;
	}

	public String getRecordSetDescription() {
		return this.description;
	}

	public void setRecordSetDescription(String description) {
		this.description = description;
	}

	/**
	 * write the description, a line of record names and one line of display values per point to
	 * external storage + dir + title_yyyy-MM-dd_HH-mm-ss.osd (time of saving, so no earlier file is overwritten)
	 */
	public synchronized void performSaveOsdFile(String dir, String title) {
		File path = new File(Environment.getExternalStoragePublicDirectory("") + dir);
		File file = new File(path, String.format("%s_%s.osd", title.replaceAll("[^\\w-]", "_"), StringHelper.getFormatedTime("yyyy-MM-dd_HH-mm-ss", System.currentTimeMillis())));
		path.mkdirs();
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
			writer.append(this.description).append(GDE.LINE_SEPARATOR);
			List<String> names = new ArrayList<String>();
			for (Record record : this.records) {
				names.add(record.getNameAndUnit());
			}
			writer.append(StringHelper.listToString(names, ';')).append(GDE.LINE_SEPARATOR);
			for (int i = 0; i < getRecordDataSize(true); i++) {
				List<String> values = new ArrayList<String>();
				for (Record record : this.records) {
					values.add(i < record.realSize() ? record.format(record.translate(record.points[i])) : "");
				}
				writer.append(StringHelper.listToString(values, ';')).append(GDE.LINE_SEPARATOR);
			}
			this.isSaved = true;
			if (GDE.INFO) Log.i($CLASS_NAME, "OSD file written " + file.getAbsolutePath());
		}
		catch (Exception e) {
			Log.e($CLASS_NAME, e.getMessage(), e);
		}
	}
}
