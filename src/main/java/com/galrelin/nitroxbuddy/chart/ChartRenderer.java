/*
 * Draws gas readings as line charts on a bitmap and can overlay a marker line or a line taken from
 * a calibration result. configure must run first: it builds the chart geometry, the axis limits
 * and every paint that the drawing methods read. All public render methods end in drawSeries.
 * drawSeries either starts a new bitmap with a background and frame, or draws onto a bitmap passed
 * back in. renderAll uses the second path to place several series end to end on one image.
 */
package com.galrelin.nitroxbuddy.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;

import com.galrelin.common.graphics.BitmapCreator;
import com.galrelin.common.graphics.ChartConfig;
import com.galrelin.common.graphics.ChartDrawer;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;

import java.util.List;

public class ChartRenderer {
	
	/**
	 * Stays null until configure runs. Every drawing method reads it without a null check; only
	 * setMarkerPosition guards against null.
	 */
	private ChartConfig chartConfig;

	private Paint linePaint;

	private Paint oxygenPaint;

	private Paint markerPaint;

	private Paint backgroundPaint;

	/**
	 * The three CO paints mark levels below 2, from 2 up to 4, and 4 or more, as compared in
	 * drawSeries.
	 */
	private Paint coPaintLow;

	private Paint coPaintMid;

	private Paint coPaintHigh;

	private Paint millivoltPaint;
	
	/**
	 * When canvasBitmap is null, a fresh chart is built. Otherwise lines are added to the given
	 * bitmap and the same bitmap is returned. profileOffset shifts every x value to the right.
	 * Readings of different gas types can be mixed in one list: each type is drawn as its own
	 * polyline through its readings, in list order.
	 */
	private Bitmap drawSeries(List<GasReading> profileSeries, Context context, boolean useOptionalLineColor, Bitmap canvasBitmap, int profileOffset) {
		Canvas canvas = null;
		if (canvasBitmap != null) {
			canvas = new Canvas(canvasBitmap);
		} else {
			// The new bitmap is sized to the configured bounds, so configure must have been
			// called.
			canvasBitmap = BitmapCreator.createBitmap(chartConfig.bounds.width(), chartConfig.bounds.height());
			
			canvas = new Canvas(canvasBitmap);
			
			// draw our chart
			canvas.drawPaint(backgroundPaint);
			ChartDrawer.drawFrame(canvas, chartConfig);
		}
		
		// A null or empty series still yields a bitmap with only the background and frame.
		int count = profileSeries == null ? 0 : profileSeries.size();
		if (count > 0) {
			// Types are drawn one after another in GasType order, so a later type paints over an
			// earlier one where their lines cross.
			for (GasType gasType : GasType.values()) {
				// find first point of this gas's sensor data
				int index = 0;
				GasReading anchor = null;
				for (; index < count; index++) {
					if (profileSeries.get(index).type == gasType) {
						// The post-increment starts the drawing loop just past the anchor, so the
						// first reading is never paired with itself.
						anchor = profileSeries.get(index++);
						break;
					}
				}
				if (anchor == null) {
					continue;
				}
				// render it
				float startXaxis = anchor.time;
				Paint useThisPaint = null;
				if (gasType == GasType.Oxygen ) {
					if (useOptionalLineColor) {
						useThisPaint = oxygenPaint;
					} else {
						useThisPaint = linePaint;
					}
				} else if (gasType == GasType.CarbonMonoxide) {
					// This first CO paint is replaced for each segment further down, based on both
					// of its ends.
					if (anchor.mix < 2.0f) {
						useThisPaint = coPaintLow;
					} else if (anchor.mix < 4.0f) {
						useThisPaint = coPaintMid;
					} else {
						useThisPaint = coPaintHigh;
					}
				} else if (gasType == GasType.Millivolts) {
					useThisPaint = millivoltPaint;
				} else {
					useThisPaint = linePaint;
				}
				for (; index < count; index++) {
					if (profileSeries.get(index).type != gasType) {
						continue;
					}
					GasReading next = profileSeries.get(index);
					// The absolute value places readings at a positive x even when their time
					// is below the anchor's.
					float dx = Math.abs(next.time - startXaxis);
					// x is measured from the first reading of this type, so the first segment
					// starts at x = 0 plus profileOffset.
					float prevDx = Math.abs(anchor.time - startXaxis);
					float dy = 0;
					float prevDy = 0;
					if (gasType == GasType.Oxygen) {
						dy = next.mix * 100;
						prevDy = anchor.mix * 100;
					} else if (gasType == GasType.CarbonMonoxide) {
						// Oxygen fractions become percent, e.g. 0.32 gives 32. CO is multiplied by
						// 10. When this preference is off, the value is rounded first, e.g. 3.4
						// gives 30 instead of 34.
						if (AppPreferences.isCooTwoPpmResolution(context)) {
							dy = next.mix * 10;
							prevDy = anchor.mix * 10;
						} else {
							dy = Math.round(next.mix) * 10;
							prevDy = Math.round(anchor.mix) * 10;
						}
						
						// The worse end sets the colour, e.g. ends of 1.5 and 2.5 give a maximum
						// of 2.5 and so the mid paint.
						float maxValue = Math.max(next.mix, anchor.mix);
						if (maxValue < 2.0f) {
							useThisPaint = coPaintLow;
						} else if (maxValue < 4.0f) {
							useThisPaint = coPaintMid;
						} else {
							useThisPaint = coPaintHigh;
						}
					} else {
						dy = next.mix;
						prevDy = anchor.mix;
					}
					// A segment with both ends at or below the lower limit is skipped. The anchor
					// still moves forward so the next segment starts from this reading.
					if (dy <= chartConfig.lowerLimit && prevDy <= chartConfig.lowerLimit) {
						anchor = next;
						continue;
					}
					
					// Only the top is clamped, e.g. 120 becomes 100. A value under the lower limit
					// is drawn as it is when the other end is above the limit.
					if (dy > chartConfig.upperLimit) dy = chartConfig.upperLimit;
					if (prevDy > chartConfig.upperLimit) prevDy = chartConfig.upperLimit;
					
					// profileOffset is added to both ends, so a later series in renderAll starts
					// where the previous ones ended.
					ChartDrawer.drawLine(canvas, new PointF(prevDx + profileOffset, prevDy), new PointF(dx + profileOffset, dy), useThisPaint, chartConfig);
					anchor = next;
				}
			}
		}
		
		return canvasBitmap;
	}
	
