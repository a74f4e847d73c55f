/*
 * Builds a preference row that lists the records of the shared record set as check box and label
 * pairs and edits their display settings directly. Checking a box toggles that record's
 * visibility. Touching a label opens a multi-choice menu for curve color, left scale position,
 * zero start and defined end values; the last opens a second dialog with two seek bars. Handlers
 * find the record through getRecordOrdinalFromId, which stores the ordinal in recordOrdinal, so it
 * must run before the dialog code reads that field. The dialogs, value texts and value arrays are
 * static and shared by all instances.
 */
package com.meltetor.hott.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import gde.data.Record;
import gde.data.RecordSet;
import gde.ui.dialog.ColorPickerDialog;
import gde.ui.tab.CurveSelectorActivity;

import java.util.Locale;

public class ListCurvePreferences extends Preference implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ColorPickerDialog.OnColorChangedListener {
	private final static String	$CLASS_NAME											= "ListCurvePreferences";

	private final Context		mContext;
	private String					actualList											= "";
	private final RecordSet		recordSet;
	/**
	 * Last ordinal resolved by getRecordOrdinalFromId, or -1 after an unknown id; the dialog
	 * listeners read it when they fire.
	 */
	private int							recordOrdinal										= 0;
	private static Dialog		menuDialog;
	private static Dialog		scaleEndValuesDialog;
	private static TextView	minValueText								= null;
	private static TextView	maxValueText								= null;

	/**
	 * Twenty-one candidate end values each, refilled whenever the end-values dialog opens; seek
	 * bar positions 0 to 20 index straight into them.
	 */
	private final static String[] newMaxValues							= new String[21];
	private final static String[] newMinValues							= new String[21];

	public ListCurvePreferences(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// Both constructors bind to the record set returned by RecordSet.getInstance.
		this.recordSet = RecordSet.getInstance(null);
	}

	public ListCurvePreferences(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.recordSet = RecordSet.getInstance(null);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout widgetLayout = null;

		super.onCreateView(parent);
		try {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			widgetLayout = (RelativeLayout) mInflater.inflate(R.layout.curve_list_preference, parent, false);
			RelativeLayout curveRelativeLayout = (RelativeLayout) widgetLayout.findViewById(R.id.curvePreferenceList);

			String recordNames[] = this.recordSet.getRecordNames();
			// children alternate between a CheckBox and its TextView, one pair per record
			for (int i = 0, j = 0, p = 1; i < curveRelativeLayout.getChildCount(); i += 2, j++, p += 2) {
				// i steps over the check boxes, p = i + 1 over their labels and j over the
				// records. So i=0, p=1 is record 0, and i=2, p=3 is record 1.
				CheckBox checkBox = (CheckBox) curveRelativeLayout.getChildAt(i);
				if (checkBox != null) {
					// The listener is attached after setChecked, so this initial state does not
					// call back into onCheckedChanged.
					if (this.recordSet.get(j).isVisible())
						checkBox.setChecked(true);
					checkBox.setOnCheckedChangeListener(this);
				}
				TextView textView = (TextView) curveRelativeLayout.getChildAt(p);
				// A label is cut to the part after its first ';' and made touchable only if its
				// text contains its record's name; other labels stay as inflated.
				if (textView != null && textView.getText().toString().contains(recordNames[j])) {
					textView.setText(((String) textView.getText()).split(";")[1]);
					textView.setOnTouchListener(this);
				}
			}
		}
		catch (Exception e) {
			// Any exception, for example more pairs than recordNames holds, is logged. The layout
			// built so far is still returned, or null if inflating failed.
			Log.e($CLASS_NAME, e.getMessage(), e);
		}
		return widgetLayout;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// The lookup also overwrites recordOrdinal, so the next line, and any settings dialog
		// still open, then act on this record.
		int ordinal = getRecordOrdinalFromId(compoundButton.getId());
		if (ordinal > -1) {
			Record record = this.recordSet.get(this.recordOrdinal);
			record.setVisible(isChecked);
		}
	}

