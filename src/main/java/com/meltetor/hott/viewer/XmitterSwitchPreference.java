/*
 * A preference row that binds a transmitter switch to a setting. Tapping its checkbox clears the
 * stored binding, saves empty values and arms one shared static handler. The next handler message
 * whose "switch_changed" key is at least four characters long stores its first four characters as
 * the switch name and an on/off marker as the state, saves both and ends the wait. Three storage
 * keys come from XML: the hott-namespace key holds the checked flag, the "state" attribute names
 * the state key, and android:key names the name key.
 */
package com.meltetor.hott.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;

import java.lang.ref.WeakReference;

/**
 * Custom preference class to handle the transmitter channel switches setup
 */
public class XmitterSwitchPreference extends Preference implements View.OnClickListener {
	private final static String			$CLASS_NAME									= XmitterSwitchPreference.class.getSimpleName();
	protected final static String		androidNamespace						= "http://schemas.android.com/apk/res/android";
	protected final static String		hottNamespace								= "http://hott.meltetor.com";
	/**
	 * Display markers for a switch reported on and off, chosen in handleMessage from the message's
	 * "switch_state" boolean.
	 */
	public final static String			SWITCH_STATE_ON							= "___";
	public final static String			SWITCH_STATE_OFF						= "_/_";
	/**
	 * Static, so it is shared by every instance: it is set by resetSwitchSettings and cleared by
	 * handleMessage or setSwitch4Preference.
	 */
	protected static boolean				isWaitSwitchChange					= false;
	/**
	 * One handler serves all instances and targets only the preference that most recently reset
	 * itself.
	 */
	public static final SwitchHandler switchChangeHandler				= new SwitchHandler();

	/**
	 * These three keys stay empty if the XML attribute lookup throws, and are null when the
	 * attribute is absent.
	 */
	protected String								isSwitchKey									= "";
	protected String								switchNameKey								= "";
	protected String								switchStateKey							= "";
	protected boolean								actualValue;
	protected boolean								defaultValue								= false;
	protected boolean								isChecked										= false;
	protected String								switchState									= "";
	protected String								switchName									= "";
	protected TextView							titleText;
	protected TextView							switchStateText;
	protected TextView							switchNameText;
	protected CheckBox							checkBox;
	protected SharedPreferences			prefs;

