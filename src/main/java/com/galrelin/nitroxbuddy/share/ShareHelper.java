/*
 * Static helpers for sharing a log: a plain-text summary, a short description, and a PNG chart
 * saved to external storage. The storage directory is picked on first use and kept in static
 * fields for the rest of the process. saveProfileImage checks permission and storage state, and
 * gets its image from renderBitmap. renderBitmap feeds every profile set to a ChartRenderer
 * configured at 640 by 640.
 */
package com.galrelin.nitroxbuddy.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;

import com.galrelin.common.math.UnitConversions;
import com.galrelin.common.util.Clock;
import com.galrelin.common.util.PermissionChecker;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.chart.ChartRenderer;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.GasReading;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ShareHelper {
	
	/**
	 * Only meaningful once cacheResolved is true.
	 */
	private static File cacheDir;
	
	private static String profileDirTemplate = "Android/data/$PACKAGE$/profileimage";
	
	private static boolean cacheResolved = false;
	
	/**
	 * Returns null for a null log. Lines are separated by CRLF. Calibrations list each point's x
	 * as a percent joined by " - ". Analyses add the mix, date, an optional tank block and
	 * optional computed limits. Any other type yields only the title line.
	 */
	public static String buildShareText(NitroxBuddyLog log, boolean includeDetails, Context context) {
		if (log == null)
			return null;
		
		final StringBuilder sb = new StringBuilder();
		sb.append(log.getTitle()); 
		sb.append("\r\n"); 
		if (log.getMeasureType() == NitroxBuddyLog.MeasureType.Calibration) {
			sb.append(context.getString(R.string.header_share_type_calibration)); 
			sb.append(": "); 
			
			boolean first = true;
			for (PointF calPoint : log.getCalibrationPoints()) {
				if (first) {
					first = false;
				} else {
					sb.append(" - "); 
				}
				sb.append(String.format(context.getString(R.string.lbl_format_airmix), calPoint.x * 100.0f)); 
				sb.append("%"); 
			}
			
			sb.append("\r\n"); 
			
			String dtfmt = Clock.adjustFormat((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)).format(log.getDate().getTime());
			sb.append(dtfmt); 
			sb.append("\r\n"); 
			sb.append("\r\n"); 
			sb.append(context.getString(R.string.footer_share_created_by_calibration)); 
		} else if (log.getMeasureType() == NitroxBuddyLog.MeasureType.Analysis) {
			sb.append(context.getString(R.string.header_share_type_analysis)); 
			sb.append(": "); 
			sb.append(String.format(context.getString(R.string.lbl_format_airmix), log.getFirstMix() * 100.0f)); 
			sb.append("%"); 
			sb.append("\r\n"); 
			
			String dtfmt = Clock.adjustFormat((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)).format(log.getDate().getTime());
			sb.append(dtfmt);
			sb.append("\r\n"); 
			
			// The tank name and pressure appear only when a tank type is set. Pressure is in bars
			// or converted to PSI.
			if (log.getTankType() != null) {
				// tank type
				sb.append(context.getString(R.string.header_log_sum_tank)); 
				sb.append(": "); 
				sb.append(log.getTankType().name);
				sb.append("\r\n"); 
				
				// tank pressure
				sb.append(context.getString(R.string.header_log_sum_pressure)); 
				sb.append(": ");
				if (AppPreferences.isMetricUnits(context)) {
					sb.append(String.format(context.getString(R.string.lbl_format_bars), log.getTankPressure()));
				} else {
					sb.append(String.format(context.getString(R.string.lbl_format_psi), UnitConversions.barToPsi(log.getTankPressure())));
				}
				sb.append("\r\n"); 
			}
			
			// Calculated statistics
			if (log.getCalcPo2() > 0) {
				
				// po2
				sb.append(context.getString(R.string.header_log_limits_po2)); 
				sb.append(": "); 
				sb.append(String.format("%.2f", log.getCalcPo2()));
				sb.append("\r\n"); 
				
				// mod
				sb.append(context.getString(R.string.header_log_limits_mod)); 
				sb.append(": "); 
				if (AppPreferences.isMetricUnits(context)) {
					sb.append(String.format(context.getString(R.string.lbl_format_meters), log.calcMaxOperatingDepth()));
				} else {
					sb.append(String.format(context.getString(R.string.lbl_format_feet), UnitConversions.metersToFeet(log.calcMaxOperatingDepth())));
				}
				sb.append("\r\n"); 
				
				// EAD
				sb.append(context.getString(R.string.header_log_limits_ead)); 
				sb.append(": ");
				if (AppPreferences.isMetricUnits(context)) {
					sb.append(String.format(context.getString(R.string.lbl_format_meters), log.calcEquivalentAir()));
				} else {
					sb.append(String.format(context.getString(R.string.lbl_format_feet), UnitConversions.metersToFeet(log.calcEquivalentAir())));
				}
				sb.append("\r\n"); 
			}
			
			sb.append("\r\n"); 
			sb.append(context.getString(R.string.footer_share_created_by_analysis)); 
		}
		
		return sb.toString();
	}

	/**
	 * The first call decides the directory for the whole process. It prefers the app's external
	 * files dir when that exists. Otherwise it falls back to a path under the external storage
	 * root, with $PACKAGE$ replaced by the package name.
	 */
	private static File resolveCacheDir(Context context) {
		if (!cacheResolved) {
			File storageDir = context.getExternalFilesDir(null);
			if (storageDir != null && storageDir.exists()) {
				cacheDir = storageDir;
			} else {
				File root = Environment.getExternalStorageDirectory();
				String profileDir = profileDirTemplate.replace("$PACKAGE$", context.getPackageName()); 
				cacheDir = new File(root, profileDir);
			}
			cacheResolved = true;
		}
		return cacheDir;
	}
	
	/**
	 * Returns the title and formatted date on two lines. Text longer than 119 characters is cut to
	 * 116 and given "...", e.g. 150 characters become 119.
	 */
	public static String describeLog(NitroxBuddyLog log) {
		if (log == null)
			return null;
		
		final StringBuilder sb = new StringBuilder();
		sb.append(log.getTitle());
		sb.append("\r\n"); 

		String dtfmt = Clock.adjustFormat((SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)).format(log.getDate().getTime());
		sb.append(dtfmt);

		if (sb.length() > 119) {
			sb.replace(116, sb.length(), "...");
		}

		return sb.toString();
	}
	
	/**
	 * Returns null when permission is missing, storage is not mounted, the directory cannot be
	 * made, or writing fails. Each call overwrites the same profile.png.
	 */
	public static Uri saveProfileImage(NitroxBuddyLog log, Context context) {
		boolean ok = false;
		if (context instanceof Activity) {
			ok = PermissionChecker.ensurePermission((Activity) context, R.string.dialog_rationale_disk_access_temp, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
		} else {
			ok = PermissionChecker.ensurePermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!ok) return null;
		
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return null;
		}
		
		File dir = resolveCacheDir(context);
		if (!dir.exists()) {
			if (!dir.mkdirs())
				return null;
		}
		
		// output profile from log
		File file = new File(dir, "profile.png");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			Bitmap bmp = renderBitmap(log, context);
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();

		} catch (FileNotFoundException fe) {
			return null;
		} catch (IOException e) {
			return null;
		}
		
		return Uri.fromFile(file);
	}
	
	/**
	 * Renders a 640×640 chart of all series. The summed last times place the marker at the end
	 * of the final series. Calibrations with a result get the ambient line; everything else gets
	 * the marker line.
	 */
	public static Bitmap renderBitmap(NitroxBuddyLog log, Context context) {
		final int width = 640;
		final int height = 640;
		
		final List<List<GasReading>> profileSeries = new ArrayList<List<GasReading>>();
		int profileOffset = 0;
		// Each set must hold at least one reading, because its last element is read for the
		// offset.
		for (int index = 0; index < log.getProfile().getSetCount(); index++) {
			GasReading[] readings = log.getProfile().getSet(index);
			profileSeries.add(Arrays.asList(readings));
			profileOffset += readings[readings.length - 1].time;
		}
		
		// create chart renderer
		ChartRenderer chartRenderer = new ChartRenderer();
		// The summed length becomes the marker x, so drawMarker ends at the right edge of the last
		// series.
		chartRenderer.configure(width, height, profileOffset);
		
		// create image
		Bitmap bmp;
		if (log.getMeasureType() == NitroxBuddyLog.MeasureType.Calibration) {
			CalibrationResult calResult = log.getCalibration();
			if (calResult != null) {
				// render with ambient
				bmp = chartRenderer.renderAllWithAmbient(profileSeries, calResult, context);
			} else {
				bmp = chartRenderer.renderAll(profileSeries, context);
				chartRenderer.drawMarker(bmp);
			}
		} else {
			bmp = chartRenderer.renderAll(profileSeries, context);
			// no ambient, but draw marker
			chartRenderer.drawMarker(bmp);
		}
		
		return bmp;
	}
	
}
