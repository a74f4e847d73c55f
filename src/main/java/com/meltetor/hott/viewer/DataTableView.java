package com.meltetor.hott.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

/**
 * Data table page: one row per measurement of the current measurement list with name, value and max/min,
 * in the font sizes and colour schema of the view settings. Its parent ScrollView in the layout scrolls it.
 */
public class DataTableView extends TableLayout {
	private static final String	$CLASS			= "DataTableView";

	/**
	 * [][0] background, [][1] background of every second row, [][2] text; indexed by the color schema setting
	 */
	private static final int[][]	COLOR_SCHEMES	= new int[][] {
		  { 0xffffffff, 0xffdddddd, 0xff000000 }
		, { 0xff000000, 0xff333333, 0xffffffff }
	};

	/**
	 * the current table, set by each constructor
	 */
	public static DataTableView		dataTable;

	/**
	 * ordinals and settings the rows were built with, to rebuild only after a change
	 */
	private String								builtFor			= "";

	public DataTableView(Context context) {
		super(context);
		dataTable = this;
	}

	public DataTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dataTable = this;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.updateMeasurementSelections();
	}

	/**
	 * rebuild the rows from the current measurement list of HottDataViewer and the view settings
	 */
	public void createScrollableTableLayout(Context context) {
		int colorSchema = Preferences.getColorSchema(context) % COLOR_SCHEMES.length;
		int fontSizeName = Preferences.getFontSizeName(context);
		int fontSizeValue = Preferences.getFontSizeValue(context);
		int fontSizeMinMax = Preferences.getFontSizeMinMax(context);
		Vector<Short> ordinals = getOrdinals();
		this.builtFor = getLayoutKey(context);
		if (HottDataViewer.DEBUG) Log.d($CLASS, "createScrollableTableLayout " + this.builtFor);

		this.removeAllViews();
		this.setStretchAllColumns(true);
		this.setBackgroundColor(COLOR_SCHEMES[colorSchema][0]);
		if (ordinals.isEmpty()) return;

		int row = 0;
		// list lines are "NN;name..." with the two digit ordinal first; the ordinals come in line order
		for (String measurement : HottDataViewer.context.getCurrentMeasurementList()) {
			if (row < ordinals.size() && measurement.startsWith(String.format(Locale.ROOT, "%02d;", ordinals.get(row)))) {
				this.addView(createRow(context, ordinals.get(row), measurement.split(";")[1], row % 2 == 1 ? COLOR_SCHEMES[colorSchema][1] : COLOR_SCHEMES[colorSchema][0],
						COLOR_SCHEMES[colorSchema][2], fontSizeName, fontSizeValue, fontSizeMinMax));
				++row;
			}
		}
	}

	/**
	 * @return a row of name (child 0, gone for font size 0), value (child 1), max over min (child 2, gone for font size 0 or ordinals 22..25)
	 */
	private TableRow createRow(Context context, int ordinal, String name, int background, int textColor, int fontSizeName, int fontSizeValue, int fontSizeMinMax) {
		TableRow row = new TableRow(context);
		row.setBackgroundColor(background);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(createText(context, name, textColor, fontSizeName, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		row.addView(createText(context, "", textColor, fontSizeValue, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

		LinearLayout minMax = new LinearLayout(context);
		minMax.setOrientation(LinearLayout.VERTICAL);
		minMax.addView(createText(context, "", textColor, fontSizeMinMax, Gravity.RIGHT));
		minMax.addView(createText(context, "", textColor, fontSizeMinMax, Gravity.RIGHT));
		// GPS coordinates and the values next to them carry no min/max
		if (fontSizeMinMax <= 0 || (ordinal >= 22 && ordinal <= 25)) minMax.setVisibility(View.GONE);
		row.addView(minMax);
		return row;
	}

	private TextView createText(Context context, String text, int textColor, int fontSize, int gravity) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(textColor);
		textView.setGravity(gravity);
		textView.setPadding(5, 1, 5, 1);
		if (fontSize > 0)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 1.0f * fontSize);
		else
			textView.setVisibility(View.GONE);
		return textView;
	}

	/**
	 * write the value, min and max of one row
	 */
	public void updateMeasurementValues(short row, int ordinal, String value, String min, String max) {
		TableRow tableRow = (TableRow) this.getChildAt(row);
		if (tableRow == null) return;
		((TextView) tableRow.getChildAt(1)).setText(value);
		LinearLayout minMax = (LinearLayout) tableRow.getChildAt(2);
		((TextView) minMax.getChildAt(0)).setText(max);
		((TextView) minMax.getChildAt(1)).setText(min);
	}

	/**
	 * rebuild the rows if the measurement list or the view settings changed since they were built
	 */
	public void updateMeasurementSelections() {
		if (!getLayoutKey(this.getContext()).equals(this.builtFor)) this.createScrollableTableLayout(this.getContext());
	}

	private static Vector<Short> getOrdinals() {
		return HottDataViewer.context == null ? new Vector<Short>() : HottDataViewer.context.getTableRowMeasurementOrdinals();
	}

	/**
	 * @return the ordinals and view settings the rows depend on
	 */
	private static String getLayoutKey(Context context) {
		return getOrdinals().toString() + Preferences.getColorSchema(context) + ";" + Preferences.getFontSizeName(context) + ";" + Preferences.getFontSizeValue(context) + ";"
				+ Preferences.getFontSizeMinMax(context);
	}
}
