package gde.ui.tab;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import gde.GDE;
import gde.ui.tab.view.CurveSelectorView;

import java.util.Locale;

/**
 * Activity showing the curve selector: one row per displayable record with visibility check box, name, last value and min/max.
 */
public class CurveSelectorActivity extends Activity {
	private static final String	$CLASS_NAME	= "CurveSelectorActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GDE.INFO) Log.i($CLASS_NAME, "++ onCreate ++");
		// the selector registers its name views with this activity while it gets attached
		CurveSelectorView.selectorViewContext = this;
		// the selector sets RelativeLayout parameters on itself, so its parent must be a RelativeLayout
		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(new CurveSelectorView(this));
		this.setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		if (CurveSelectorView.selectorViewContext == this) CurveSelectorView.selectorViewContext = null;
		super.onDestroy();
	}

	/**
	 * fill the scale end value choices around value, the middle one (where the seek bars start) is value itself:
	 * 21 entries for 12.5 give 2.5, 3.5 .. 12.5 (index 10) .. 22.5;
	 * the step grows with the magnitude of value (1 below 100, 10 below 1000, ..) since the picked choice is used as integer
	 * @param value the current scale end value
	 * @param out the choices
	 */
	public static void generateAndSetSelectionValues(double value, String[] out) {
		double step = Math.pow(10, Math.floor(Math.log10(Math.max(1.0, Math.abs(value) / 10))));
		for (int i = 0; i < out.length; i++) {
			out[i] = String.format(Locale.getDefault(), "%.1f", value + (i - out.length / 2) * step);
		}
	}
}