	public XmitterSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		this.setValuesFromXml(context, attrs);
	}

	public XmitterSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		this.setValuesFromXml(context, attrs);
	}

	private void setValuesFromXml(Context context, AttributeSet attrs) {
		try {
			this.defaultValue = attrs.getAttributeBooleanValue(XmitterSwitchPreference.hottNamespace, "defaultValue", this.defaultValue);
			this.isSwitchKey = attrs.getAttributeValue(XmitterSwitchPreference.hottNamespace, "key");
			this.switchStateKey = attrs.getAttributeValue(XmitterSwitchPreference.hottNamespace, "state");
			// The standard android:key serves as the storage key for the switch name.
			this.switchNameKey = attrs.getAttributeValue(XmitterSwitchPreference.androidNamespace, "key");
		}
		catch (Exception e) {
			Log.e(XmitterSwitchPreference.$CLASS_NAME, "Check value definitions!", e);
		}
	}

	/**
	 * Inflate the preference layout holding the title, a {@link CheckBox}, the summary text and the {@link TextView}s
	 * for the switch state and the switch name.
	 * @param parent the assigned parent view which is served from the UI thread
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		RelativeLayout layout = null;
		try {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) li.inflate(R.layout.xmitter_switch_preference, parent, false);

			TextView title = (TextView) layout.findViewById(R.id.xmitSwitchPrefTitle);
			title.setText(this.getTitle());

			this.checkBox = (CheckBox) layout.findViewById(R.id.xmitSwitchPrefCheckBox);
			// The stored flag wins; isChecked is only the fallback when nothing is stored under
			// isSwitchKey.
			this.checkBox.setChecked(this.prefs.getBoolean(this.isSwitchKey, this.isChecked));
			this.checkBox.setOnClickListener(this);

			TextView summary = (TextView) layout.findViewById(R.id.xmitSwitchPrefSummary);
			summary.setText(this.getSummary());

			this.switchStateText = (TextView) layout.findViewById(R.id.xmitSwitchPrefState);
			// Blank placeholders stand in when nothing is stored yet, for example before the first
			// binding.
			this.switchStateText.setText(this.prefs.getString(this.switchStateKey, "   "));
			this.switchStateText.setMinimumWidth(4);

			this.switchNameText = (TextView) layout.findViewById(R.id.xmitSwitchPrefValue);
			this.switchNameText.setText(this.prefs.getString(this.switchNameKey, "    "));
			this.switchNameText.setMinimumWidth(5);
		}
		catch (Exception e) {
			Log.e(XmitterSwitchPreference.$CLASS_NAME, e.getMessage(), e);
		}
		// If inflation throws, null is returned; a later failure returns the partly set up layout.
		return layout;
	}

	@Override
	protected void onSetInitialValue(boolean restored, Object defaultValue) {
		try {
			if (restored) {
				// Any persisted text other than "true" (ignoring case) parses to false.
				this.actualValue = Boolean.parseBoolean(this.getPersistedString("" + this.actualValue));
				this.isChecked = this.prefs.getBoolean(this.isSwitchKey, false);
			}
			else {
				// A null default fails when unboxed; the exception is caught and logged, and
				// actualValue keeps its old value.
				this.actualValue = (Boolean) defaultValue;
			}
		}
		catch (Exception e) {
			Log.e(XmitterSwitchPreference.$CLASS_NAME, e.getMessage(), e);
		}
	}

	/**
	 * this function covers only the reset of the switch not the setting
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The click has already toggled the checkbox, but the reset forces it unchecked, so the
		// user can only clear a binding here; the handler sets it.
		case R.id.xmitSwitchPrefCheckBox:
			if (HottDataViewer.DEBUG) Log.d(XmitterSwitchPreference.$CLASS_NAME, v.toString());
			this.resetSwitchSettings();
			break;
		}
	}

	/**
	 * Reset the actual values of the switch, update the persistent state and wait for the next switch change.
	 */
	private void resetSwitchSettings() {
		this.checkBox.setChecked(false);
		this.switchStateText.setText("");
		this.switchNameText.setText("");
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(this.isSwitchKey, false);
		editor.putString(this.switchStateKey, "");
		editor.putString(this.switchNameKey, "");
		editor.apply();
		// Arming the flag and registering this instance must both happen for the next message to
		// reach this row; a reset on another row takes the handler over.
		XmitterSwitchPreference.isWaitSwitchChange = true;
		XmitterSwitchPreference.switchChangeHandler.setReference(this);
	}

	/**
	 * Update the settings and actual values on this preference, also update the underlying persistent state.
	 */
	private void setSwitch4Preference(boolean value, String state, String name) {
		// With false, the UI is emptied but the given state and name are still saved as passed.
		if (value) {
			this.checkBox.setChecked(value);
			this.switchStateText.setText(state);
			this.switchNameText.setText(name);
		}
		else {
			this.checkBox.setChecked(false);
			this.switchStateText.setText("");
			this.switchNameText.setText("");
		}
		XmitterSwitchPreference.isWaitSwitchChange = false;
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(this.isSwitchKey, value);
		editor.putString(this.switchStateKey, state);
		editor.putString(this.switchNameKey, name);
		editor.apply();
		// Set only while HoTTAdapter reports data gathering as active, so the new binding is
		// flagged to SerialDataGatherer for a preferences update.
		if (HoTTAdapter.isDataGatheringActive()) SerialDataGatherer.setPreferencesUpdateRequired(true);
	}

	/**
	 * Handler class to process the switch change event
	 */
	public static class SwitchHandler extends Handler {
		/**
		 * A weak reference, so the static handler does not keep a discarded preference alive;
		 * get() may return null later.
		 */
		private WeakReference<XmitterSwitchPreference>	parentRef;

		public void setReference(XmitterSwitchPreference parent) {
			this.parentRef = new WeakReference<XmitterSwitchPreference>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			if (HottDataViewer.INFO) Log.i(XmitterSwitchPreference.$CLASS_NAME, "switchChangeHandler called");
			String key = msg.getData().getString("switch_changed");
			// All five conditions must hold. For example, key "SW05abc" with switch_state true
			// gives name "SW05" and state "___", while a three-character key is ignored.
			if (isWaitSwitchChange && this.parentRef != null && this.parentRef.get() != null && key != null && key.length() >= 4) {
				this.parentRef.get().switchState = (msg.getData().getBoolean("switch_state")) ? XmitterSwitchPreference.SWITCH_STATE_ON : XmitterSwitchPreference.SWITCH_STATE_OFF;
				this.parentRef.get().switchName = key.substring(0, 4);
				if (HottDataViewer.INFO) Log.i(XmitterSwitchPreference.$CLASS_NAME, isWaitSwitchChange + this.parentRef.get().switchName + this.parentRef.get().switchState);
				this.parentRef.get().setSwitch4Preference(true, this.parentRef.get().switchState, this.parentRef.get().switchName);
			}
			// The wait ends even when the message was ignored, so after a bad message the user
			// must tap the checkbox again.
			isWaitSwitchChange = false;
		}
	}
}
