package com.meltetor.hott.viewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import gde.GDE;

/**
 * helper class to configure analog display values
 */
public class TachometerConfiguration {
	/**
	 * Only drawIndicator reads this. When set, the needle angle is mirrored so the needle turns
	 * the other way.
	 */
	protected boolean					isReverse						= false;														//scale start left or right
	protected float										minScaleValue;
	protected float										maxScaleValue;
	/**
	 * Holds the value span, max minus min. It is not the sweep angle passed to initialize.
	 */
	protected int											rangeScaleValue;
	protected int											startOffsetAngle;
	protected boolean									isDisplayDecimal;
	protected int											displayOffsetY;
	protected int											graphCenterX;
	protected int											graphCenterY;
	protected float										fontSize;
	protected String									valueFormatString;
	protected float										indicatorLength;
	protected float										indicatorWidth;
	protected float										inicatorOutsideRadius;
	/**
	 * Degrees of needle travel per unit of value. Example: 360 degrees over 0..10000 gives 0.036.
	 */
	protected float										stepAnglePerValue;
	
	protected Point										pt_1								= new Point();
	protected Point										pt_2								= new Point();
	protected Point										pt_3								= new Point();
	protected Point										pt_4								= new Point();
	
	protected Path										path								= new Path();
	
	/**
	 * constructor to initialize the display configuration values
	 * @param newRectangle
	 * @param newMinScaleValue
	 * @param newMaxScaleValue
	 * @param newScaleAngle
	 * @param newStartOffsetAngle
	 * @param newIsReverse
	 * @param newIsDisplayDecimal
	 * @param newDisplayOffsetY
	 * @param newFontSize
	 * @param newValueFormatString
	 */
	public TachometerConfiguration(Rect newRectangle, int newMinScaleValue, int newMaxScaleValue, int newScaleAngle,
			int newStartOffsetAngle, boolean newIsReverse, boolean newIsDisplayDecimal, int newDisplayOffsetY, float newFontSize,
			String newValueFormatString) {
		initialize(newRectangle, newMinScaleValue, newMaxScaleValue, newScaleAngle, newStartOffsetAngle, newIsReverse,
				newIsDisplayDecimal, newDisplayOffsetY, newFontSize, newValueFormatString);
	}
	
	/**
	 * to initialize the display configuration values
	 * @param rect
	 * @param minScaleValue
	 * @param maxScaleValue
	 * @param scaleAngle
	 * @param startOffsetAngle
	 * @param newIsReverse
	 * @param isDisplayDecimal
	 * @param displayOffsetY
	 * @param fontSize
	 * @param formatString
	 */
	public void initialize(Rect rect, int minScaleValue, int maxScaleValue, int scaleAngle, int startOffsetAngle,
			boolean newIsReverse, boolean isDisplayDecimal, int displayOffsetY, float fontSize, String formatString) {
		this.graphCenterX = rect.centerX();
		this.graphCenterY = rect.centerY();
		// width() / 2 is integer division, so an odd width loses half a pixel: width 195 gives
		// radius 97.
		this.inicatorOutsideRadius = rect.width() / 2;
		// The needle is a triangle. Its base sits at 67% of the radius, its tip reaches the rim,
		// and the base half-width is the radius / 15.
		this.indicatorLength = 0.67f * this.inicatorOutsideRadius;
		this.indicatorWidth = this.inicatorOutsideRadius / 15;
		this.minScaleValue = minScaleValue;
		this.maxScaleValue = maxScaleValue;
		this.rangeScaleValue = maxScaleValue - minScaleValue;
		// The scaleAngle parameter is the sweep angle in degrees. Dividing it by the value
		// span gives degrees per unit, e.g. 288 / 60 = 4.8. Min and max must differ, or the step
		// becomes infinite or NaN.
		this.stepAnglePerValue = 1.0f * scaleAngle / this.rangeScaleValue;
		this.startOffsetAngle = startOffsetAngle;
		this.isReverse = newIsReverse;
		this.isDisplayDecimal = isDisplayDecimal;
		this.displayOffsetY = displayOffsetY;
		this.fontSize = fontSize * GDE.densityMultiplier;
		this.valueFormatString = formatString;
	}
	
	/**
	 * main draw method for the analog indicator
	 * @param canvas
	 * @param paint
	 * @param xScale
	 * @param yScale
	 * @param value
	 */
	public void drawIndicator(Canvas canvas, Paint paint, float xScale, float yScale, float value) {
		// The paint's color, alignment and text size stay changed for the caller.
		if (this.isDisplayDecimal) {
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(this.fontSize);
			// Adding half the font size to the baseline sets the text roughly centred on the
			// offset point.
			canvas.drawText(String.format(this.valueFormatString, value), this.graphCenterX * xScale, (this.graphCenterY + this.displayOffsetY) * yScale + this.fontSize/2,
					paint);
		}
		
		paint.setColor(Color.RED);
		float currentValue = value;
		// Values above max wrap round instead of pinning: with max 10000, 10500 becomes 499.
		// Values below min are pinned to min.
		if (currentValue > this.maxScaleValue) currentValue = (currentValue-1)%this.maxScaleValue;
		if (currentValue < this.minScaleValue) currentValue = this.minScaleValue;
		// The angle is measured from value zero, not from min. For -40..40 over 180 degrees, -40
		// gives -90 and 40 gives +90.
		float displayAngle = (this.stepAnglePerValue * currentValue) + this.startOffsetAngle;
		// The path field is reused on every call, so old segments must be cleared first.
		path.reset();
		if (this.isReverse) {
			// Mirrors the angle about the vertical axis, so larger values turn the needle the
			// other way.
			displayAngle = 180 - displayAngle;
		}
		
		// indicator points: tip, base, left and right of base
		double angle = displayAngle * 0.017452778f;
		double deltaX = this.inicatorOutsideRadius * xScale * Math.cos(angle);
		double deltaY = this.inicatorOutsideRadius * yScale * Math.sin(angle);
		pt_1.x = (int) (this.graphCenterX*xScale - deltaX);
		pt_1.y = (int) (this.graphCenterY*yScale - deltaY);
		
		angle = displayAngle * 0.017452778f;
		deltaX = this.indicatorLength * xScale * Math.cos(angle);
		deltaY = this.indicatorLength * yScale * Math.sin(angle);
		pt_2.x = (int) (this.graphCenterX*xScale - deltaX);
		pt_2.y = (int) (this.graphCenterY*yScale - deltaY);
		
		// Turning by 90 degrees either way gives the two base corners, perpendicular to the
		// needle.
		angle = (displayAngle - 90) * 0.017452778f;
		deltaX = this.indicatorWidth * xScale * Math.cos(angle);
		deltaY = this.indicatorWidth * yScale * Math.sin(angle);
		pt_3.x = (int) (pt_2.x - deltaX);
		pt_3.y = (int) (pt_2.y - deltaY);
		
		angle = (displayAngle + 90) * 0.017452778f;
		deltaX = this.indicatorWidth * xScale * Math.cos(angle);
		deltaY = this.indicatorWidth * yScale * Math.sin(angle);
		pt_4.x = (int) (pt_2.x - deltaX);
		pt_4.y = (int) (pt_2.y - deltaY);
		
		// The path runs base corner, tip, base corner; filling it closes the base edge.
		path.moveTo(pt_3.x, pt_3.y); // <-- starting from here
		path.lineTo(pt_1.x, pt_1.y);
		path.lineTo(pt_4.x, pt_4.y);
		
		canvas.drawPath(path, paint);
	}
}
