package gde.device;

import java.util.ArrayList;
import java.util.List;

/**
 * State every device fills in its constructor: measurement strings, initial curve configurations and one MeasurementType per record.
 */
public abstract class BaseDevice implements IDevice {

	protected List<String>						SUPPORTED_MEASUREMENTS;
	protected List<String>						MEASUREMENT_CONFIGURATIONS;
	protected List<MeasurementType>		measurements	= new ArrayList<MeasurementType>();
	protected String									LOGGER_FILES_DIR;

	/**
	 * @return the measurement of the given record ordinal or null
	 */
	@Override
	public MeasurementType getMeasurement(int channelNumber) {
		return channelNumber >= 0 && channelNumber < this.measurements.size() ? this.measurements.get(channelNumber) : null;
	}

	/**
	 * GPS records hold degrees * 1e6 + minutes * 1e4 unless a device says otherwise.
	 */
	@Override
	public boolean isGpsDataDecimalDegree() {
		return false;
	}
}
