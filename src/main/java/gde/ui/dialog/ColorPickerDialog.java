package gde.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import gde.GDE;
import gde.lib.R;

/**
 * Dialog offering a grid of solid colours; the picked one goes back to the listener together with the index given by the caller.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {
	private static final String	$CLASS_NAME	= "ColorPickerDialog";

	/**
	 * the choices, shown four per row
	 */
	private static final int[]	COLORS			= { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.RED, 0xffff8800, Color.YELLOW, 0xff884400, Color.GREEN, 0xff008800, Color.CYAN,
			Color.BLUE, 0xff000088, 0xff880088, Color.MAGENTA, 0xffff88cc };

	public interface OnColorChangedListener {
		void colorChanged(int index, int color);
	}

	private final OnColorChangedListener	listener;
	private final int											index;
	private final int											color;

	/**
	 * @param index handed back unchanged with the picked colour, e.g. the record ordinal
	 * @param color the current colour, marked in the grid
	 */
	public ColorPickerDialog(Context context, OnColorChangedListener listener, int index, int color) {
		super(context);
		this.listener = listener;
		this.index = index;
		this.color = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.curve_color);
		TableLayout table = new TableLayout(getContext());
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		TableRow row = null;
		for (int i = 0; i < COLORS.length; i++) {
			if (i % 4 == 0) {
				row = new TableRow(getContext());
				table.addView(row);
			}
			Button button = new Button(getContext());
			button.setBackgroundColor(COLORS[i]);
			button.setTag(COLORS[i]);
			if (COLORS[i] == this.color) {
				// a check mark in the inverted colour stays readable on any choice
				button.setText("\u2713");
				button.setTextColor(COLORS[i] ^ 0x00ffffff);
			}
			button.setOnClickListener(this);
			TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
			params.setMargins(2, 2, 2, 2);
			row.addView(button, params);
		}
		this.setContentView(table);
	}

	@Override
	public void onClick(View button) {
		int pickedColor = (Integer) button.getTag();
		if (GDE.DEBUG) Log.d($CLASS_NAME, "index " + this.index + " color " + Integer.toHexString(pickedColor));
		this.listener.colorChanged(this.index, pickedColor);
		this.dismiss();
	}
}
