package gde.device;

import gde.data.Record;
import gde.data.RecordSet;
import gde.exception.DataInconsitsentException;

import java.util.List;

/**
 * A device delivering measurements: its measurement descriptions and how raw record values translate to display values.
 */
public interface IDevice {

	String getName();

	String getClassName();

	String getChannelConfigName();

	List<String> getSupportedMeasurements();

	List<String> getInitialMeasurementConfig();

	List<String> getMeasurementConfig();

	String[] getMeasurementNames();

	String[] getMeasurementUnits();

	Boolean[] getMeasurementVisibilities();

	Integer[] getMeasurementColors();

	MeasurementType getMeasurement(int channelNumber);

	PropertyType getMeasruementProperty(int channelNumber, String propertyName);

	String getMeasurementPropertyValue(int channelNumber, String propertyKey);

	void updateVisibilityStatus(RecordSet recordSet, boolean includePickImage);

	String[] getImportFileExtension();

	void importFile(String filePath) throws Exception;

	void addDataBufferAsRawDataPoints(RecordSet recordSet, byte[] dataBuffer, int recordDataSize, boolean doUpdateProgressbar) throws DataInconsitsentException;

	/**
	 * @param value raw record value / 1000
	 * @return the display value
	 */
	double translateValue(Record record, double value);

	double reverseTranslateValue(Record record, double value);

	boolean isActualRecordSetWithGpsData();

	/**
	 * true: GPS records hold degrees * 1e6; false: degrees * 1e6 + minutes * 1e4
	 */
	boolean isGpsDataDecimalDegree();

	/**
	 * @return ordinals of latitude, longitude, then further GPS related records
	 */
	int[] getGpsRelatedOrdinals();

	String[] crossCheckMeasurements(String[] translatedMeasurements, RecordSet recordSet);

	int getDataBlockSize(FormatTypes format);

	int getDataBlockSize(InputTypes input);

	double getTimeStep_ms();
}