	/**
	 * method to get the ordinal from a pressed CheckBox button id
	 * 
	 * @param id of the CheckBox button
	 * @return the ordinal value or -1
	 */
	private int getRecordOrdinalFromId(int id) {
		// Maps the box and the label of each of the 27 pairs to the same ordinal, 0 to 26, stores
		// it in recordOrdinal and returns it. Any other id stores and returns -1.
		switch (id) {
		case R.id.recordBox00:
		case R.id.recordText00:
			this.recordOrdinal = 0;
			break;
		case R.id.recordBox01:
		case R.id.recordText01:
			this.recordOrdinal = 1;
			break;
		case R.id.recordBox02:
		case R.id.recordText02:
			this.recordOrdinal = 2;
			break;
		case R.id.recordBox03:
		case R.id.recordText03:
			this.recordOrdinal = 3;
			break;
		case R.id.recordBox04:
		case R.id.recordText04:
			this.recordOrdinal = 4;
			break;
		case R.id.recordBox05:
		case R.id.recordText05:
			this.recordOrdinal = 5;
			break;
		case R.id.recordBox06:
		case R.id.recordText06:
			this.recordOrdinal = 6;
			break;
		case R.id.recordBox07:
		case R.id.recordText07:
			this.recordOrdinal = 7;
			break;
		case R.id.recordBox08:
		case R.id.recordText08:
			this.recordOrdinal = 8;
			break;
		case R.id.recordBox09:
		case R.id.recordText09:
			this.recordOrdinal = 9;
			break;
		case R.id.recordBox10:
		case R.id.recordText10:
			this.recordOrdinal = 10;
			break;
		case R.id.recordBox11:
		case R.id.recordText11:
			this.recordOrdinal = 11;
			break;
		case R.id.recordBox12:
		case R.id.recordText12:
			this.recordOrdinal = 12;
			break;
		case R.id.recordBox13:
		case R.id.recordText13:
			this.recordOrdinal = 13;
			break;
		case R.id.recordBox14:
		case R.id.recordText14:
			this.recordOrdinal = 14;
			break;
		case R.id.recordBox15:
		case R.id.recordText15:
			this.recordOrdinal = 15;
			break;
		case R.id.recordBox16:
		case R.id.recordText16:
			this.recordOrdinal = 16;
			break;
		case R.id.recordBox17:
		case R.id.recordText17:
			this.recordOrdinal = 17;
			break;
		case R.id.recordBox18:
		case R.id.recordText18:
			this.recordOrdinal = 18;
			break;
		case R.id.recordBox19:
		case R.id.recordText19:
			this.recordOrdinal = 19;
			break;
		case R.id.recordBox20:
		case R.id.recordText20:
			this.recordOrdinal = 20;
			break;
		case R.id.recordBox21:
		case R.id.recordText21:
			this.recordOrdinal = 21;
			break;
		case R.id.recordBox22:
		case R.id.recordText22:
			this.recordOrdinal = 22;
			break;
		case R.id.recordBox23:
		case R.id.recordText23:
			this.recordOrdinal = 23;
			break;
		case R.id.recordBox24:
		case R.id.recordText24:
			this.recordOrdinal = 24;
			break;
		case R.id.recordBox25:
		case R.id.recordText25:
			this.recordOrdinal = 25;
			break;
		case R.id.recordBox26:
		case R.id.recordText26:
			this.recordOrdinal = 26;
			break;
		default:
			this.recordOrdinal = -1;
		}
		return this.recordOrdinal;
	}

