package com.galrelin.common.graphics;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Layout of a line chart: the pixel bounds and margins, and the data range shown, x from originX
 * to markerX and y from lowerLimit to upperLimit.
 */
public class ChartConfig {

	public enum TimeFormat { MinutesSeconds }

	public class Grid {
		public final Paint paint;
		/** Spacing of the grid lines in data units. */
		public float stepX, stepY;
		/** Dash length in pixels; 0 draws solid lines. */
		public int dashed;

		public Grid(Paint paint) {
			this.paint = paint;
		}
	}

	public class Axis {
		public final Paint paint;
		public int majorEvery, labelCount, decimals;
		/** Label spacing in data units; labelOffset is the room for the labels in pixels. */
		public float labelSpacing, labelOffset;
		/** With a time format, values are seconds and labelFormat takes minutes and seconds. */
		public TimeFormat timeFormat;
		public String labelFormat;

		public Axis(Paint paint) {
			this.paint = paint;
		}
	}

	public Rect bounds;
	public Rect margins = new Rect();
	public Grid grid;
	public Axis xAxis, yAxis;
	public float originX, markerX, upperLimit, lowerLimit;

	public ChartConfig(Rect bounds) {
		this.bounds = bounds;
	}
}
