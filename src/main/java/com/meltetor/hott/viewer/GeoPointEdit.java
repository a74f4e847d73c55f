/*
 * Lets the user edit a latitude and longitude, each split over three text fields, and hands the
 * result back to the calling activity. onCreate fills the fields from the "Latitude" and
 * "Longitude" double extras when both are present. The shared click listener turns the fields back
 * into doubles when OK is pressed. Both directions use the same split: the signed whole degrees,
 * then the unsigned fraction divided by 0.6, shown as a two-digit whole part and four decimals.
 * The result is set to cancelled up front, so leaving without a button press reports nothing.
 */
package com.meltetor.hott.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class GeoPointEdit extends Activity {
	private final static String		$CLASS_NAME	= "GoePointList";

	private EditText				editLongitudeGrad;
	private EditText				editLongitudeMinutes;
	private EditText				editLongitudeDecimal;
	private EditText				editLatitudeMinutes;
	private EditText				editLatitudeGrad;
	private EditText				editLatitudeDecimal;
	private Button					buttonOK;
	private Button					buttonCancel;

	/**
	 * Shared by both buttons, and any view whose id is not the OK button's counts as cancel. The
	 * OK button's id is read at click time, so buttonOK must already be assigned, as onCreate
	 * does.
	 */
	final View.OnClickListener	onButtonClick	= new View.OnClickListener() {
																public void onClick(View v) {
																	Intent intentGeoPointEdit = new Intent();
																	if (v.getId() == buttonOK.getId()) {
																		try {
																			// A field that does not parse leaves this extra out,
																			// but the result is still RESULT_OK, so the caller
																			// must handle a missing coordinate. Example: "048",
																			// "00", "8333" gives 48 + 0.8333 * 0.6 = 48.49998.
																			// The lower fields take the sign of the degrees, so
																			// "-048" gives -48.49998.
																			intentGeoPointEdit.putExtra("Latitude", Double.valueOf(editLatitudeGrad.getText().toString().trim())
																					+Math.copySign(Double.parseDouble(editLatitudeMinutes.getText().toString().trim()+"."+editLatitudeDecimal.getText().toString().trim())*0.6, Double.valueOf(editLatitudeGrad.getText().toString().trim())));											
																		}
																		catch (NumberFormatException e) {
																		}
																		// Parsed independently of the latitude, so one
																		// coordinate can be returned while the other is left
																		// out.
																		try {
																			intentGeoPointEdit.putExtra("Longitude", Double.valueOf(editLongitudeGrad.getText().toString().trim())
																					+Math.copySign(Double.parseDouble(editLongitudeMinutes.getText().toString().trim()+"."+editLongitudeDecimal.getText().toString().trim())*0.6, Double.valueOf(editLongitudeGrad.getText().toString().trim())));
																		}
																		catch (NumberFormatException e) {
																		}
																		setResult(RESULT_OK, intentGeoPointEdit);
																	}
																	else {
																		// Cancel returns an intent with no extras.
																		setResult(RESULT_CANCELED, intentGeoPointEdit);
																	}
																	finish();
																}
															};

	/**
	 * called at each start of the activity, prepares the views
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "+ ON CREATE +");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.geo_point_edit);
		// Default result for back navigation or any exit that skips both buttons.
		setResult(RESULT_CANCELED);

		// Places the window at the top right; adding the two flags works like OR here because
		// their bits do not overlap.
		getWindow().setGravity(Gravity.RIGHT + Gravity.TOP);

		Bundle extras = getIntent().getExtras();
		// Without coordinates the fields stay empty to be filled in.
		editLatitudeGrad = (EditText) findViewById(R.id.gp_latitude_edit_grad);
		editLatitudeMinutes = (EditText) findViewById(R.id.gp_latitude_edit_minutes);
		editLatitudeDecimal = (EditText) findViewById(R.id.gp_latitude_edit_decimal);
		editLongitudeGrad = (EditText) findViewById(R.id.gp_longitude_edit_grad);
		editLongitudeMinutes = (EditText) findViewById(R.id.gp_longitude_edit_minutes);
		editLongitudeDecimal = (EditText) findViewById(R.id.gp_longitude_edit_decimal);
		
		// Both extras are required; with only one of them the title shows the no-coordinates
		// message instead.
		if (extras != null && extras.get("Latitude") != null && extras.get("Longitude") != null) {
			double degrees = 0;
			double minutes = 0;
		
			// intValue truncates toward zero, so -48.5 gives -48 and the fraction below is 0.5 for
			// either sign. The sign prefix tests the raw value, not these degrees, so -0.5 shows
			// as "-000"; on OK that parses to -0.0, and copySign still makes the fraction
			// negative.
			degrees = Double.valueOf(extras.getDouble("Latitude")).intValue();
			// Zero padded to three digits, so 48 shows as "048" and -48 as "-048".
			editLatitudeGrad.setText(String.format(Locale.ENGLISH, "%s%03d", extras.getDouble("Latitude") < 0 ? "-" : "", Math.abs(Double.valueOf(degrees).intValue())));
			// Only the fraction after the whole degrees, without its sign, is split into the two
			// lower fields. This is the inverse of the * 0.6 in the OK handler.
			minutes = Math.abs(extras.getDouble("Latitude") - degrees);
			// For 48.5: 0.5 / 0.6 = 0.833333, and the offset makes it 0.833338. The whole part 0
			// shows as "00", and 0.833338 * 10000 rounds to "8333". The small offset lifts a
			// quotient that floating point leaves just under a whole number onto it before the
			// whole part is cut off.
			minutes = minutes / 0.6 + 0.000005;
			editLatitudeMinutes.setText(String.format(Locale.ENGLISH, "%02.0f", (minutes - (minutes % 1))));
			editLatitudeDecimal.setText(String.format(Locale.ENGLISH, "%04.0f", (minutes % 1) * 10000));

			// Same conversion for the longitude, again with a three-digit degree field.
			degrees = Double.valueOf(extras.getDouble("Longitude")).intValue();
			editLongitudeGrad.setText(String.format(Locale.ENGLISH, "%s%03d", extras.getDouble("Longitude") < 0 ? "-" : "", Math.abs(Double.valueOf(degrees).intValue())));
			minutes = Math.abs(extras.getDouble("Longitude") - degrees);
			minutes = minutes / 0.6 + 0.000005;
			editLongitudeMinutes.setText(String.format(Locale.ENGLISH, "%02.0f", (minutes - (minutes % 1))));
			editLongitudeDecimal.setText(String.format(Locale.ENGLISH, "%04.0f", (minutes % 1) * 10000));
		}
		else {
			((TextView) findViewById(R.id.gp_list_title)).setText(getResources().getText(R.string.gp_msg_none_coordinates).toString());
		}

		// Both buttons share onButtonClick, which tells them apart by id.
		buttonOK = (Button) findViewById(R.id.gp_button_ok);
		buttonOK.setOnClickListener(onButtonClick);
		buttonCancel = (Button) findViewById(R.id.gp_button_cancel);
		buttonCancel.setOnClickListener(onButtonClick);
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "- ON DESTROY -");
		super.onDestroy();
	}
}