	public Bitmap render(List<GasReading> profileSeries, Context context) {
		return renderHighlighted(profileSeries, context, false);
	}
	
	public Bitmap renderHighlighted(List<GasReading> profileSeries, Context context, boolean useOptionalLineColor) {
		return drawSeries(profileSeries, context, useOptionalLineColor, null, 0);
	}
	
	public Bitmap renderWithAmbient(List<GasReading> profileSeries, CalibrationResult calibration, Context context) {
		
		// The chart comes from render, with normal oxygen colouring; the calibration line is drawn
		// over it afterwards.
		Bitmap bitmap = render(profileSeries, context);
		
		if (bitmap != null) {
			// draw ambient levels line
			if (calibration != null) {
				Canvas canvas = new Canvas(bitmap);
				
				// The line runs from originX to markerX. Its two y values are the calibration
				// offset and slope, each divided by 1000.
				ChartDrawer.drawLine(
						canvas,
						new PointF(chartConfig.originX, calibration.offset / 1000),
						new PointF(chartConfig.markerX, calibration.slope / 1000),
						markerPaint, chartConfig
						);
			}
		}
		
		// return result
		return bitmap;
	}
	
	/**
	 * Updates the chartConfig object with a new marker X position.
	 * 
	 * @param markerX
	 */
	public void setMarkerPosition(int markerX) {
		if (chartConfig != null) {
			chartConfig.markerX = markerX;
		}
	}
	
