/*
 * A Preference row with a seek bar, minus and plus buttons, a value text with unit, and a checkbox
 * that locks the bar while checked. The constructor reads range, step, display factor and format
 * from XML. onSetInitialValue then loads the stored int into actualValue, and onCreateView
 * inflates the row and wires all listeners. Accepted bar changes are snapped, offered to the
 * change listener and persisted as a string. The checkbox state is written to the default
 * SharedPreferences under its own key. Bar progress is always the value minus min.
 */
package com.meltetor.hott.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener
{
	private final static String	$CLASS_NAME							= "SeekBarPreference";

	private static final String	ANDROID_NAMESPACE				= "http://schemas.android.com/apk/res/android";
	/**
	 * Read from here: max, min, defaultValue, increment, factor, format, unit and the checkbox
	 * key. Only the seek bar key comes from the Android namespace.
	 */
	private static final String	HOTT_NAMESPACE					= "http://hott.meltetor.com";

	/**
	 * Default SharedPreferences, read for the checkbox state and written directly in
	 * onCheckedChanged.
	 */
	private final SharedPreferences	prefs;

	// SeekBar attributes
	private String			seekBarKey							= "";																// default
	private int							defaultValue						= 10;																// default
	private int							maxValue								= 100;															// default
	private int							minValue								= 0;																// default
	private int							increment								= 1;																// default
	/**
	 * The shown value is the stored value divided by this, so 50 with factor 5 and "%.1f" shows 5
	 * less than ten, as "10.0". setValuesFromXml replaces it with 1 when the attribute is absent,
	 * unless an earlier read there has already thrown.
	 */
	private float						factor									= 5;																// default
	private String					format									= "%.1f";														// default
	private String					unit										= "";																// default

	// CheckBox attributes
	private String					checkBoxKey							= "";																// default
	/**
	 * Fallback for the checkbox state when onCreateView reads it from prefs. It is kept in step by
	 * onSetInitialValue and onCheckedChanged.
	 */
	private boolean					isChecked								= false;														// default

	// helper
	private SeekBar					seekBar;

	// helper
	private CheckBox				checkBox;
	private TextView				statusText;
	/**
	 * Stored value in real units, not offset by min. onCreateView treats 0 as unset unless min is
	 * 0.
	 */
	private int							actualValue;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		this.setValuesFromXml(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		this.setValuesFromXml(context, attrs);
	}

	private void setValuesFromXml(Context context, AttributeSet attrs)
	{
		try
		{
			// An exception here is caught below and leaves every later field at its previous
			// value. For example, a null attrs fails on this first read, so all fields keep their
			// declared defaults.
			this.maxValue = attrs.getAttributeIntValue(HOTT_NAMESPACE, "max", 100);
			this.minValue = attrs.getAttributeIntValue(HOTT_NAMESPACE, "min", 0);
			// When absent, the default is the midpoint of the range. For example, max 100 and min
			// 20 give 60.
			this.defaultValue = attrs.getAttributeIntValue(HOTT_NAMESPACE, "defaultValue", this.minValue + (this.maxValue - this.minValue) / 2);
			this.increment = attrs.getAttributeIntValue(HOTT_NAMESPACE, "increment", 1);
			this.factor = attrs.getAttributeFloatValue(HOTT_NAMESPACE, "factor", 1);
			// These string reads have no fallback. An absent attribute yields null and replaces
			// the field default, except for the format, which keeps "%.1f".
			if (attrs.getAttributeValue(HOTT_NAMESPACE, "format") != null) this.format = attrs.getAttributeValue(HOTT_NAMESPACE, "format");
			this.unit = attrs.getAttributeValue(HOTT_NAMESPACE, "unit");
			this.checkBoxKey = attrs.getAttributeValue(HOTT_NAMESPACE, "key");
			this.seekBarKey = attrs.getAttributeValue(ANDROID_NAMESPACE, "key");
		}
		catch (Exception e)
		{
			Log.e($CLASS_NAME, "Check value definitions!", e);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		super.onCreateView(parent);

		// allocate the view
		RelativeLayout layout = null;
		try
		{
			// Any failure in this block is logged by the catch, and the layout is returned as far
			// as it got, or null if inflation failed.
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) li.inflate(R.layout.seek_bar_preference, parent, false);

			((TextView) layout.findViewById(R.id.seekBarPrefTitle)).setText(this.getTitle());
			Log.w($CLASS_NAME, "Title = " + this.getTitle());

			this.checkBox = (CheckBox) layout.findViewById(R.id.seekBarPrefCheckBox);
			// Restored before the listener is attached, so setting the initial state does not
			// trigger a write in onCheckedChanged.
			this.checkBox.setChecked(this.prefs.getBoolean(this.checkBoxKey, this.isChecked));
			this.checkBox.setOnCheckedChangeListener(this);

			((TextView) layout.findViewById(R.id.seekBarPrefSummary)).setText(this.getSummary());

			this.seekBar = (SeekBar) layout.findViewById(R.id.seekBarPrefBar);
			// The bar runs from 0 to max minus min, so min 20 and max 100 give progress 0 to 80.
			this.seekBar.setMax(maxValue - minValue);
			// A 0 with a non-zero min is taken as never set and replaced by the default. With min
			// 20, a 0 becomes defaultValue, while with min 0 a stored 0 is kept.
			if (this.actualValue == 0 && minValue != actualValue) this.actualValue = defaultValue;
			this.seekBar.setProgress(this.actualValue - minValue);
			this.seekBar.setOnSeekBarChangeListener(this);
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "progress " + this.checkBoxKey + " = " + (this.actualValue == 0 ? this.defaultValue : this.actualValue));

			this.statusText = (TextView) layout.findViewById(R.id.seekBarPrefValue);
			// The condition repeats the one above, so this shows the value now in actualValue. For
			// example, 60 with factor 1 and "%.1f" gives "60.0".
			this.statusText.setText(String.format(this.format, (this.actualValue == 0 && minValue != actualValue ? this.defaultValue : this.actualValue) / this.factor));
			this.statusText.setMinimumWidth(30);

			((TextView) layout.findViewById(R.id.seekBarPrefUnits)).setText(unit);

			((ImageView) layout.findViewById(R.id.seekBarPrefButtonMinus)).setOnTouchListener(this);
			((ImageView) layout.findViewById(R.id.seekBarPrefButtonPlus)).setOnTouchListener(this);
		}
		catch (Throwable e)
		{
			Log.e($CLASS_NAME, e.getMessage(), e);
		}

		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		// While the checkbox is checked, bar movements are ignored and nothing is persisted.
		if (!this.checkBox.isChecked())
		{
			int value = minValue + newValue;
			// The value is clamped to min..max, and otherwise snapped to the nearest multiple of
			// increment counted from 0, not from min. With increment 5, 12 gives 2.4, which rounds
			// to 10, and 13 gives 2.6, which rounds to 15.
			if (value > maxValue)
				value = maxValue;

			else if (value < minValue)
				value = minValue;

			else if (this.increment != 1 && value % this.increment != 0)
				value = Math.round((float) value / this.increment) * this.increment;

			// change rejected, the bar goes back to the stored value
			if (!callChangeListener(value))
			{
				seek.setProgress(this.actualValue - minValue);
				return;
			}

			// change accepted, store it
			this.actualValue = value;
			// When snapping changed the value, setting a new progress calls this method again with
			// the snapped value, which then passes through unchanged.
			seek.setProgress(value - minValue);
			this.statusText.setText(String.format(this.format, value / this.factor));
			// Stored as text because onSetInitialValue reads it back with getPersistedString and
			// Integer.parseInt.
			persistString("" + value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{
		// not used
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{
		// Refreshes the preference once the drag ends rather than on every step.
		notifyChanged();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		// Reads the android:defaultValue attribute as an int, falling back to the value from the
		// custom attributes.
		return ta.getInt(index, this.defaultValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		try
		{
			// When restoring, the fallback is the current actualValue as text. A parse failure is
			// logged and leaves actualValue unchanged. Otherwise a null default fails on unboxing,
			// and that is logged too.
			if (restoreValue)
			{
				this.actualValue = Integer.parseInt(getPersistedString("" + this.actualValue));
				this.isChecked = this.prefs.getBoolean(this.checkBoxKey, false);
			}
			else
				this.actualValue = (Integer) defaultValue;
		}
		catch (Exception e)
		{
			Log.e($CLASS_NAME, e.getMessage(), e);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, buttonView.toString());
		// Only the row's own checkbox is handled, so other buttons reaching this listener are
		// ignored.
		if (buttonView.getId() == R.id.seekBarPrefCheckBox)
		{
			this.isChecked = isChecked;
			this.checkBox.setChecked(isChecked);
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putBoolean(this.checkBoxKey, isChecked);
			// seekBarKey holds the same android:key the preference persists under, so the current
			// value is written there again in the same string form, together with the checkbox
			// state.
			editor.putString(this.seekBarKey, "" + this.actualValue);
			editor.commit();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, v.toString() + " - " + event.toString()); //$NON-NLS-1$
		// Only ACTION_DOWN on an unlocked row moves the bar, by one increment per press. The
		// resulting progress change then goes through onProgressChanged for snapping and
		// persisting. Other events are not consumed.
		if (!this.checkBox.isChecked() && event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (v.getId() == R.id.seekBarPrefButtonMinus)
				this.seekBar.setProgress(this.seekBar.getProgress() - this.increment);

			if (v.getId() == R.id.seekBarPrefButtonPlus)
				this.seekBar.setProgress(this.seekBar.getProgress() + this.increment);

			return true;
		}
		else
			return false;
	}
}