	/**
	 * called by a touched record name, opens the curve settings dialog of that record
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Views without a known id return false, so the touch goes on to other handlers. One touch
		// delivers several events, and the isShowing check keeps them from stacking menus while
		// one is open.
		if (getRecordOrdinalFromId(v.getId()) == -1) return false;
		if (menuDialog == null || !menuDialog.isShowing()) menuDialog = onCreateDialog();
		return true;
	}

	/**
	 * open the curve settings dialog (color, scale position, scale start, scale end values) of the selected record
	 */
	private Dialog onCreateDialog() {

		AlertDialog.Builder dialogChannelConfig = new AlertDialog.Builder(getContext());

		// recordOrdinal was just set by onTouch, so this is the touched record; ordinal 3 gives a
		// title starting with "03 ".
		Record record = this.recordSet.get(this.recordOrdinal);
		dialogChannelConfig.setTitle(String.format(Locale.getDefault(), "%02d %s", this.recordOrdinal, record.getNameAndUnit()));

		String[] settingChoices = new String[] { getContext().getResources().getString(R.string.curve_color), getContext().getResources().getString(R.string.scale_position_left),
				getContext().getResources().getString(R.string.scale_starts_zero), getContext().getResources().getString(R.string.scale_defined_end_values) };
		// The color entry starts unchecked because it opens a picker instead of storing a flag;
		// the other three mirror the record's current flags.
		boolean[] settingSelections = { false, this.recordSet.get(this.recordOrdinal).isPositionLeft(), this.recordSet.get(this.recordOrdinal).isStartpointZero(),
				this.recordSet.get(this.recordOrdinal).isStartEndDefined() };
		dialogChannelConfig.setMultiChoiceItems(settingChoices, settingSelections, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position, boolean selected) {
				// Looked up at click time, so it acts on whichever record recordOrdinal names at
				// that moment.
				Record record = recordSet.get(recordOrdinal);
				switch (position) {
				case 0:
					// The picker is given the ordinal and reports it back through colorChanged.
					ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), ListCurvePreferences.this, recordOrdinal, record.getColor());
					colorPickerDialog.show();
					break;
				case 1:
					record.setPositionLeft(selected);
					break;
				case 2:
					record.setStartpointZero(selected);
					break;
				case 3:
					if (selected) {
						scaleEndValuesDialog = new Dialog(getContext());
						scaleEndValuesDialog.setContentView(R.layout.edit_end_values);
						scaleEndValuesDialog.setTitle(record.getNameAndUnit());
						CurveSelectorActivity.generateAndSetSelectionValues(record.getMaxDisplayValue(), newMaxValues);
						maxValueText = (TextView) scaleEndValuesDialog.findViewById(R.id.maxScaleValue);
						maxValueText.setText(record.getFormatedMaxDisplayValue());
						SeekBar seekBarMax = (SeekBar) scaleEndValuesDialog.findViewById(R.id.seekBarMax);
						// The range 0 to 20 matches the 21 values, and 21 / 2 = 10 starts the
						// thumb on the middle slot.
						seekBarMax.setMax(newMaxValues.length - 1);
						seekBarMax.setProgress(newMaxValues.length / 2);
						seekBarMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								Log.i($CLASS_NAME, progress + " new max scale value = " + newMaxValues[progress]);
								maxValueText.setText(newMaxValues[progress]);
							}

							public void onStartTrackingTouch(SeekBar arg0) {
							}

							public void onStopTrackingTouch(SeekBar arg0) {
							}
						});

						CurveSelectorActivity.generateAndSetSelectionValues(record.getMinDisplayValue(), newMinValues);
						minValueText = (TextView) scaleEndValuesDialog.findViewById(R.id.minScaleValue);
						minValueText.setText(record.getFormatedMinDisplayValue());
						SeekBar seekBarMin = (SeekBar) scaleEndValuesDialog.findViewById(R.id.seekBarMin);
						seekBarMin.setMax(newMinValues.length - 1);
						seekBarMin.setProgress(newMinValues.length / 2);
						seekBarMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								Log.i($CLASS_NAME, progress + " new min scale value = " + newMinValues[progress]);
								minValueText.setText(newMinValues[progress]);
							}

							public void onStartTrackingTouch(SeekBar arg0) {
							}

							public void onStopTrackingTouch(SeekBar arg0) {
							}
						});

						Button dismissButton = (Button) scaleEndValuesDialog.findViewById(R.id.dialogdismiss);
						dismissButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								Record record = recordSet.get(recordOrdinal);
								record.setRoundOut(false);
								// The texts are parsed after ',' is replaced by '.', so "12,7"
								// becomes 12.7 and intValue cuts it to 12. If no seek bar was
								// moved, the texts still hold the record's formatted current
								// limits.
								record.setStartEndDefined(true, Double.valueOf(minValueText.getText().toString().replace(",", ".")).intValue(), Double.valueOf(maxValueText.getText().toString().replace(",", ".")).intValue());
								scaleEndValuesDialog.dismiss();
							}
						});
						scaleEndValuesDialog.show();
					} else {
						// Unchecking switches rounding back on and clears the defined limits to
						// 0.0.
						record.setRoundOut(true);
						record.setStartEndDefined(false, 0.0, 0.0);
					}
					break;
				default:
					break;
				}
				// Every choice closes the menu, and the end-values dialog stays open on its own.
				// menuDialog is set here because onTouch stores the dialog returned by show before
				// any click can arrive.
				menuDialog.dismiss();
			}
		});

		return dialogChannelConfig.show();
	}

	/**
	 * this call goes back from after color has changed in the ColorPickerDialog
	 */
	@Override
	public void colorChanged(int index, int color) {
		// index is the ordinal captured when the picker opened, so the color reaches that record
		// even if recordOrdinal has changed since.
		this.recordSet.get(index).setColor(color);
	}

	/**
	 * Left empty because the preference keeps no value of its own; every change is written to the
	 * Record objects.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	}
}
