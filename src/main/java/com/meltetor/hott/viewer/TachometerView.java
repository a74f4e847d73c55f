/*
 * Draws a telemetry dashboard from the newest sample of each record in the RecordSet. onDraw picks
 * portrait or landscape, decodes that orientation's background once and keeps an off-screen bitmap
 * of the same size. Every frame repaints the background into that bitmap, lets updateData_portrait
 * or updateData_landscape add text, needles and black masking rectangles, then stretches the
 * result over the view's clip bounds. All positions are written in a fixed reference space and
 * multiplied by xScale and yScale. A single Paint is shared by every step, so each step sets the
 * color, alignment and size it needs.
 */
package com.meltetor.hott.viewer;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import gde.GDE;
import gde.data.RecordSet;

/**
 * tachometer view canvas class implementation
 */	
public class TachometerView extends View {
	private static final String						$CLASS						= "TachoView";																				//$NON-NLS-1$
	
	/**
	 * Every constructor stores the new instance here, so this holds the most recently constructed
	 * view.
	 */
	public static TachometerView									tachoView;
	
	/**
	 * Reused on each draw to receive the canvas clip bounds, which become the destination
	 * rectangle for the buffered image.
	 */
	private final Rect										clipRectangle			= new Rect();
	private Bitmap												backgroundBitmap_portrait;																							// background image for graphic_template decoration
	/**
	 * Off-screen image the size of the portrait background; it stays null until the first portrait
	 * draw, and its null check decides when to decode and rescale.
	 */
	private Bitmap												bufferedBitmap_portrait;
	private Canvas												bufferedCanvas_portrait;
	
	private Bitmap												backgroundBitmap_landscape;																							// background image for graphic_template decoration
	private Bitmap												bufferedBitmap_landscape;
	private Canvas												bufferedCanvas_landscape;
	
	private Paint													paint;
	/**
	 * Default decoding options, shared by both background decodes.
	 */
	private BitmapFactory.Options					options; 
	
	/**
	 * Portrait needles, positioned in the 724 by 1142 reference space; the landscape set below
	 * uses the 1200 by 600 space.
	 */
	private TachometerConfiguration				displayRPM_portrait;
	private TachometerConfiguration				displayVolt_portrait;
	private TachometerConfiguration				displayCurrent_portrait;
	private TachometerConfiguration				displayCapacity_portrait;
	private TachometerConfiguration				displayClimb1_portrait;
	private TachometerConfiguration				displayClimb3_portrait;
	
	private TachometerConfiguration				displayRPM_landscape;
	private TachometerConfiguration				displayVolt_landscape;
	private TachometerConfiguration				displayCurrent_landscape;
	private TachometerConfiguration				displayCapacity_landscape;
	private TachometerConfiguration				displayClimb1_landscape;
	private TachometerConfiguration				displayClimb3_landscape;
	
	/**
	 * Ratio of bitmap size to reference size, applied to every drawn coordinate; a bitmap 1448
	 * wide gives 1448 / 724 = 2.0, so x 175 lands at 350. Both stay 1.0 until onDraw first creates
	 * a buffer.
	 */
	private float xScale = 1.0f, yScale = 1.0f;
	
	/**
	 * draw tachometer view constructor
	 * @param context
	 */
	public TachometerView(Context context) {
		super(context);
		tachoView = this;
		init();
	}
	
