/*
 * Holds one measurement's description and translation parameters as plain mutable state; the
 * defaults of factor 1, offset 0 and reduction 0 leave a raw value unchanged until a device sets
 * them.
 */
package gde.device;

import java.util.ArrayList;
import java.util.List;

/**
 * One measurement of a device: name, unit and the parameters that translate raw values (value - reduction) * factor + offset.
 */
public class MeasurementType {
	private String										name;
	private String										unit;
	private boolean										isActive			= true;
	private double										factor				= 1.0;
	private double										offset				= 0.0;
	private double										reduction			= 0.0;
	private int												syncScaleReference;
	private final List<PropertyType>	properties		= new ArrayList<PropertyType>();

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return this.unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isActive() {
		return this.isActive;
	}

	/**
	 * The setters take boxed values and unbox them on assignment, so passing null throws a
	 * NullPointerException.
	 */
	public void setActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public double getFactor() {
		return this.factor;
	}

	public void setFactor(Double factor) {
		this.factor = factor;
	}

	public double getOffset() {
		return this.offset;
	}

	public void setOffset(Double offset) {
		this.offset = offset;
	}

	public double getReduction() {
		return this.reduction;
	}

	public void setReduction(Double reduction) {
		this.reduction = reduction;
	}

	public void setSyncScaleReference(Integer syncScaleReference) {
		this.syncScaleReference = syncScaleReference;
	}

	/**
	 * Returns the backing list itself, so properties a caller adds to it stay with this
	 * measurement.
	 */
	public List<PropertyType> getProperty() {
		return this.properties;
	}
}
