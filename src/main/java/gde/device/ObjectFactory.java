package gde.device;

/**
 * Creates the device model objects a device fills from its measurement strings.
 */
public class ObjectFactory {

	public MeasurementType createMeasurementType() {
		return new MeasurementType();
	}
}
