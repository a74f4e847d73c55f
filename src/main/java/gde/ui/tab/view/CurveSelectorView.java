/*
 * Builds and refreshes a scrollable table with one row for each displayable record of the current
 * record set. Each row holds a visibility check box, an optional colored name, the last value and
 * an optional max/min sub-table. createScrollableTableLayout runs on attach: it reads color and
 * font preferences, rebuilds the shared static table and then syncs the check boxes. onLayout
 * re-syncs the check boxes and rewrites the value texts on every layout pass. The check box and
 * name IDs carry the record index as an offset, which the listener and the update methods subtract
 * to find the record again.
 */
package gde.ui.tab.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import gde.GDE;
import gde.config.Preferences;
import gde.data.Record;
import gde.data.RecordSet;
import gde.lib.R;
import gde.ui.tab.CurveSelectorActivity;

/**
 * Selector window for curves within the curve selector tab, displaying curve name, visibility, last value, min/max values.
 */
public class CurveSelectorView extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Log tag used by the debug and info logging below.
	 */
	private static final String	$CLASS_NAME								= "CurveSelectorView";

	/**
	 * The record index is added to this offset, so record 3 gets check box ID 4203. The listener
	 * and the update methods subtract it to get back index 3. Name IDs use 5200 the same way, so
	 * the two ranges stay apart while there are fewer than 1000 records.
	 */
	public static final int	MEASUREMENT_CHECK_BOX_ID_OFFSET		= 4200;
	public static final int	MEASUREMENT_NAME_ID_OFFSET				= 5200;

	/**
	 * color schemes of the curve selector, selected by the color schema preference
	 */
	private static final int[][] COLOR_SCHEMES = new int[][] {
		  {0xff000000, 0xff888888, 0xffcccccc}	// [][0] = curve text color; [][1] = bright curve selector color; [][2] = dim curve selector color
		, {0xffffffff, 0xff000000, 0xff888888} 	// [][0] = curve text color; [][1] = bright curve selector color; [][2] = dim curve selector color
	};
	
	/**
	 * Static, so it is shared by every instance. Each attach clears the previous table and builds
	 * a new one.
	 */
	private static TableLayout				table;
	/** 
	 * the index to COLOR_SCHEMES
	 */
	private int			colorSchema									= 0;
	/**
	 * Preference font sizes. Zero or less hides the name column here and the min/max column below;
	 * the value column is always built.
	 */
	private int			fontSizeName;
	private int			fontSizeValue;
	private int			fontSizeMinMax;

	/**
	 * Assigned by both constructors, so it refers to the most recently constructed instance.
	 */
	public static CurveSelectorView																				selectorView;
	/**
	 * Dereferenced while building a row with a name column, so it must be set before the table is
	 * built with names shown.
	 */
	public static CurveSelectorActivity																		selectorViewContext;


	public CurveSelectorView(Context context) {
		// Focusable in touch mode so the view can take focus without a hardware key.
		super(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		selectorView = this;
	}

	public CurveSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		selectorView = this;
	}

	/* (non-Javadoc)
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {
		if (GDE.INFO) Log.i("GraphicsView", "* onAttachedToWindow *"); //$NON-NLS-1$
		// Builds the content before the superclass attach runs.
		createScrollableTableLayout(this.getContext());
		super.onAttachedToWindow();
	}

	/**
	 * prepare the view controls of the curve selector within a scrollable table layout
	 * @param context
	 */
	public void createScrollableTableLayout(Context context) {
		if (GDE.INFO) Log.i("GraphicsView", "* createScrollableTableLayout *");
		// Preferences are read through GDE.context rather than the context parameter.
		this.colorSchema = Preferences.getColorSchema(GDE.context);
		this.fontSizeValue = Preferences.getFontSizeValue(GDE.context);
		this.fontSizeName = Preferences.getFontSizeName(GDE.context);
		this.fontSizeMinMax = Preferences.getFontSizeMinMax(GDE.context);
		
		this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		ScrollView scrollView = new ScrollView(context);

		//setup selector
		if (CurveSelectorView.table != null) CurveSelectorView.table.removeAllViews();
		// A fresh table replaces the static one on every build.
		CurveSelectorView.table = new TableLayout(context);
		CurveSelectorView.table.setOrientation(Preferences.getScreenOrientation(context));
		CurveSelectorView.table.setScrollContainer(true);
		CurveSelectorView.table.setStretchAllColumns(true);
			
		// The table shows the bright color. Even rows are painted dim further down, so rows 0, 2,
		// 4 are dim and rows 1, 3 show the bright background.
		CurveSelectorView.table.setBackgroundColor(CurveSelectorView.COLOR_SCHEMES[this.colorSchema][1]);
		RecordSet recordSet = RecordSet.getInstance(null);
		if (GDE.device != null && recordSet != null) {
			// Counts only the rows actually added, so the stripes alternate even when records are
			// skipped. The loop index i stays the record index used in the IDs.
			int rowCount = 0; // number of rows added so far
			for (int i = 0; i < recordSet.getRecordNames().length; i++) {
				Record record = recordSet.get(i);
				if (record != null && record.isDisplayable()) {
					if (GDE.INFO) Log.e($CLASS_NAME, record.getName() + " isDisplayable = " + record.isDisplayable());
					// One row per record that exists and is displayable.
					TableRow row = new TableRow(context);
					row.setWeightSum(1.0f);
					if (rowCount % 2 == 0) row.setBackgroundColor(CurveSelectorView.COLOR_SCHEMES[this.colorSchema][2]);

					TableLayout minMaxTable;
					TableRow minMaxRow;
					// j picks the column: 0 check box, 1 name, 2 last value, 3 min/max. The
					// weights 0.08 + 0.35 + 0.45 + 0.12 add up to the row's weightSum of 1.0.
					for (int j = 0; j < 4; j++) {
						TextView value;
						CheckBox checkBox;
						switch (j) {
						case 0:
							checkBox = new CheckBox(context);
							// Set to false before the listener is attached, so this causes no
							// callback. The real state is applied by updateMeasurementSelections
							// at the end of the build.
							checkBox.setChecked(false);
							checkBox.setId(MEASUREMENT_CHECK_BOX_ID_OFFSET + i);
							checkBox.setOnCheckedChangeListener(this);
							checkBox.setGravity(Gravity.CENTER_VERTICAL);
							checkBox.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.08f));
							checkBox.setPadding(1, 1, 1, 1);
							row.addView(checkBox);
							break;
						case 1:
							// With the name hidden, the row's children shift down by one (value at
							// 1, min/max at 2). updateMeasurementValues accounts for this shift.
							if (this.fontSizeName > 0) {
								TextView name = new TextView(context);
								name.setText(record.getNameAndUnit());
								name.setId(MEASUREMENT_NAME_ID_OFFSET + i);
								name.setTextColor(record.getColor());
								name.setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeName);
								name.setGravity(Gravity.CENTER_VERTICAL);
								name.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.35f));
								// The bottom padding of 20 is scaled by the density multiplier.
								name.setPadding(1, 1, 1, (int) (20 * GDE.densityMultiplier));
								CurveSelectorView.selectorViewContext.registerForContextMenu(name);
								row.addView(name);
							}
							break;
						case 2:
							value = new TextView(context);
							value.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.45f));
							switch (record.getDataType()) {
							case GPS_LATITUDE:
							case GPS_LATITUDE_DEGREE:
								value.setText(record.getFormatedLastValue());
								break;
							case GPS_LONGITUDE:
							case GPS_LONGITUDE_DEGREE:
								value.setText(record.getFormatedLastValue());
								break;
							default:
								value.setText(record.getFormatedLastValue());
								break;
							}
							value.setTextColor(CurveSelectorView.COLOR_SCHEMES[this.colorSchema][0]);
							value.setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeValue);
							value.setGravity(Gravity.CENTER);
							row.addView(value);
							break;
						case 3:
							if (this.fontSizeMinMax > 0) {
								// GPS coordinate records get no min/max sub-table, so their rows
								// end after the value column.
								switch (record.getDataType()) {
								case GPS_LATITUDE:
								case GPS_LATITUDE_DEGREE:
								case GPS_LONGITUDE:
								case GPS_LONGITUDE_DEGREE:
									break;
								default:
									minMaxTable = new TableLayout(context);
									// Inner row 0 later shows the max value and row 1 the min
									// value.
									for (int k = 0; k < 2; k++) {
										minMaxRow = new TableRow(context);
										TextView minMaxValue = new TextView(context);
										minMaxValue.setPadding(1, 5, 5, 5);
										minMaxValue.setTextColor(CurveSelectorView.COLOR_SCHEMES[this.colorSchema][0]);
										minMaxValue.setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * this.fontSizeMinMax);
										minMaxValue.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
										minMaxValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
										minMaxRow.addView(minMaxValue);
										minMaxTable.addView(minMaxRow);
									}
									minMaxTable.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.12f));
									row.addView(minMaxTable);
									break;
								}
							}
							break;
						default:
							break;
						}
					}
					CurveSelectorView.table.addView(row);
					++rowCount;
				}
			}
		}
		else {
			// Without a device or record set, the table holds this hint instead of rows. It is
			// sized to the full screen width and a third of the screen height.
			TextView value = new TextView(context);
			value.setText(R.string.select_a_device_using_menu);
			value.setBackgroundColor(Color.rgb(255, 250, 188));
			value.setTextColor(Color.RED);
			value.setGravity(Gravity.CENTER);
			value.setWidth(getResources().getDisplayMetrics().widthPixels);
			value.setHeight(getResources().getDisplayMetrics().heightPixels/3);
			CurveSelectorView.table.addView(value);
		}

		scrollView.addView(CurveSelectorView.table);
		// The scroll view of an earlier attach is replaced, not stacked.
		this.removeAllViews();
		// Removing the old children first means a rebuild shows only the new scroll view.
		this.addView(scrollView);
		// Runs after the listeners are attached, so any box whose state changes here also reports
		// back through onCheckedChanged.
		this.updateMeasurementSelections();
	}

	/**
	 * called when the selector layout changed, e.g. visibility changed of a curve
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (GDE.INFO) Log.i("GraphicsView", "* onLayout *");
		RecordSet recordSet = RecordSet.getInstance(null);
		if (GDE.device != null && recordSet != null) {
			// Check boxes are re-synced before the values are refreshed on every layout pass.
			this.updateMeasurementSelections();
			TableRow row;
			int recordIndex;
			for (short rowIndex = 0; rowIndex < CurveSelectorView.table.getChildCount(); rowIndex++) {
				row = (TableRow) CurveSelectorView.table.getChildAt(rowIndex);
				if (row != null) {
					// Child 0 of each row is the check box, and its ID minus the offset gives the
					// record index.
					recordIndex = ((CheckBox) row.getChildAt(0)).getId() - MEASUREMENT_CHECK_BOX_ID_OFFSET;
					// Skips rows whose record index is not below realSize of the current record
					// set.
					if (recordIndex < recordSet.realSize()) {
						if (recordSet.get(recordIndex) != null) {
							updateMeasurementValues(rowIndex, recordSet.get(recordIndex));
						}
					}
				}
			}
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * OnCheckedChangeListener interface implementation for triggering redraw
	 */
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		if (GDE.DEBUG) Log.d(CurveSelectorView.$CLASS_NAME, checkBox.toString());
		// Reverses the ID offset, so ID 4203 gives record index 3.
		int recordIndex = checkBox.getId() - MEASUREMENT_CHECK_BOX_ID_OFFSET;
		if (RecordSet.getInstance(null) != null)
			RecordSet.getInstance(null).get(recordIndex).setVisible(isChecked);
	}

	/**
	 * if record visibility changed update measurement curve selector
	 */
	public void updateMeasurementSelections() {
		RecordSet recordSet = RecordSet.getInstance(null);
		// Without a device the table holds the hint text instead of rows.
		if (GDE.device != null && recordSet != null) {
			if (GDE.DEBUG) Log.d(CurveSelectorView.$CLASS_NAME, "recordSet size = " + recordSet.size() + " curve selector table size = " + CurveSelectorView.table.getChildCount());

			TableRow row;
			CheckBox checkBox;
			int recordIndex;
			for (int rowIndex = 0; rowIndex < CurveSelectorView.table.getChildCount(); rowIndex++) {
				row = (TableRow) CurveSelectorView.table.getChildAt(rowIndex);
				if (row != null) {
					checkBox = (CheckBox) row.getChildAt(0);
					if (checkBox != null) {
						recordIndex = checkBox.getId() - MEASUREMENT_CHECK_BOX_ID_OFFSET;
						if (recordIndex < recordSet.realSize()) {
							if (recordSet.get(recordIndex) != null) {
								// A box is checked only when the record is visible and also has
								// reasonable data. A visible record without reasonable data is
								// therefore shown unchecked.
								boolean visible = recordSet.get(recordIndex).isVisible() && recordSet.get(recordIndex).hasReasonableData();
								// CompoundButton calls the listener only when the state actually
								// changes. A changed box therefore writes the new visibility back
								// to the record.
								checkBox.setChecked(visible);
								if (GDE.DEBUG) Log.d(CurveSelectorView.$CLASS_NAME, recordSet.get(recordIndex).getName() +" "+ visible);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * if record visibility status changed update measurement last value min max controls
	 */
	public void updateMeasurementValues(short index, Record record) {
		TableRow row = (TableRow) CurveSelectorView.table.getChildAt(index);
		if (row != null) {
			// With the name shown, the children are box, name, value, min/max, so the value is at
			// 2. With the name hidden they are box, value, min/max, so the value is at 1.
			TextView textView2 = (TextView) row.getChildAt(this.fontSizeName > 0 ? 2 : 1);
			textView2.setText(record.getFormatedLastValue());

			TableLayout minMaxLayout;
			switch (record.getDataType()) {
			case GPS_LATITUDE:
			case GPS_LATITUDE_DEGREE:
			case GPS_LONGITUDE:
			case GPS_LONGITUDE_DEGREE:
				break;
			default:
				// The same one-position shift applies here: the min/max table is at index 3 with
				// names, 2 without.
				minMaxLayout = (TableLayout) row.getChildAt(this.fontSizeName > 0 ? 3 : 2);
				// The min/max table exists only when fontSizeMinMax is positive. The null check
				// covers a row that ends before this index.
				if (this.fontSizeMinMax > 0 && minMaxLayout != null) {
					// Matches the build order: inner row 0 shows the max value, inner row 1 the
					// min value.
					textView2 = (TextView) ((TableRow) minMaxLayout.getChildAt(0)).getChildAt(0);
					textView2.setText(record.getFormatedMaxValue());
					textView2 = (TextView) ((TableRow) minMaxLayout.getChildAt(1)).getChildAt(0);
					textView2.setText(record.getFormatedMinValue());
				}
				break;
			}
		}
	}
	
	/**
	 * update curve selector curve names with the new curve color 
	 * @param recordIndex
	 * @param newColor
	 */
	public void updateMeasurementNameColor(int recordIndex, int newColor) {
		// Scans all rows because the table position of a record's row is not its record index.
		for (int rowIndex = 0; rowIndex < CurveSelectorView.table.getChildCount(); rowIndex++) {
			TableRow row = (TableRow) CurveSelectorView.table.getChildAt(rowIndex);
			if (row != null) {
				TextView textView = (TextView) row.getChildAt(1);
				// Only name views carry the name offset. With the name column hidden, child 1 is
				// the value view, whose ID was never set, so the comparison does not match a valid
				// index.
				if (textView != null && recordIndex == textView.getId() - MEASUREMENT_NAME_ID_OFFSET)
					textView.setTextColor(newColor);
			}
		}
	}
}
