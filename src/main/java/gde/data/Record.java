package gde.data;

import java.util.Arrays;
import java.util.Locale;

/**
 * The points of one measurement as raw ints (display value * 1000; GPS degrees * 1e6 + minutes * 1e4) with the curve settings
 * of its record.
 */
public class Record {

	public enum DataType {
		DEFAULT, GPS_LATITUDE, GPS_LATITUDE_DEGREE, GPS_LONGITUDE, GPS_LONGITUDE_DEGREE
	}

	private final RecordSet	parent;
	private final int				ordinal;
	private final String		name;
	private final String		unit;
	private final DataType	dataType;
	private final boolean		isActive;
	private final double		factor;
	private final double		offset;
	private final double		reduction;
	private int							color;
	private boolean					isVisible;
	private boolean					isDisplayable		= true;
	private boolean					isPositionLeft	= true;
	private boolean					isStartpointZero;
	private boolean					isStartEndDefined;
	private boolean					isRoundOut;
	private double					minScaleValue;
	private double					maxScaleValue;

	int[]										points					= new int[256];
	// written after the point, so a reader on another thread never sees a size beyond the points
	private volatile int		size;
	private int							minValue;
	private int							maxValue;

	Record(RecordSet parent, int ordinal, String name, String unit, DataType dataType, boolean isActive, double factor, double offset, double reduction,
			boolean isVisible, int color) {
		this.parent = parent;
		this.ordinal = ordinal;
		this.name = name;
		this.unit = unit;
		this.dataType = dataType;
		this.isActive = isActive;
		this.factor = factor;
		this.offset = offset;
		this.reduction = reduction;
		this.isVisible = isVisible;
		this.color = color;
	}

	void add(int point) {
		if (this.size == this.points.length) this.points = Arrays.copyOf(this.points, this.size * 2);
		this.points[this.size] = point;
		this.minValue = this.size == 0 ? point : Math.min(this.minValue, point);
		this.maxValue = this.size == 0 ? point : Math.max(this.maxValue, point);
		this.size++;
	}

	void clear() {
		this.size = 0;
		this.minValue = this.maxValue = 0;
	}

	/**
	 * @return the raw point at index, counted from the scope offset while the record set is in scope mode
	 */
	public int get(int index) {
		int tmpSize = this.size;
		if (tmpSize == 0) return 0;
		int i = this.parent.isScopeMode() ? this.parent.getScopeModeOffset() + index : index;
		// TachometerView reads realSize()-1 while the map page may keep a scope window set
		return this.points[Math.max(0, Math.min(i, tmpSize - 1))];
	}

	/**
	 * @return the number of points, independent of the scope mode
	 */
	public int realSize() {
		return this.size;
	}

	public int getLast() {
		int tmpSize = this.size;
		return tmpSize == 0 ? 0 : this.points[tmpSize - 1];
	}

	/**
	 * @return true if there are points and not all of them are zero
	 */
	public boolean hasReasonableData() {
		return this.size > 0 && (this.minValue != 0 || this.maxValue != 0);
	}

	public String getName() {
		return this.name;
	}

	public String getUnit() {
		return this.unit;
	}

	public String getNameAndUnit() {
		return this.name + " [" + this.unit + "]";
	}

	public int getOrdinal() {
		return this.ordinal;
	}

	public DataType getDataType() {
		return this.dataType;
	}

	public boolean isActive() {
		return this.isActive;
	}

	public double getFactor() {
		return this.factor;
	}

	public double getOffset() {
		return this.offset;
	}

	public double getReduction() {
		return this.reduction;
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isVisible() {
		return this.isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isDisplayable() {
		return this.isDisplayable;
	}

	public void setDisplayable(boolean isDisplayable) {
		this.isDisplayable = isDisplayable;
	}

	public boolean isPositionLeft() {
		return this.isPositionLeft;
	}

	public void setPositionLeft(boolean isPositionLeft) {
		this.isPositionLeft = isPositionLeft;
	}

	public boolean isStartpointZero() {
		return this.isStartpointZero;
	}

	public void setStartpointZero(boolean isStartpointZero) {
		this.isStartpointZero = isStartpointZero;
	}

	public boolean isStartEndDefined() {
		return this.isStartEndDefined;
	}

	/**
	 * @param minScaleValue display value the scale starts with while isStartEndDefined
	 * @param maxScaleValue display value the scale ends with while isStartEndDefined
	 */
	public void setStartEndDefined(boolean isStartEndDefined, double minScaleValue, double maxScaleValue) {
		this.isStartEndDefined = isStartEndDefined;
		this.minScaleValue = minScaleValue;
		this.maxScaleValue = maxScaleValue;
	}

	public void setRoundOut(boolean isRoundOut) {
		this.isRoundOut = isRoundOut;
	}

	public double getMinDisplayValue() {
		if (this.isStartEndDefined) return this.minScaleValue;
		return this.isStartpointZero ? 0.0 : translate(this.minValue);
	}

	public double getMaxDisplayValue() {
		return this.isStartEndDefined ? this.maxScaleValue : translate(this.maxValue);
	}

	public String getFormatedLastValue() {
		return format(translate(getLast()));
	}

	public String getFormatedMinValue() {
		return format(translate(this.minValue));
	}

	public String getFormatedMaxValue() {
		return format(translate(this.maxValue));
	}

	public String getFormatedMinDisplayValue() {
		return format(getMinDisplayValue());
	}

	public String getFormatedMaxDisplayValue() {
		return format(getMaxDisplayValue());
	}

	/**
	 * @return the display value of a raw point as the device translates it
	 */
	double translate(int rawValue) {
		return this.parent.getDevice().translateValue(this, rawValue / 1000.0);
	}

	/**
	 * GPS records show decimal degrees, which need more digits than the other measurements.
	 */
	String format(double value) {
		return String.format(Locale.getDefault(), this.dataType == DataType.DEFAULT ? "%.2f" : "%.6f", value);
	}
}