	/**
	 * draw tachometer view constructor
	 * @param context
	 * @param attrs
	 */
	public TachometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tachoView = this;
		init();
	}
	
	/**
	 * draw tachometer view constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TachometerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tachoView = this;
		init();
	}
	
	/**
	 * Sets up the shared paint and builds all twelve needle configurations; each rectangle fixes a
	 * dial's center, and half its width becomes the needle radius.
	 */
	private void init() {
		paint = new Paint();
		
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1f);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextAlign(Align.RIGHT);
		paint.setTypeface(Typeface.SERIF);
		
		options = new BitmapFactory.Options();
		
		// analog displays: bounds, min value, max value, scale angle, start angle, reverse, show value, value offset y, font size, format
		Rect r = new Rect(268, 487, 463, 682);
		// RPM sweeps 360 degrees over 0 to 10000, which is 0.036 degrees per unit; with the -90
		// start offset, a value of 2500 gives an angle of 0.
		displayRPM_portrait = new TachometerConfiguration(r, 0, 10000, 360, -90, false, true, 20, 27.0f,"%.0f");
		r = new Rect(66, 59, 261, 254);
		displayRPM_landscape = new TachometerConfiguration(r, 0, 10000, 360, -90, false, true, 20, 27.0f, "%.0f");
		
		r = new Rect(202, 74, 524, 396);
		displayVolt_portrait = new TachometerConfiguration(r, 0, 60, 288, -90, false, true, 27, 54f, "%.1f");
		r = new Rect(437, 74, 759, 396);
		displayVolt_landscape = new TachometerConfiguration(r, 0, 60, 288, -90, false, true, 27, 54f, "%.1f");
		
		r = new Rect(23, 268, 251, 496);
		displayCurrent_portrait = new TachometerConfiguration(r, 0, 100, 180, -90, false, true, 20, 27.0f, "%.0f");
		r = new Rect(258, 268, 486, 496);
		displayCurrent_landscape = new TachometerConfiguration(r, 0, 100, 180, -90, false, true, 20, 27.0f, "%.0f");
		
		r = new Rect(476, 266, 704, 494);
		// Capacity is the only dial pair with reverse set, so drawIndicator mirrors its angle as
		// 180 minus the computed angle.
		displayCapacity_portrait = new TachometerConfiguration(r, 0, 1000, 180, -90, true, true, 20, 27.0f, "%.0f");
		r = new Rect(712, 266, 940, 494);
		displayCapacity_landscape = new TachometerConfiguration(r, 0, 1000, 180, -90, true, true, 20, 27.0f, "%.0f");
		
		r = new Rect(484, 731, 620, 867);
		// Climb dials show no numeric value, so the zero font size and empty format are never
		// used; 180 degrees over -40 to 40 is 2.25 per unit, mapping -40 to -90 degrees and 40 to
		// 90 degrees.
		displayClimb1_portrait = new TachometerConfiguration(r, -40, 40, 180, 0, false, false, 20, 0.0f, "");
		r = new Rect(982, 173, 1118, 309);
		displayClimb1_landscape = new TachometerConfiguration(r, -40, 40, 180, 0, false, false, 20, 0.0f, "");
		
		r = new Rect(594, 731, 730, 867);
		// The same 180 degree sweep over -120 to 120 gives 0.75 degrees per unit.
		displayClimb3_portrait = new TachometerConfiguration(r, -120, 120, 180, 0, false, false, 20, 0.0f, "");
		r = new Rect(1090, 173, 1226, 309);
		displayClimb3_landscape = new TachometerConfiguration(r, -120, 120, 180, 0, false, false, 20, 0.0f, "");
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (HottDataViewer.DEBUG) Log.d($CLASS, "* ON DRAW * ");
		// Configuration orientation is 1 for portrait and 2 for landscape; modulo 2 this becomes 1
		// or 0, matching the ActivityInfo portrait and landscape constants. An undefined
		// orientation, 0, takes the landscape branch.
		int currentOrientation = this.getResources().getConfiguration().orientation;
		// Fills clipRectangle with the area to paint; the finished buffer is scaled into exactly
		// this rectangle.
		canvas.getClipBounds(this.clipRectangle);
		
		// Decoding happens once per orientation for the life of this view, because the buffer is
		// only created here while it is still null.
		if (this.bufferedBitmap_portrait == null && currentOrientation%2==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.backgroundBitmap_portrait = BitmapFactory.decodeResource(this.getResources(), R.drawable.tachometer_portrait, this.options);
			if (HottDataViewer.DEBUG) Log.d($CLASS, "backgroundBitmap_portrait bounds = " + this.backgroundBitmap_portrait.getWidth() + " - " + this.backgroundBitmap_portrait.getHeight());
			// RGB_565 has no alpha channel; the opaque background drawn at 0,0 covers the whole
			// buffer, so no alpha is needed.
			this.bufferedBitmap_portrait = Bitmap.createBitmap(this.backgroundBitmap_portrait.getWidth(), this.backgroundBitmap_portrait.getHeight(), Bitmap.Config.RGB_565);
			this.bufferedCanvas_portrait = new Canvas(this.bufferedBitmap_portrait);
			// Portrait coordinates are written for a 724 by 1142 reference space, so this scale
			// maps them onto the decoded size.
			this.xScale = this.backgroundBitmap_portrait.getWidth() * 1.0f / 724;
			this.yScale = this.backgroundBitmap_portrait.getHeight() * 1.0f / 1142;
		}

		if (this.bufferedBitmap_landscape == null && currentOrientation%2==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			this.backgroundBitmap_landscape = BitmapFactory.decodeResource(this.getResources(), R.drawable.tachometer_landscape, this.options);			
			if (HottDataViewer.DEBUG) Log.d($CLASS, "backgroundBitmap_landscape bounds = " + this.backgroundBitmap_landscape.getWidth() + " - " + this.backgroundBitmap_landscape.getHeight());
			this.bufferedBitmap_landscape = Bitmap.createBitmap(this.backgroundBitmap_landscape.getWidth(), this.backgroundBitmap_landscape.getHeight(),  Bitmap.Config.RGB_565);
			this.bufferedCanvas_landscape = new Canvas(this.bufferedBitmap_landscape);
			// The buffer matches the background size, so dividing its size by the 1200 by 600
			// landscape space gives the same scale as the background would.
			this.xScale = this.bufferedBitmap_landscape.getWidth() * 1.0f / 1200f;
			this.yScale = this.bufferedBitmap_landscape.getHeight() * 1.0f / 600f;
		}
		
		// The same record set feeds whichever update method runs below.
		RecordSet actualRecordSet = RecordSet.getInstance(null);
		
		if (currentOrientation%2==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// Repainting the background first erases the previous frame's needles, text and
			// rectangles; without it, old needles would stay visible under new ones.
			this.bufferedCanvas_portrait.drawBitmap(this.backgroundBitmap_portrait, 0, 0, this.paint);
			updateData_portrait(this.bufferedCanvas_portrait, actualRecordSet);
		
			canvas.drawColor(Color.BLACK);
			// A null source takes the whole buffer and a null paint uses defaults; the image is
			// stretched to the clip bounds, so its aspect ratio follows the view.
			canvas.drawBitmap(this.bufferedBitmap_portrait, null, this.clipRectangle, null);
		}
		else {
			this.bufferedCanvas_landscape.drawBitmap(this.backgroundBitmap_landscape, 0, 0, this.paint);
			updateData_landscape(this.bufferedCanvas_landscape, actualRecordSet);
			
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(this.bufferedBitmap_landscape, null, this.clipRectangle, null);
		}
	}
	
	/**
	 * update the portrait graphics with the latest record values
	 * @param canvas
	 * @param actualRecordSet
	 */
	protected void updateData_portrait(Canvas canvas, RecordSet actualRecordSet) {
		// The previous frame leaves the shared paint black with centered text from drawIndicator,
		// so color, alignment and size are reset before the first text.
		this.paint.setColor(Color.WHITE);
		this.paint.setTextAlign(Align.RIGHT);
		this.paint.setTextSize(27 * GDE.densityMultiplier);
		
		// Each value is the newest sample, at index realSize() - 1, divided by 1000; integer
		// division truncates, so 12999 shows as 12.
		int displayValueInt = actualRecordSet.get(0).get(actualRecordSet.get(0).realSize() - 1) / 1000;
		canvas.drawText(String.format("%d %s", displayValueInt, actualRecordSet.get(0).getUnit()), 175 * this.xScale, 45 * this.yScale, this.paint);
		// Dividing by 1000.0 keeps the fraction, so 12340 becomes 12.34 and prints as 12.3.
		double displayValueDouble = actualRecordSet.get(1).get(actualRecordSet.get(1).realSize() - 1) / 1000.0;
		canvas.drawText(String.format("%.1f %s", displayValueDouble, actualRecordSet.get(1).getUnit()), 175 * this.xScale, 80 * this.yScale, this.paint);
		displayValueInt = actualRecordSet.get(2).get(actualRecordSet.get(2).realSize() - 1) / 1000;
		canvas.drawText(String.format("%d %s", displayValueInt, actualRecordSet.get(2).getUnit()), 175 * this.xScale, 115 * this.yScale, this.paint);
		
		// This value of record 13 stays in displayValueInt and later sets the voltage rectangle.
		displayValueInt = actualRecordSet.get(13).get(actualRecordSet.get(13).realSize() - 1) / 1000;
		canvas.drawText(String.format("%d %s", displayValueInt, actualRecordSet.get(13).getUnit()), 375 * this.xScale, 947 * this.yScale, this.paint);
		// Four times the normal text size for the large reading of record 6, still drawn right
		// aligned.
		paint.setTextSize(27 * GDE.densityMultiplier * 4);
		canvas.drawText(String.format("%d", actualRecordSet.get(6).get(actualRecordSet.get(6).realSize() - 1) / 1000), 310 * this.xScale, 836 * this.yScale, this.paint);
		
		// Needles take float values divided by 1000, so fractions move the needle; each call
		// leaves the paint red.
		displayRPM_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(8).get(actualRecordSet.get(8).realSize() - 1) / 1000.0f);
		displayVolt_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(9).get(actualRecordSet.get(9).realSize() - 1) / 1000.0f);
		displayCurrent_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(10).get(actualRecordSet.get(10).realSize() - 1) / 1000.0f);
		displayCapacity_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(11).get(actualRecordSet.get(11).realSize() - 1) / 1000.0f);
		displayClimb1_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(3).get(actualRecordSet.get(3).realSize() - 1) / 1000.0f);
		displayClimb3_portrait.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(4).get(actualRecordSet.get(4).realSize() - 1) / 1000.0f);
		
		// Each black rectangle runs from the left edge that calcLeftAndCheck returns to the bar's
		// right end, so a larger value leaves more of the background to its left uncovered.
		paint.setColor(Color.BLACK);
		// For example, a value of 250 gives 220 + 282 * 250 / 500 = 361.
		int offset_actual = calcLeftAndCheck(displayValueInt, 220, 502, 500); //voltage
		canvas.drawRect(offset_actual*this.xScale, 976*this.yScale, 502*this.xScale, 1010*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(14).get(actualRecordSet.get(14).realSize() - 1) / 1000, 19, 176, 100); //current
		canvas.drawRect(offset_actual*this.xScale, 1094*this.yScale, 176*this.xScale, 1118*this.yScale, paint);
		
		// Record 15 is divided by 10 and offset by 300 before scaling over 120; a raw 3600 gives
		// 60, then 19 + 157 * 60 / 120 = 97.5, truncated to 97. Results at or below 300 leave the
		// left edge at 19.
		offset_actual = calcLeftAndCheck((actualRecordSet.get(15).get(actualRecordSet.get(15).realSize() - 1) / 10) - 300, 19, 176, 120); //height
		canvas.drawRect(offset_actual*this.xScale, 1000*this.yScale, 176*this.xScale, 1024*this.yScale, paint);
		
		// The tx and rx values below share one bar span, 544 to 708, on a 0 to 100 range.
		offset_actual = calcLeftAndCheck(actualRecordSet.get(18).get(actualRecordSet.get(18).realSize() - 1) / 1000, 544, 708, 100); //tx volt
		canvas.drawRect(offset_actual*this.xScale, 979*this.yScale, 708*this.xScale, 998*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(19).get(actualRecordSet.get(19).realSize() - 1) / 1000, 544, 708, 100); // tx power
		canvas.drawRect(offset_actual*this.xScale, 1018*this.yScale, 708*this.xScale, 1040*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(16).get(actualRecordSet.get(16).realSize() - 1) / 1000, 544, 708, 100); // rx volt
		canvas.drawRect(offset_actual*this.xScale, 1061*this.yScale, 708*this.xScale, 1082*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(17).get(actualRecordSet.get(17).realSize() - 1) / 1000, 544, 708, 100); // rx power
		canvas.drawRect(offset_actual*this.xScale, 1103*this.yScale, 708*this.xScale, 1124*this.yScale, paint);
}

	
	/**
	 * update the landscape graphics with the latest record values
	 * @param canvas
	 * @param actualRecordSet
	 */
	protected void updateData_landscape(Canvas canvas, RecordSet actualRecordSet) {
		// Follows the same sequence as the portrait update, with positions in the 1200 by 600
		// space and the same record indices, so both orientations show the same values.
		this.paint.setColor(Color.WHITE);
		this.paint.setTextAlign(Align.RIGHT);
		this.paint.setTextSize(27 * GDE.densityMultiplier);
		
		int displayValueInt = actualRecordSet.get(0).get(actualRecordSet.get(0).realSize() - 1) / 1000;
		canvas.drawText(String.format("%d %s", displayValueInt, actualRecordSet.get(0).getUnit()), 445 * this.xScale, 54 * this.yScale, this.paint);
		double displayValueDouble = actualRecordSet.get(1).get(actualRecordSet.get(1).realSize() - 1) / 1000.0;
		canvas.drawText(String.format("%.1f %s", displayValueDouble, actualRecordSet.get(1).getUnit()), 675 * this.xScale, 488 * this.yScale, this.paint);
		displayValueInt = actualRecordSet.get(2).get(actualRecordSet.get(2).realSize() - 1) / 1000;
		canvas.drawText(String.format("%d %s", displayValueInt, actualRecordSet.get(2).getUnit()), 675 * this.xScale, 522 * this.yScale, this.paint);
		
		displayValueInt = actualRecordSet.get(13).get(actualRecordSet.get(13).realSize() - 1) / 1000;
		canvas.drawText(String.format("%d %s", displayValueInt, actualRecordSet.get(13).getUnit()), 397 * this.xScale, 582 * this.yScale, this.paint);
		paint.setTextSize(27 * GDE.densityMultiplier * 4);
		canvas.drawText(String.format("%d", actualRecordSet.get(6).get(actualRecordSet.get(6).realSize() - 1) / 1000), 1120 * this.xScale, 125 * this.yScale, this.paint);
		
		displayRPM_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(8).get(actualRecordSet.get(8).realSize() - 1) / 1000.0f);
		displayVolt_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(9).get(actualRecordSet.get(9).realSize() - 1) / 1000.0f);
		displayCurrent_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(10).get(actualRecordSet.get(10).realSize() - 1) / 1000.0f);
		displayCapacity_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(11).get(actualRecordSet.get(11).realSize() - 1) / 1000.0f);
		displayClimb1_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(3).get(actualRecordSet.get(3).realSize() - 1) / 1000.0f);
		displayClimb3_landscape.drawIndicator(canvas, this.paint, this.xScale, this.yScale, actualRecordSet.get(4).get(actualRecordSet.get(4).realSize() - 1) / 1000.0f);
		
		paint.setColor(Color.BLACK);
		// As in portrait, displayValueInt still holds record 13 here.
		int offset_actual = calcLeftAndCheck(displayValueInt, 428, 710, 500); //voltage
		canvas.drawRect(offset_actual*this.xScale, 557*this.yScale, 710*this.xScale, 583*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(14).get(actualRecordSet.get(14).realSize() - 1) / 1000, 36, 193, 100); //current
		canvas.drawRect(offset_actual*this.xScale, 550*this.yScale, 193*this.xScale, 574*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck((actualRecordSet.get(15).get(actualRecordSet.get(15).realSize() - 1) / 10) - 300, 36, 193, 120); //height
		canvas.drawRect(offset_actual*this.xScale, 456*this.yScale, 193*this.xScale, 480*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(18).get(actualRecordSet.get(18).realSize() - 1) / 1000, 1003, 1164, 100); //tx volt
		canvas.drawRect(offset_actual*this.xScale, 434*this.yScale, 1165*this.xScale, 454*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(19).get(actualRecordSet.get(19).realSize() - 1) / 1000, 1003, 1164, 100); // tx power
		canvas.drawRect(offset_actual*this.xScale, 475*this.yScale, 1165*this.xScale, 495*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(16).get(actualRecordSet.get(16).realSize() - 1) / 1000, 1003, 1164, 100); // rx volt
		canvas.drawRect(offset_actual*this.xScale, 518*this.yScale, 1165*this.xScale, 538*this.yScale, paint);
		
		offset_actual = calcLeftAndCheck(actualRecordSet.get(17).get(actualRecordSet.get(17).realSize() - 1) / 1000, 1003, 1164, 100); // rx power
		canvas.drawRect(offset_actual*this.xScale, 559*this.yScale, 1165*this.xScale, 579*this.yScale, paint);
	}
	
	/**
	 * calculate offset and check if in range
	 * @param value
	 * @param min
	 * @param max
	 * @param range
	 * @return
	 */
	protected int calcLeftAndCheck(int value, int min, int max, int range) {
		// Maps value linearly from 0..range onto min..max and truncates toward zero; value 50 with
		// min 36, max 193 and range 100 gives 36 + 157 * 0.5 = 114.5, returned as 114.
		int offset_actual = (int) (min  + (max - min) * value * 1.0 / range);
		// Clamping keeps the edge within the bar: negative values give min, and values beyond
		// range give max, so the rectangle has zero width.
		if (offset_actual < min) offset_actual = min;
		if (offset_actual > max) offset_actual = max;
		return offset_actual;
	}
}