	/**
	 * Configures width, height and X axis range of this ChartRenderer
	 * 
	 * @param width
	 * @param height
	 * @param lastX
	 */
	public void configure(int width, int height, float lastX) {
		// initialize chart and color parameters
		chartConfig = new ChartConfig(new Rect(0, 0, width, height));
		// The margins give the left and bottom edges more room than the top and right, e.g. 20
		// versus 5.
		chartConfig.margins = new Rect(20, 5, 5, 20);
		
		final float gridStepX = 10f;
		final int gridDashed = 0;
		
		Paint gridPaint = new Paint();
		
		int gridColor = Color.argb(128, 255, 255, 255);  
		gridPaint.setColor(gridColor);
		
		gridPaint.setStrokeWidth(1);
		
		Paint axisPaint = new Paint();
		axisPaint.setColor(Color.WHITE);
		axisPaint.setStrokeWidth(1);
		
		chartConfig.grid = chartConfig.new Grid(gridPaint);
		chartConfig.xAxis = chartConfig.new Axis(axisPaint);
		chartConfig.yAxis = chartConfig.new Axis(axisPaint);
		
		chartConfig.xAxis.majorEvery = 1;
		chartConfig.xAxis.labelCount = 3;
		chartConfig.xAxis.timeFormat = ChartConfig.TimeFormat.MinutesSeconds;
		chartConfig.xAxis.decimals = 3;
		chartConfig.xAxis.labelSpacing = 10;
		chartConfig.originX = 0;
		// The marker x is the end of the x range, which renderBitmap sets to the summed series
		// length.
		chartConfig.markerX = lastX;
		
		final int yMajorGrid = 4;
		final int yLabels = 12;
		final float yLabelOffset = 30;
		final int yDecimals = 1;
		
		
		// drawSeries clamps values to upperLimit and skips segments at or below lowerLimit.
		// drawMarker uses both limits as the marker's y ends.
		final float upperLimit = 100.0f;	// 100%
		final float lowerLimit = 0.0f;		// min to show on chart
		
		
		final float labelSpacing = 20f;
		
		chartConfig.yAxis.majorEvery = yMajorGrid;
		chartConfig.yAxis.labelCount = yLabels;
		chartConfig.yAxis.labelOffset = yLabelOffset;
		chartConfig.yAxis.decimals = yDecimals;
		chartConfig.yAxis.labelSpacing = labelSpacing;
		
		chartConfig.upperLimit = upperLimit;
		chartConfig.lowerLimit = lowerLimit;
		
		chartConfig.grid.stepX = gridStepX;
		// The horizontal grid spacing matches the y label spacing of 20.
		chartConfig.grid.stepY = labelSpacing;
		chartConfig.grid.dashed = gridDashed;
		// With yDecimals = 1, this builds "%.1f".
		chartConfig.yAxis.labelFormat = "%." + yDecimals + "f";
		chartConfig.xAxis.labelFormat = "%d:%02d";
		
		// profile background color
		backgroundPaint = new Paint();
		backgroundPaint.setDither(true);
		// The gradient runs vertically from black at the top to dark gray at the bottom, clamped
		// past the bitmap height.
		Shader backgroundShader = new LinearGradient(
				0, 0, 0, height, 
				new int[] {
					Color.rgb(0, 0, 0),		// black
					Color.rgb(50, 50, 50),	// gray
				}, new float[] {
					0.0f,
					1.0f,
				}, 
				Shader.TileMode.CLAMP);
		backgroundPaint.setShader(backgroundShader);
		
		// oxygen (in green)
		linePaint = new Paint();
		// linePaint draws oxygen by default and any gas type that has no paint of its own.
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(4f);
		
		// oxygen (in orange)
		oxygenPaint = new Paint();
		oxygenPaint.setColor(Color.rgb(0xFF, 0xC3, 0x00));	// HEX#FFC300
		oxygenPaint.setStrokeWidth(4f);
		
		// marker (in pink)
		markerPaint = new Paint();
		markerPaint.setColor(Color.MAGENTA);
		markerPaint.setStrokeWidth(3f);
		
		// CO level 0 - 2
		coPaintLow = new Paint();
		coPaintLow.setColor(Color.rgb(0xEE, 0xEE, 0xEE));	//HEX#EEEEEE
		coPaintLow.setStrokeWidth(5f);
		
		// CO level 2 - 4
		coPaintMid = new Paint();
		coPaintMid.setColor(Color.rgb(0xF3, 0x9C, 0x12));	// HEX#F39C12
		coPaintMid.setStrokeWidth(5f);
		
		// CO level red >= 4
		coPaintHigh = new Paint();
		coPaintHigh.setColor(Color.RED);
		coPaintHigh.setStrokeWidth(5f);
		
		// millivolts
		millivoltPaint = new Paint();
		millivoltPaint.setColor(Color.rgb(0xB9, 0xFF, 0x70));
		millivoltPaint.setStrokeWidth(3.0f);
	}
	
	/**
	 * Draws a line from (originX, lowerLimit) to (markerX, upperLimit) in the marker paint. A null
	 * bitmap is ignored.
	 */
	public void drawMarker(Bitmap bitmap) {
		if (bitmap == null)
			return;
		
		Canvas canvas = new Canvas(bitmap);
		ChartDrawer.drawLine(canvas, new PointF(chartConfig.originX, chartConfig.lowerLimit), new PointF(chartConfig.markerX, chartConfig.upperLimit), markerPaint, chartConfig);
	}

	/**
	 * Draws the series end to end on one bitmap. Each later series is shifted right by the sum of
	 * the last times of all earlier series, e.g. 60 and 45 put the third series at 105. Oxygen
	 * in odd-numbered series uses oxygenPaint so neighbours alternate colour. The outer list must
	 * not be empty, and every series but the last needs at least one reading.
	 */
	public Bitmap renderAll(List<List<GasReading>> profileSeries, Context context) {
		// The first series makes a new bitmap with background and frame. Later series are drawn
		// onto it.
		Bitmap bitmap = render(profileSeries.get(0), context);
		float profileOffset = 0;

		for (int index = 1; index < profileSeries.size(); index++) {
			// This is the last reading in list order of the previous series, whatever its gas
			// type.
			GasReading lastReading = profileSeries.get(index-1).get(profileSeries.get(index-1).size()-1);
			profileOffset += lastReading.time;
			// The offset is truncated to an int for each call, e.g. a total of 105.8 is drawn at
			// 105.
			bitmap = drawSeries(profileSeries.get(index), context, index % 2 == 1, bitmap, (int) profileOffset);
		}
		
		return bitmap;
	}

	/**
	 * Like renderWithAmbient, but the calibration line is drawn over the combined multi-series
	 * chart.
	 */
	public Bitmap renderAllWithAmbient(List<List<GasReading>> profileSeries, CalibrationResult calibration, Context context) {
		
		Bitmap bitmap = renderAll(profileSeries, context);
		
		if (bitmap != null) {
			// draw ambient levels line
			if (calibration != null) {
				Canvas canvas = new Canvas(bitmap);
				
				ChartDrawer.drawLine(
						canvas,
						new PointF(chartConfig.originX, calibration.offset / 1000),
						new PointF(chartConfig.markerX, calibration.slope / 1000),
						markerPaint, chartConfig
						);
			}
		}
		
		// return result
		return bitmap;
	}
	
}
