/*
 * Drives the data table with one measurement update, posted to the viewer's handler in the same
 * bundle shape the gatherer sends, and then checks every row. The table must hold one row per
 * listed ordinal. Each row's second child holds the value and its third a min/max box. That box is
 * expected to be visible only for ordinals outside 22..25, with the maximum above the minimum.
 */
package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DataTableViewTest extends ViewerTestBase {


	@Test
	public void tableShowsValueMinMaxPerListedMeasurement() {
		HottDataViewer activity = startViewer();
		DataTableView table = activity.findViewById(R.id.dataTable);
		Vector<Short> listed = activity.getTableRowMeasurementOrdinals();
		// One table row per listed ordinal, so row i below belongs to listed.get(i).
		assertEquals(listed.size(), table.getChildCount());

		// one update as the gatherer sends it: a value per row, min/max only for ordinals outside 22..25
		ArrayList<String> ordinals = new ArrayList<>(), values = new ArrayList<>(), mins = new ArrayList<>(), maxs = new ArrayList<>();
		for (short ordinal : listed) {
			ordinals.add(String.valueOf(ordinal));
			values.add(ordinal + ".5");
			// Only qualifying ordinals add a min and a max, so those two lists are shorter than
			// the ordinal list whenever a listed ordinal falls in 22..25. The test expects the
			// table to pair them, in order, with the rows that show min/max. For example, ordinal
			// 6 gets "6.5", "6.1" and "6.9".
			if (ordinal < 22 || ordinal > 25) {
				mins.add(ordinal + ".1");
				maxs.add(ordinal + ".9");
			}
		}
		Bundle data = new Bundle();
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENT_ORDINALS, ordinals);
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_VALUES, values);
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_MINS, mins);
		data.putStringArrayList(HottDataViewer.MESSAGE_MEASUREMENTS_MAXS, maxs);
		Message message = activity.handlerView.obtainMessage(HottDataViewer.MESSAGE_UPDATE_MEASUREMENTS);
		message.setData(data);
		message.sendToTarget();
		// The handler runs on the main looper, so the looper is idled before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();

		for (int i = 0; i < listed.size(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			short ordinal = listed.get(i);
			assertEquals(ordinal + ".5", ((TextView) row.getChildAt(1)).getText().toString());
			LinearLayout minMax = (LinearLayout) row.getChildAt(2);
			boolean hasMinMax = ordinal < 22 || ordinal > 25;
			// Rows for ordinals 22..25 must hide the box entirely (GONE), not just leave it empty.
			assertEquals(hasMinMax ? View.VISIBLE : View.GONE, minMax.getVisibility());
			if (hasMinMax) {
				// Child 0 of the box is the maximum and child 1 the minimum, hence ".9" before
				// ".1".
				assertEquals(ordinal + ".9", ((TextView) minMax.getChildAt(0)).getText().toString());
				assertEquals(ordinal + ".1", ((TextView) minMax.getChildAt(1)).getText().toString());
			}
		}
	}
}
