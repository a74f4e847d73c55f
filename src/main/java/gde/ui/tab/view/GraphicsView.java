package gde.ui.tab.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import gde.GDE;
import gde.config.Preferences;
import gde.data.Record;
import gde.data.RecordSet;

import java.util.Locale;

/**
 * Curves page: the visible records of the current record set drawn over time, each in its colour with its own scale
 * on the left or right side.
 */
public class GraphicsView extends View {
	private static final String	$CLASS_NAME		= "GraphicsView";

	/**
	 * [][0] background, [][1] frame and axis text; indexed by the curve_view_colors setting
	 */
	private static final int[][]	COLOR_SCHEMES	= new int[][] {
		  { Color.WHITE, Color.BLACK }
		, { Color.BLACK, Color.WHITE }
	};

	/**
	 * the current curves view, set by each constructor
	 */
	public static GraphicsView		curvesView;

	private final Paint						curvePaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint						axisPaint			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path						path					= new Path();
	private int										colorSchema		= 0;

	public GraphicsView(Context context) {
		super(context);
		curvesView = this;
		init();
	}

	public GraphicsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		curvesView = this;
		init();
	}

	private void init() {
		this.curvePaint.setStyle(Paint.Style.STROKE);
		this.curvePaint.setStrokeJoin(Paint.Join.ROUND);
		this.axisPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		this.updateStrokeWidth();
		this.updateColorSchema();
	}

	/**
	 * re-read the curve stroke width setting
	 */
	public void updateStrokeWidth() {
		this.curvePaint.setStrokeWidth(Preferences.getCurveStrokeWidth(getContext()) * getResources().getDisplayMetrics().density);
	}

	/**
	 * re-read the curve view colour setting
	 */
	public void updateColorSchema() {
		this.colorSchema = Preferences.getCurveViewColorSchema(getContext()) % COLOR_SCHEMES.length;
		this.axisPaint.setColor(COLOR_SCHEMES[this.colorSchema][1]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (GDE.DEBUG) Log.d($CLASS_NAME, "* ON DRAW *");
		canvas.drawColor(COLOR_SCHEMES[this.colorSchema][0]);
		RecordSet recordSet = RecordSet.getInstance(null);
		if (recordSet == null || recordSet.realSize() == 0) return;

		// scope mode shows the last scope size points only, as the map page does
		if (recordSet.isScopeMode() || recordSet.getScopeModeSize() > 0) {
			int offsetPoints = recordSet.getScopeModeSize() > 0 ? recordSet.get(0).realSize() - recordSet.getScopeModeSize() : 0;
			recordSet.setScopeModeOffset(offsetPoints < 1 ? 0 : offsetPoints);
			recordSet.setScopeMode(offsetPoints >= 1);
		}
		int size = recordSet.getRecordDataSize(false);
		if (size < 2) return;

		// one scale column per visible record on its side
		float scaleWidth = this.axisPaint.measureText("-000.0 ");
		float textHeight = this.axisPaint.getTextSize();
		int leftScales = 0, rightScales = 0;
		for (int i = 0; i < recordSet.realSize(); i++) {
			Record record = recordSet.get(i);
			if (record != null && record.isVisible()) {
				if (record.isPositionLeft())
					++leftScales;
				else
					++rightScales;
			}
		}
		float left = leftScales * scaleWidth + 2, right = getWidth() - rightScales * scaleWidth - 2, top = textHeight, bottom = getHeight() - textHeight;
		this.axisPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(left, top, right, bottom, this.axisPaint);
		this.axisPaint.setStyle(Paint.Style.FILL);

		leftScales = 0;
		rightScales = 0;
		for (int i = 0; i < recordSet.realSize(); i++) {
			Record record = recordSet.get(i);
			if (record == null || !record.isVisible()) continue;

			double[] values = new double[size];
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (int j = 0; j < size; j++) {
				values[j] = recordSet.getDevice().translateValue(record, record.get(j) / 1000.0);
				min = Math.min(min, values[j]);
				max = Math.max(max, values[j]);
			}
			if (record.isStartEndDefined()) {
				min = record.getMinDisplayValue();
				max = record.getMaxDisplayValue();
			}
			else if (record.isStartpointZero() && min > 0) {
				min = 0;
			}
			if (max - min < 1e-6) {
				max += 1;
				min -= 1;
			}

			// the scale: a line in the record colour with its max at the top and min at the bottom
			float x = record.isPositionLeft() ? left - (leftScales++ * scaleWidth) : right + (rightScales++ * scaleWidth);
			this.axisPaint.setColor(record.getColor());
			this.axisPaint.setTextAlign(record.isPositionLeft() ? Paint.Align.RIGHT : Paint.Align.LEFT);
			canvas.drawLine(x, top, x, bottom, this.axisPaint);
			float textX = record.isPositionLeft() ? x - 2 : x + 2;
			canvas.drawText(String.format(Locale.getDefault(), "%.1f", max), textX, top, this.axisPaint);
			canvas.drawText(String.format(Locale.getDefault(), "%.1f", min), textX, bottom + textHeight, this.axisPaint);

			this.path.rewind();
			for (int j = 0; j < size; j++) {
				float px = left + (right - left) * j / (size - 1);
				float py = (float) (bottom - (bottom - top) * (values[j] - min) / (max - min));
				if (j == 0)
					this.path.moveTo(px, py);
				else
					this.path.lineTo(px, py);
			}
			this.curvePaint.setColor(record.getColor());
			// defined end values may cut the curve, it stays inside the frame
			canvas.save();
			canvas.clipRect(left, top, right, bottom);
			canvas.drawPath(this.path, this.curvePaint);
			canvas.restore();
		}
		this.axisPaint.setColor(COLOR_SCHEMES[this.colorSchema][1]);
	}
}
