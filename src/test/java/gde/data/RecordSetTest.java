/*
 * Tests RecordSet and Record on TestDevice, whose values pass through unchanged, and then the
 * HoTTAdapter translation of one GPS slot and one plain slot. Each value given to filled becomes
 * one 27-slot point set with only slot 0 set, so record 0 carries the values under test.
 */
package gde.data;

import static org.junit.Assert.assertEquals;

import com.meltetor.hott.viewer.HottDataViewer;

import gde.device.meltetor.HoTTAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordSetTest {

	/**
	 * Appends one point set per value, with the value in slot 0 and zero in every other slot.
	 */
	private static RecordSet filled(int... values) {
		RecordSet recordSet = RecordSet.getInstance(TestDevice.create());
		for (int value : values) {
			int[] points = new int[27];
			points[0] = value;
			recordSet.addPoints(points);
		}
		return recordSet;
	}

	@Test
	public void recordKeepsMinMaxAndLast() {
		Record record = filled(5000, -2500, 12000, 7000).get(0);
		// Display values here are the raw values divided by 1000: -2500 gives -2.5 and 12000 gives
		// 12.0, while getLast returns the raw 7000.
		assertEquals(-2.5, record.getMinDisplayValue(), 1e-9);
		assertEquals(12.0, record.getMaxDisplayValue(), 1e-9);
		assertEquals(7000, record.getLast());
	}

	@Test
	public void scopeModeShowsTheWindowBehindTheOffset() {
		RecordSet recordSet = filled(0, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000);
		// With 10 points and offset 7, the scope window is points 7 to 9. That gives 3 for the
		// scope size and 10 for the full size, and index 0 of the record reads point 7, which is
		// 7000.
		recordSet.setScopeModeOffset(7);
		recordSet.setScopeMode(true);
		assertEquals(3, recordSet.getRecordDataSize(false));
		assertEquals(10, recordSet.getRecordDataSize(true));
		assertEquals(7000, recordSet.get(0).get(0));
		assertEquals(9000, recordSet.get(0).get(2));
	}

	/**
	 * GPS slots hold degrees and minutes (11° 30.500' W as -11305 after the / 1000 of the callers), shown as decimal
	 * degrees; the other slots go through factor, offset and reduction of their measurement.
	 */
	@Test
	public void adapterTranslatesGpsSlotsToDecimalDegrees() {
		HoTTAdapter adapter = new HoTTAdapter(Robolectric.buildActivity(HottDataViewer.class).get());
		RecordSet recordSet = RecordSet.getInstance(adapter);
		// -11305 means 11° 30.5' W, so the result is -(11 + 30.5 / 60) = -11.508333.
		assertEquals(-11.508333, adapter.translateValue(recordSet.get(23), -11305.0), 1e-6);
		assertEquals(4.8, adapter.translateValue(recordSet.get(1), 4.8), 1e-9);
	}
}
