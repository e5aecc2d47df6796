/*
 * Maps data values linearly into the plot area, which is the bounds minus the margins, with x
 * growing right from originX and y growing up from lowerLimit. drawFrame paints the optional grid,
 * then the y axis and its labels, then the x axis and its labels; drawLine draws one data segment
 * clipped to the plot area. Each call recomputes the plot area from the config, so config changes
 * take effect on the next draw.
 */
package com.galrelin.common.graphics;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Draws a chart laid out by a ChartConfig: the grid, axes and labels, and lines given in data units.
 */
public class ChartDrawer {

	private static Rect plotArea(ChartConfig config) {
		return new Rect(config.bounds.left + config.margins.left, config.bounds.top + config.margins.top,
				config.bounds.right - config.margins.right, config.bounds.bottom - config.margins.bottom);
	}

	private static float toPixelX(float x, ChartConfig config, Rect plot) {
		float range = config.markerX - config.originX;
		// For example, with originX 0, markerX 600, a plot left edge of 50 and a width of 500, x
		// 300 maps to 50 + 0.5 × 500 = 300. A zero range puts every x on the left edge.
		return plot.left + (range == 0 ? 0 : (x - config.originX) / range * plot.width());
	}

	private static float toPixelY(float y, ChartConfig config, Rect plot) {
		float range = config.upperLimit - config.lowerLimit;
		// Pixel y grows downward, so values are measured up from the bottom; a zero range puts
		// every y on the bottom edge.
		return plot.bottom - (range == 0 ? 0 : (y - config.lowerLimit) / range * plot.height());
	}

	private static String label(ChartConfig.Axis axis, float value) {
		if (axis.timeFormat == ChartConfig.TimeFormat.MinutesSeconds) {
			// Rounded to whole seconds and split into minutes and seconds; for example, 125.4
			// gives 2 and 5.
			int seconds = Math.round(value);
			return String.format(axis.labelFormat, seconds / 60, seconds % 60);
		}
		return String.format(axis.labelFormat, value);
	}

	public static void drawFrame(Canvas canvas, ChartConfig config) {
		Rect plot = plotArea(config);

		if (config.grid != null) {
			// Copied so the dash effect does not change the caller's paint.
			Paint gridPaint = new Paint(config.grid.paint);
			if (config.grid.dashed > 0) {
				gridPaint.setPathEffect(new DashPathEffect(new float[] { config.grid.dashed, config.grid.dashed }, 0));
			}
			if (config.grid.stepX > 0) {
				// Starts one step past the origin and stops before markerX, so no grid line is
				// drawn at either end of the range.
				for (float x = config.originX + config.grid.stepX; x < config.markerX; x += config.grid.stepX) {
					float px = toPixelX(x, config, plot);
					canvas.drawLine(px, plot.top, px, plot.bottom, gridPaint);
				}
			}
			if (config.grid.stepY > 0) {
				for (float y = config.lowerLimit + config.grid.stepY; y < config.upperLimit; y += config.grid.stepY) {
					float py = toPixelY(y, config, plot);
					canvas.drawLine(plot.left, py, plot.right, py, gridPaint);
				}
			}
		}

		if (config.yAxis != null) {
			Paint paint = config.yAxis.paint;
			canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
			if (config.yAxis.labelSpacing > 0 && config.yAxis.labelFormat != null) {
				Paint text = new Paint(paint);
				text.setTextAlign(Paint.Align.RIGHT);
				int count = 0;
				// Labels start at lowerLimit and go up every labelSpacing, up to labelCount of
				// them, right-aligned at labelOffset from the plot edge and 2 px above their
				// value.
				for (float y = config.lowerLimit; y <= config.upperLimit && count < config.yAxis.labelCount;
						y += config.yAxis.labelSpacing, count++) {
					canvas.drawText(label(config.yAxis, y), plot.left + config.yAxis.labelOffset,
							toPixelY(y, config, plot) - 2, text);
				}
			}
		}

		if (config.xAxis != null) {
			Paint paint = config.xAxis.paint;
			canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
			if (config.xAxis.labelCount > 1 && config.xAxis.labelFormat != null) {
				Paint text = new Paint(paint);
				text.setTextAlign(Paint.Align.CENTER);
				// labelCount labels spread evenly over the x range; for example, 0 to 600 with 4
				// labels gives 0, 200, 400 and 600.
				float step = (config.markerX - config.originX) / (config.xAxis.labelCount - 1);
				for (int i = 0; i < config.xAxis.labelCount; i++) {
					float x = config.originX + i * step;
					// Kept 10 px inside the plot edges so centred end labels are not cut off; the
					// text sits 4 px above the bottom of the bounds.
					float px = Math.min(Math.max(toPixelX(x, config, plot), plot.left + 10), plot.right - 10);
					canvas.drawText(label(config.xAxis, x), px, config.bounds.bottom - 4, text);
				}
			}
		}
	}

	/** Draws from one data point to another, clipped to the plot area. */
	public static void drawLine(Canvas canvas, PointF from, PointF to, Paint paint, ChartConfig config) {
		Rect plot = plotArea(config);
		// Saving and restoring keeps the clip from affecting later drawing on the canvas.
		canvas.save();
		canvas.clipRect(plot);
		canvas.drawLine(toPixelX(from.x, config, plot), toPixelY(from.y, config, plot),
				toPixelX(to.x, config, plot), toPixelY(to.y, config, plot), paint);
		canvas.restore();
	}
}
