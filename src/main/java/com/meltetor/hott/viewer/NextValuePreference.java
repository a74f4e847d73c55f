/*
 * Shows the measurement check boxes laid out in this preference's layout and persists the checked
 * ones as a colon-separated list of numeric ids, e.g. 3:7. onSetInitialValue loads that list,
 * onCreateView checks the matching boxes, and every box click rebuilds and persists the whole
 * list.
 */
package com.meltetor.hott.viewer;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;
import gde.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class NextValuePreference extends Preference implements View.OnClickListener {
	final static String					$CLASS_NAME		= "NextValuePreference";
	
	/**
	 * Raw label texts of the form id;name, appended each time the view is built.
	 */
	private final Vector<String>			measurements				= new Vector<String>();
	private final Vector<CheckBox>		checkBoxes				= new Vector<CheckBox>();
	
	private String							actualList				= "";
	
	public NextValuePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NextValuePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout measurementsListView = null;
		try {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			measurementsListView = (RelativeLayout) inflater.inflate(R.layout.measurements_list_preference, parent, false);

			TextView title = (TextView) measurementsListView.findViewById(R.id.nextValuePrefTitle);
			title.setText(getTitle());
			
			TextView summary = (TextView) measurementsListView.findViewById(R.id.nextValuePrefSummary);
			summary.setText(getSummary());

			RelativeLayout valueList = (RelativeLayout) measurementsListView.findViewById(R.id.nextValueList);
			List<String> listMeasurements;
			if (this.actualList.length() > 0) listMeasurements = StringHelper.stringToList(this.actualList, ':');
			else listMeasurements = new ArrayList<String>();

			this.checkBoxes.clear();
			// children alternate: text view "id;name" followed by its check box
			for (int i = 1, j = 0, k = 0; i < valueList.getChildCount(); i += 2) {
				TextView label = (TextView) valueList.getChildAt(j);
				this.measurements.add((String) label.getText());
				// After its raw text is kept, the label shows only the name part.
				label.setText(((String) label.getText()).split(";")[1]);
				CheckBox checkBox = (CheckBox) valueList.getChildAt(i);
				checkBox.setOnClickListener(this);
				this.checkBoxes.add(checkBox);
				try {
					// Stored ids are matched in layout order: k moves on only after a hit, so for
					// a stored 3:7 and layout ids 1, 3, 5, 7 the boxes for 3 and 7 are checked,
					// while an id stored out of layout order is never reached. A label that fails
					// to parse leaves its box unchecked.
					if (listMeasurements.size() > k && Integer.parseInt(this.measurements.lastElement().split(";")[0]) == Integer.parseInt(listMeasurements.get(k))) {
						checkBox.setChecked(true);
						++k;
					}
				}
				catch (Exception e) {
					//ignore
				}
				j += 2;
			}
		}
		catch (Exception e) {
			Log.e($CLASS_NAME, e.getMessage(), e);
		}
		
		return measurementsListView;
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		try {
			if (restore) {
				// The current value serves as the fallback when nothing has been persisted.
				this.actualList = this.getPersistedString(this.actualList);
				if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "retrieved list = " + this.actualList);
			}
			else {
				// A default that is not a String throws here, and the error is logged.
				this.actualList = (String) defaultValue;
			}
		}
		catch (Exception e) {
			Log.e($CLASS_NAME, e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View v) {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, v.toString());
		
		StringBuilder rebuildList = new StringBuilder();
		for (int i = 0; i < this.checkBoxes.size(); ++i) {
			if (this.checkBoxes.get(i).isChecked()) {
				rebuildList.append(this.measurements.get(i).split(";")[0]).append(':');
			}
		}
		// Drops the trailing colon: checked ids 3 and 7 give 3:7: and then 3:7, and with none
		// checked the list stays empty.
		if (rebuildList.length() > 1) {
			rebuildList.deleteCharAt(rebuildList.length() - 1);
		}
		
		//Update persisted string and the list a redrawn view shows
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "update list = " + rebuildList.toString());
		this.actualList = rebuildList.toString();
		this.persistString(this.actualList);
		if (HoTTAdapter.isDataGatheringActive())
			SerialDataGatherer.setPreferencesUpdateRequired(true);
	}
}
