/*
 * Draws a blue arrowhead and a red line from its centre to its tip, sized from the canvas clip
 * bounds. The direction is the difference of two int fields in degrees, measured clockwise from
 * straight up.
 */
package com.meltetor.hott.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class SearchView extends View
{
	final static String	CLASS	= "SearchView";

	Rect	rect;
	Paint		paint;
	Path		path;
	/**
	 * Degrees. onDraw points the shape at angle minus movementAngle, so equal values point
	 * straight up.
	 */
	int			angle;
	int			movementAngle;

	public SearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.rect = new Rect();
		this.paint = new Paint();
		this.path = new Path();
		this.angle = 0;
		this.movementAngle = 0;
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		this.paint.setColor(Color.WHITE);
		this.paint.setAntiAlias(true);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (HottDataViewer.DEBUG) Log.d(CLASS, "* ON DRAW *");
		// Only rect.right is read. Half of it becomes both the radius and the centre's x and y, so
		// a right edge of 200 gives centre (100, 100) and radius 100.
		canvas.getClipBounds(this.rect);
		this.paint.setColor(Color.BLUE);
		this.path.reset();
		int beamAngle = this.angle - this.movementAngle;
		float radius = this.rect.right / 2.0f;
		float x = radius;
		float y = radius;
		// Tip of the shape. With x from sin and y from minus cos, 0 degrees points up and angles
		// turn clockwise on the downward screen y axis. For example, beamAngle 90 with radius 100
		// puts the tip at (200, 100).
		this.path.moveTo((float) (x + radius * Math.sin(beamAngle * 2 * Math.PI / 360)),	(float) (y - radius * Math.cos(beamAngle * 2 * Math.PI / 360)));
		// The two back corners lie on the same circle 130 degrees either side of the tip. The path
		// runs through the centre between them, which gives a notched arrowhead.
		this.path.lineTo((float) (x + radius * Math.sin((beamAngle + 130) * 2 * Math.PI / 360)), (float) (y - radius * Math.cos((beamAngle + 130) * 2 * Math.PI / 360)));
		this.path.lineTo(x, y);
		this.path.lineTo((float) (x + radius * Math.sin((beamAngle - 130) * 2 * Math.PI / 360)), (float) (y - radius * Math.cos((beamAngle - 130) * 2 * Math.PI / 360)));
		this.path.close();
		canvas.drawPath(this.path, this.paint);
		// Drawn after the filled path so the red line shows on top, from the centre to the same
		// tip point.
		this.paint.setColor(Color.RED);
		canvas.drawLine(x, y, (float) (x + radius * Math.sin(beamAngle * 2 * Math.PI / 360)), (float) (y - radius * Math.cos(beamAngle * 2 * Math.PI / 360)), this.paint);
	}
}
