/*
 * Draws the static curves view of a started viewer into a bitmap and counts the pixels of exactly
 * one colour. It checks that the only visible curve appears in its set colour and that a larger
 * stroke width setting covers more pixels.
 */
package gde.ui.tab.view;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.meltetor.hott.viewer.ViewerTestBase;
import com.meltetor.hott.viewer.HottDataViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gde.data.RecordSet;

/**
 * Native graphics mode makes Canvas drawing produce real pixels for countPixels, and the
 * qualifiers fix the screen size the view is laid out in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GraphicsViewTest extends ViewerTestBase {

	@Test
	public void visibleCurveIsDrawnInItsColourWithTheSetStrokeWidth() {
		HottDataViewer activity = startViewer();
		RecordSet recordSet = RecordSet.getInstance(null);
		recordSet.clear();
		for (int i = 0; i < 20; i++) {
			int[] points = new int[recordSet.size()];
			// Record 3 cycles through 0, 1000, 2000, 3000, 4000 four times over the 20 points, so
			// the drawn curve is not flat.
			points[3] = (i % 5) * 1000;
			recordSet.addPoints(points);
		}
		for (int i = 0; i < recordSet.size(); i++)
			recordSet.get(i).setVisible(i == 3);
		recordSet.get(3).setColor(Color.MAGENTA);

		int thin = countPixels(GraphicsView.curvesView, Color.MAGENTA);
		// The width must be committed before updateStrokeWidth reads it, otherwise the second
		// count would use the old width.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("curve_stroke_width", "6").commit();
		GraphicsView.curvesView.updateStrokeWidth();
		int thick = countPixels(GraphicsView.curvesView, Color.MAGENTA);

		assertTrue("curve drawn: " + thin, thin > 0);
		assertTrue("wider stroke: " + thin + " -> " + thick, thick > thin);
	}

	private static int countPixels(GraphicsView view, int color) {
		// The bitmap takes the view's laid-out size, and createBitmap throws if the width or
		// height is zero.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == color) ++count;
		return count;
	}
}
