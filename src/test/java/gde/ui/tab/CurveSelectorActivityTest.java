/*
 * Starts the viewer and fills its record set with one point for each record. It marks even-indexed
 * records displayable and checks that the curve selector shows checked boxes only for those. It
 * then checks that clicking a box flips the record's visibility and that, with no device set, the
 * selector shows no rows.
 */
package gde.ui.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import com.meltetor.hott.viewer.ViewerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gde.GDE;
import gde.data.RecordSet;
import gde.ui.tab.view.CurveSelectorView;

@RunWith(RobolectricTestRunner.class)
public class CurveSelectorActivityTest extends ViewerTestBase {

	@Test
	public void selectorListsDisplayableRecordsAndItsCheckBoxesToggleVisibility() {
		startViewer();
		RecordSet recordSet = RecordSet.getInstance(null);
		recordSet.clear();
		// The array is sized by the record count, so addPoints gets one value for every record.
		int[] points = new int[recordSet.size()];
		java.util.Arrays.fill(points, 1500);
		recordSet.addPoints(points);
		for (int i = 0; i < recordSet.size(); i++) {
			// Only the even indexes 0, 2, 4 and so on are displayable, which is why record 4 has a
			// box to click further down.
			recordSet.get(i).setDisplayable(i % 2 == 0);
			recordSet.get(i).setVisible(true);
		}

		CurveSelectorActivity activity = Robolectric.buildActivity(CurveSelectorActivity.class).setup().get();
		// Runs the work posted to the main looper so that the selector rows exist before they are
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < recordSet.size(); i++) {
			// Box ids are the offset plus the record index, so an odd record, which has no box,
			// gives null here.
			CheckBox checkBox = activity.findViewById(CurveSelectorView.MEASUREMENT_CHECK_BOX_ID_OFFSET + i);
			if (i % 2 == 0)
				assertEquals(recordSet.get(i).getName(), true, checkBox.isChecked());
			else
				assertNull(recordSet.get(i).getName(), checkBox);
		}

		// The first click unchecks the box and hides record 4, and the second click shows it
		// again.
		activity.<CheckBox> findViewById(CurveSelectorView.MEASUREMENT_CHECK_BOX_ID_OFFSET + 4).performClick();
		assertEquals(false, recordSet.get(4).isVisible());
		activity.<CheckBox> findViewById(CurveSelectorView.MEASUREMENT_CHECK_BOX_ID_OFFSET + 4).performClick();
		assertEquals(true, recordSet.get(4).isVisible());

		// no device selected: the hint instead of the rows
		GDE.device = null;
		// A new activity is built so that the selector is laid out again while GDE.device is null.
		activity = Robolectric.buildActivity(CurveSelectorActivity.class).setup().get();
		assertNull(activity.findViewById(CurveSelectorView.MEASUREMENT_CHECK_BOX_ID_OFFSET));
	}
}
