/*
 * Preference that offers an integer between a minimum and a maximum through a seek bar plus minus
 * and plus buttons, configured from custom XML attributes. The bar's progress runs from 0 to max
 * minus min, so every conversion adds or subtracts minValue. A move is clamped to the range and
 * snapped to the increment, then offered to the change listener. If accepted, it is stored in
 * actualValue, shown divided by factor using the format string, and persisted as a string. The
 * buttons only move the bar; the seek bar callback does the storing.
 */
package gde.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import gde.GDE;
import gde.lib.R;

/**
 * Preference showing a seek bar with minus/plus buttons to select an integer value.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener
{
	private final static String	CLASS						= "SeekBarPreference"; //$NON-NLS-1$
	/**
	 * Namespace URI under which the custom attributes max, min, defaultValue, increment, factor
	 * and format are looked up.
	 */
	private final static String	GDE_NAMESPACE	= "http://gde.config"; //$NON-NLS-1$

	private int								defaultValue	= 10;
	private int								maxValue			= 100;
  private int               minValue      = 0;
	private int								increment			= 1;																	// increment of seek bar value
	/**
	 * Divisor applied only to the displayed value, never to the stored one. For example, a stored
	 * 25 with factor 10 and format "%.1f" shows "2.5".
	 */
	private float							factor				= 5;
	private String						format				= "%.1f";

	private TextView					statusText;
	private SeekBar						seekBar;

	/**
	 * Current value in real units, from minValue to maxValue; 0 is treated as "unset" whenever
	 * minValue is not 0.
	 */
	private int actualValue;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setValuesFromXml(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setValuesFromXml(context, attrs);
	}

	private void setValuesFromXml(Context context, AttributeSet attrs)
	{
		try {
			this.maxValue = attrs.getAttributeIntValue(SeekBarPreference.GDE_NAMESPACE, "max", 100);  //$NON-NLS-1$
      this.minValue = attrs.getAttributeIntValue(SeekBarPreference.GDE_NAMESPACE, "min", 0);  //$NON-NLS-1$
			// The fallback default is the midpoint of the span. For example, min 10 and max 30
			// give a default of 20.
			this.defaultValue = attrs.getAttributeIntValue(SeekBarPreference.GDE_NAMESPACE, "defaultValue", this.minValue+(this.maxValue-this.minValue)/2);  //$NON-NLS-1$
      this.increment = attrs.getAttributeIntValue(SeekBarPreference.GDE_NAMESPACE, "increment", 1);  //$NON-NLS-1$
			// Field initializers are overwritten here, so without XML attributes factor becomes
			// 1.0 rather than 5, and max becomes 100 and min becomes 0.
			this.factor = attrs.getAttributeFloatValue(SeekBarPreference.GDE_NAMESPACE, "factor", 1.0f);  //$NON-NLS-1$
      String formatValue = attrs.getAttributeValue(SeekBarPreference.GDE_NAMESPACE, "format");  //$NON-NLS-1$
      if (formatValue != null) this.format = formatValue;
		}
		catch (Exception e) {
			Log.e(SeekBarPreference.CLASS, "Check value definitions!", e); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		RelativeLayout layout = null;

		try {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) mInflater.inflate(R.layout.seek_bar_preference, parent, false);

			TextView title = (TextView) layout.findViewById(R.id.seekBarPrefTitle);
			title.setText(this.getTitle());

			TextView summary = (TextView) layout.findViewById(R.id.seekBarPrefSummary);
			summary.setText(this.getSummary());

			this.seekBar = (SeekBar) layout.findViewById(R.id.seekBarPrefBar);
			this.seekBar.setMax(this.maxValue-this.minValue);
			// A zero value counts as unset only when zero is not the minimum; then the default is
			// shown. With min 0, a stored 0 is kept.
			if (this.actualValue == 0 && this.minValue != this.actualValue)
				this.actualValue = this.defaultValue;
			// Value 25 with min 10 sets progress 15.
			this.seekBar.setProgress(this.actualValue - this.minValue);
			this.seekBar.setOnSeekBarChangeListener(this);

			statusText = (TextView) layout.findViewById(R.id.seekBarPrefValue);
      // The displayed number follows the same default rule as the bar, so text and bar agree on
      // first display.
      statusText.setText(String.format(this.format, (this.actualValue == 0 && minValue != this.actualValue ? this.defaultValue : this.actualValue) / this.factor));
			statusText.setMinimumWidth(30);

			ImageView minusButton = (ImageView) layout.findViewById(R.id.seekBarPrefButtonMinus);
			minusButton.setOnTouchListener(this);

			ImageView plusButton = (ImageView) layout.findViewById(R.id.seekBarPrefButtonPlus);
			plusButton.setOnTouchListener(this);
		}
		catch (Throwable e) {
			Log.e(SeekBarPreference.CLASS, e.getMessage(), e);
		}

		return layout;
	}

	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		// Converts bar progress back to the real value. With min 0 and increment 5, a raw value of
		// 13 becomes round(2.6) * 5 = 15. The snapping tests the value itself, not its offset from
		// min.
		int progress = this.minValue + newValue;
		if (progress > this.maxValue)
			progress = this.maxValue;
		else if (progress < this.minValue)
			progress = this.minValue;
		else if (this.increment != 1 && progress % this.increment != 0) {
			progress = Math.round((float) progress / this.increment) * this.increment;
		}

		// change rejected, do not store it, the bar goes back to the stored value
		if (!callChangeListener(progress)) {
			seek.setProgress(this.actualValue - this.minValue); 
			return; 
		}

		// change accepted, store it
		this.actualValue = progress;
		// Writes the clamped and snapped value back, so the bar always sits on an allowed
		// position.
		seek.setProgress(progress - this.minValue);
		this.statusText.setText(String.format(this.format, progress / this.factor));
		// Persisted as a string, matching onSetInitialValue and the Integer.parseInt readers in
		// Preferences.
		persistString("" + progress);
	}

	public void onStartTrackingTouch(SeekBar seek)
	{
	}

	public void onStopTrackingTouch(SeekBar seek)
	{
		// Listeners are notified once when dragging ends, not on each intermediate step.
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		// Uses the XML default when present, otherwise the computed defaultValue.
		return ta.getInt(index, this.defaultValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		try {
			if (restoreValue)
				this.actualValue = Integer.parseInt(getPersistedString("" + this.actualValue));
			else
				this.actualValue = (Integer) defaultValue;
		}
		catch (Exception e) {
			Log.e(SeekBarPreference.CLASS, e.getMessage(), e);
		}
	}

	/**
	 * pressing the minus/plus button changes the value by one increment
	 */
	public boolean onTouch(View view, MotionEvent event)
	{
		if (GDE.DEBUG) Log.d(SeekBarPreference.CLASS, view.toString() + " - " + event.toString()); //$NON-NLS-1$
		// Only the press acts, so one tap moves exactly one increment. The seek bar clamps the new
		// progress to its range, and the change reaches onProgressChanged for validation and
		// storage. The press is consumed; other actions are not.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (view.getId() == R.id.seekBarPrefButtonMinus) {
				this.seekBar.setProgress(this.seekBar.getProgress() - this.increment);
			}
			if (view.getId() == R.id.seekBarPrefButtonPlus) {
				this.seekBar.setProgress(this.seekBar.getProgress() + this.increment);
			}
			return true;
		}
		return false;
	}
}
