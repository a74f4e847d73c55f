/*
 * Checks that choosing a swatch in the colour picker recolours a record. The viewer is started and
 * the curve list preference builds its row view. A touch on the sixth record's name opens the
 * curve menu, and its first entry opens the picker. A click on one swatch is then expected to copy
 * that swatch's colour into the record.
 */
package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gde.data.Record;
import gde.data.RecordSet;
import gde.ui.dialog.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest extends ViewerTestBase {

	@Test
	public void pickedColourBecomesTheCurveColourOfTheRecord() {
		HottDataViewer activity = startViewer();
		Record record = RecordSet.getInstance(null).get(5);
		ListCurvePreferences preference = new ListCurvePreferences(activity, Robolectric.buildAttributeSet().build());
		View list = preference.getView(null, new FrameLayout(activity));

		// touching the record name opens its curve menu, whose first entry opens the colour picker
		long now = SystemClock.uptimeMillis();
		// A bare ACTION_DOWN at (0, 0) is enough to open the menu; no ACTION_UP follows.
		list.findViewById(R.id.recordText05).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		// Idling the main looper runs the work the item click posted, so the latest dialog
		// afterwards is the picker and not the menu.
		shadowOf(Looper.getMainLooper()).idle();

		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		ViewGroup grid = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		// Third swatch of the grid's second row. Its background colour is the expected value, and
		// the assertion before the click makes sure the click has something to change.
		View choice = ((ViewGroup) grid.getChildAt(1)).getChildAt(2);
		int color = ((ColorDrawable) choice.getBackground()).getColor();
		assertNotEquals(color, record.getColor());
		choice.performClick();
		assertEquals(color, record.getColor());
	}
}
