/*
 * Lets the user build a stored measurement list by tapping a grid of buttons, each labelled with
 * one supported measurement name. Each tap flips the button's highlight and tag. It then rewrites
 * the list's newline-separated rows, each a three-character ordinal prefix such as "03;" followed
 * by the name, and saves the list right away, keeping the returned id in Preferences. onResume
 * reloads the list named by the intent's id extra and highlights its buttons, and onPause saves
 * the edited title.
 */
package com.meltetor.hott.viewer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import gde.utils.StringHelper;

/**
 * Activity to configure what data will be displayed later on.
 */
public class ConfigureMeasurementList extends Activity {
	private static final String		CLASS				= "ConfigureMeasList";

	/**
	 * Intent extra key holding the id of an existing list to edit; without it the activity starts
	 * with id 0.
	 */
	public static final String		ID					= "id";

	/**
	 * Grid is WIDTH columns by HEIGHT rows, so 30 buttons; getButtonID must find a layout id for
	 * every cell.
	 */
	private static final int			HEIGHT			= 15;
	private static final int			WIDTH				= 2;

	private static final String		NO_NAME			= "???";

	private ConfigurationSetDataBase	configDb;
	private EditText									editTitle;
	/**
	 * Zero means no list has been stored yet; the first click creates one and replaces this with
	 * the id the database returns.
	 */
	private long											id;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON CREATE +");
		super.onCreate(savedInstanceState);

		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.configure_measurement_list);

		this.editTitle = (EditText) findViewById(R.id.EditTitle);
		this.configDb = ConfigurationSetDataBase.getInstance(this);

		setButtonText();
		addButtonOnClickHandler();
	}


	void addButtonOnClickHandler() {
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				Button b = (Button) findViewById(getButtonID(x, y));
				b.setOnClickListener(this.onButtonClick);
			}
		}
	}


	/**
	 * Handles every grid button: it flips the selection first, so isButtonSet below already
	 * reports the new state.
	 */
	final View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Button button = (Button) v;

			toggleButtonState(button);

			ConfigurationSetDataBase.MeasurementList measurementList = ConfigureMeasurementList.this.configDb.getMeasurementList(ConfigureMeasurementList.this.id);
			// A zero id has no stored list yet, so a fresh one is built and any result fetched for
			// id 0 is ignored.
			if (ConfigureMeasurementList.this.id == 0) {
				// new measurement list
				measurementList = new ConfigurationSetDataBase.MeasurementList();
				measurementList.title = ConfigureMeasurementList.this.editTitle.getText().toString().trim();
				if (measurementList.title.length() == 0) {
					// the title is now mandatory
					ConfigureMeasurementList.this.editTitle.setText(NO_NAME);
					measurementList.title = ConfigureMeasurementList.this.editTitle.getText().toString().trim();
				}
			}

			StringBuffer buf = new StringBuffer();
			if (measurementList.measurements != null) {
				buf.append(measurementList.measurements);
			}
			// An unlabelled button has no measurement to add or remove.
			if (button.getText().length() > 0) {
				if (isButtonSet(button)) {
					// add the measurement
					if (buf.length() != 0) buf.append("\n");
					// Appends a row such as "03;Voltage", the ordinal prefix then the button
					// label.
					buf.append(findMeasurementOrdinal(button.getText()));
					buf.append(button.getText());
				}
				else {
					// remove the measurement
					if (buf.indexOf("" + button.getText()) >= 0) {
						// found measurement that should be removed
						int pos = buf.indexOf("" + button.getText()) - 3;
						// pos steps back over the three-character ordinal prefix. Example:
						// removing B from "01;A\n02;B\n03;C" finds B at 8, so pos is 5; the parts
						// are "01;A\n" and "\n03;C", the second loses its leading newline, and the
						// result is "01;A\n03;C".
						String substring1 = buf.substring(0, pos);
						if (substring1.startsWith("\n")) substring1 = substring1.substring(1);
						String substring2 = buf.substring((pos + button.getText().length() + 3));
						if (substring2.endsWith("\n"))
							substring2 = substring2.substring(0, substring2.length() - 1);
						else if (substring2.startsWith("\n")) substring2 = substring2.substring(1);

						// The newline trims above leave exactly one separator between the joined
						// parts and none at either end.
						if (substring2.length() == 0 && substring1.endsWith("\n"))
							substring1 = substring1.substring(0, substring1.length() - 1);
						else if ((substring2.length() != 0 && substring1.length() != 0 && !substring1.endsWith("\n")))
							substring1 += "\n";

						buf = new StringBuffer();
						buf.append(substring1);
						buf.append(substring2);
					}
				}
			}
			else {
				// Flips the unlabelled button back, so it never stays highlighted.
				toggleButtonState(button);
			}

			measurementList.measurements = buf.toString();
			// The announcement configuration from the launching intent is written on every save,
			// replacing the stored value.
			measurementList.announcementConfiguration = getIntent().getStringExtra("announcement_configuration");
			if (measurementList.title.length() == 0) {
				// the title is now mandatory
				ConfigureMeasurementList.this.editTitle.setText(NO_NAME);
				measurementList.title = ConfigureMeasurementList.this.editTitle.getText().toString().trim();
			}

			// Saving on each click keeps the database current; the returned id is reused so later
			// clicks update this list.
			ConfigureMeasurementList.this.id = ConfigureMeasurementList.this.configDb.setMeasurementList(measurementList);
			Preferences.setID(ConfigureMeasurementList.this, ConfigureMeasurementList.this.id);
		}
	};


	@Override
	protected void onResume() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON RESUME +");
		super.onResume();

		Bundle bundle = getIntent().getExtras();
		// Only a launch that names a list reloads state; otherwise the grid stays unselected.
		if (bundle != null && bundle.containsKey(ID)) {
			this.id = bundle.getLong(ID);

			ConfigurationSetDataBase.MeasurementList measurementList = ConfigureMeasurementList.this.configDb.getMeasurementList(ConfigureMeasurementList.this.id);
			this.editTitle.setText(measurementList.title.length() == 0 ? NO_NAME : measurementList.title);

			if (measurementList.measurements != null && measurementList.measurements.length() > 0) {
				List<String> rows = StringHelper.stringToList(measurementList.measurements, '\n');
				for (String row : rows) {
					// Row text after the semicolon is the name, matched against the labels set by
					// setButtonText.
					String measurement = row.split(";")[1];
					for (int x = 0; x < WIDTH; x++) {
						for (int y = 0; y < HEIGHT; y++) {
							Button b = (Button) findViewById(getButtonID(x, y));
							if (measurement.equals(b.getText())) {
								// Only unselected buttons are toggled, so a name listed twice
								// cannot turn its button off again.
								if (!isButtonSet(b)) toggleButtonState(b);
								if (HottDataViewer.DEBUG) Log.d(CLASS, "selected measurement = " + row);
								break;
							}
						}
					}
				}
			}

			if (bundle.containsKey("announcement_configuration"))
				measurementList.announcementConfiguration = bundle.getString("announcement_configuration");
		}
	}


	@Override
	protected void onPause() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "-- ON PAUSE --");

		// Saves only the title; the measurements were already saved on each click. If nothing is
		// stored for this id, nothing is written.
		ConfigurationSetDataBase.MeasurementList measurementList = this.configDb.getMeasurementList(ConfigureMeasurementList.this.id);
		if (measurementList != null) {
			measurementList.title = this.editTitle.getText().toString().trim();
			measurementList.title = measurementList.title.length() == 0 ? NO_NAME : measurementList.title;
			ConfigureMeasurementList.this.id = ConfigureMeasurementList.this.configDb.setMeasurementList(measurementList);
			Preferences.setID(this, ConfigureMeasurementList.this.id);
		}

		super.onPause();
	}


	@Override
	protected void onStop() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "-- ON STOP --");
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "- ON DESTROY -");
		super.onDestroy();
	}


	/**
	 * The tag is the only selection state; the highlight colour follows it.
	 */
	private boolean isButtonSet(Button b) {
		return b.getTag() != null;
	}


	/**
	 * Selected buttons get a red filter, white text and a non-null tag; unselected ones get no
	 * filter, grey text and a null tag.
	 */
	@SuppressWarnings("deprecation")
	private void toggleButtonState(Button b) {
		if (isButtonSet(b)) {
			b.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
			b.setTextColor(Color.GRAY);
			b.setTag(null);
		}
		else {
			b.getBackground().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
			b.setTextColor(Color.WHITE);
			b.setTag("selected");
		}
	}


	/**
	 * Returns the first three characters of the first supported entry whose text contains the
	 * name, or "00;" when none does.
	 */
	private String findMeasurementOrdinal(CharSequence measurementName) {
		String ordinal = "00;";
		for (String measurmentNameOrdinal : this.configDb.SUPPORTED_MEASUREMENTS) {
			if (measurmentNameOrdinal.contains(measurementName)) {
				ordinal = measurmentNameOrdinal.substring(0, 3);
				break;
			}
		}
		return ordinal;
	}


	/**
	 * helper method to fetch the button id of the measurement
	 * @param x
	 * @param y
	 * @return the button id of the measurement
	 */
	private int getButtonID(int x, int y) {
		try {
			// Ids follow "Button" + row + (column + 1), so x=0, y=3 gives "Button31"; a missing
			// field becomes a RuntimeException.
			String buttonId = "Button" + y + (x + 1);
			if (HottDataViewer.VERBOSE) Log.v(CLASS, "buttonid = " + buttonId);

			java.lang.reflect.Field field = R.id.class.getField(buttonId);
			return field.getInt(null);
		}
		catch (Exception e) {
			throw new RuntimeException("Internal error", e);
		}
	}


	/**
	 * helper method to set for each button a measurement name
	 */
	@SuppressWarnings("deprecation")
	private void setButtonText() {
		// size is the last valid index. Buttons are filled row by row with i = y*WIDTH + x, and
		// those past the end of the list keep their layout text.
		int size = this.configDb.SUPPORTED_MEASUREMENTS.size()-1;
		for (int y = 0, i=0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++, i++) {
				if (HottDataViewer.VERBOSE) Log.v(CLASS, "index = " + i);
				if (size >= i) {
					if (HottDataViewer.VERBOSE) Log.v(CLASS, size + " >= " + i);
					Button b = (Button) findViewById(getButtonID(x, y));
					b.setSingleLine();
					b.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
					b.setTextColor(Color.GRAY);
					b.setText(this.configDb.SUPPORTED_MEASUREMENTS.get(i).split(";")[1]);
					if (HottDataViewer.VERBOSE) Log.v(CLASS, "button = " + b.getText());
				}
			}
		}
	}
}
