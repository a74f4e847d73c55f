package gde.device;

/**
 * A named measurement property, looked up by name in MeasurementType.getProperty().
 */
public class PropertyType {
	private final String	name;
	private final String	value;

	public PropertyType(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
