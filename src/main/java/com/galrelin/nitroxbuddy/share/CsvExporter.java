/*
 * Writes logs as CSV rows into a temporary file in the app's external cache and hands that file to
 * a share chooser. exportLogs first checks storage permission and then reads the unit and
 * fill-station preferences into fields. writeHeader and writeLogRow read those fields to pick
 * columns, so the columns depend on them. writeLogsToFile opens the writer field that both row
 * methods write to. Every line ends with a bare carriage return.
 */
package com.galrelin.nitroxbuddy.share;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galrelin.common.divelog.callbacks.DiveLogCallback;
import com.galrelin.common.math.MathUtils;
import com.galrelin.common.math.UnitConversions;
import com.galrelin.common.util.PermissionChecker;
import com.galrelin.nitroxbuddy.AppPreferences;
import com.galrelin.nitroxbuddy.R;
import com.galrelin.nitroxbuddy.device.values.GasReading.GasType;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class CsvExporter implements ShareAction {

	protected Context context;
	protected DiveLogCallback listener;
	
	private OutputStreamWriter writer;
	/**
	 * customerInfo swaps the single operator column for three customer columns. metric picks
	 * Celsius and bars over Fahrenheit and PSI. Both stay false until exportLogs sets them.
	 */
	private boolean customerInfo, metric;
	
	/**
	 * Null becomes "N/A". Text containing a comma, quote or carriage return has each quote doubled
	 * and the whole value wrapped in quotes, e.g. a"b,c becomes "a""b,c".
	 */
	private String escapeCsv(String text) {
		if (text == null)
			return "N/A";
		
		if (text.contains(",") || text.contains("\"") || text.contains("\r")) {
			int index = 0;
			while (index >= 0) {
				index = text.indexOf('"', index);
				if (index >= 0) {
					text = text.substring(0, index) + '"' + text.substring(index);
					// Skips past both the inserted quote and the original one, so the same quote
					// is not found again.
					index += 2;
				}
			}
			text = '"' + text + '"';
		}
		
		return text;
	}
	
	/**
	 * The header has ten fixed columns plus either one or three trailing ones, matching the row
	 * layout in writeLogRow.
	 */
	private void writeHeader() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("Title");		// 0 (csv)
		sb.append(',');
		sb.append("Date Time");	// 1
		sb.append(',');
		sb.append("Log Type");	// 2
		sb.append(',');
		sb.append("Gas Mix");	// 3
		sb.append(',');
		sb.append("Carbon Monoxide Level (ppm)");
		sb.append(',');
		if (metric) {
			sb.append("Air Temperature (°C)");	// Celsius
		} else {
			sb.append("Air Temperature (°F)");	// Fahrenheit
		}
		sb.append(',');
		// Air pressure is always labelled and written in bars, whatever the unit setting.
		sb.append("Air Pressure (bars)");		// bars
		sb.append(',');
		sb.append("Tank Type");
		sb.append(',');
		sb.append("Tank ID");
		sb.append(',');
		if (metric) {
			sb.append("Tank Pressure (bars)");	// bars
		} else {
			sb.append("Tank Pressure (PSI)");	// PSI
		}
		sb.append(',');
		if (!customerInfo) {
			sb.append("Dive Operator");
		} else {
			sb.append("Customer Name");
			sb.append(',');
			sb.append("Certification Agency");
			sb.append(',');
			sb.append("Certification ID");
		}
		sb.append('\r');
		
		writer.write(sb.toString());
	}
	
	/**
	 * Analysis rows fill every column. Calibration rows give only the mix and put N/A in the next
	 * six columns. Any other measure type goes straight from the log type column to the trailing
	 * columns.
	 */
	private void writeLogRow(NitroxBuddyLog log) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(escapeCsv(log.getTitle()));				// 0
		sb.append(',');
		sb.append(log.getDate().format("yyyy-MM-dd HH:mm:ss"));	// 1
		sb.append(',');
		if (log.getMeasureType() == NitroxBuddyLog.MeasureType.Analysis) {
			sb.append("Analysis");								// 2
			sb.append(',');
			// The mix fraction is shown as percent, e.g. 0.32 gives 32.0. String.format uses the
			// default locale, so a decimal comma is possible; escapeCsv then quotes the value.
			sb.append(escapeCsv(String.format("%.1f", log.getFirstMix() * 100.0f)));		// 3
			sb.append(',');
			// A negative value stands for no reading and is written as N/A.
			if (log.getMixFor(GasType.CarbonMonoxide) >= 0) {
				sb.append(escapeCsv(String.format("%.1f", log.getMixFor(GasType.CarbonMonoxide))));
				sb.append(',');
			} else {
				sb.append("N/A");
				sb.append(',');
			}
			if (log.getMixFor(GasType.AirTemperature) >= 0) {
				if (metric) {
					sb.append(escapeCsv(String.format("%.1f", log.getMixFor(GasType.AirTemperature))));		// Celsius
				} else {
					// Temperature is stored in Celsius and converted only for the Fahrenheit
					// column.
					sb.append(escapeCsv(String.format("%.1f", UnitConversions.celsiusToFahrenheit(log.getMixFor(GasType.AirTemperature)))));	// Fahrenheit
				}
				sb.append(',');
			} else {
				sb.append("N/A");
				sb.append(',');
			}
			if (log.getMixFor(GasType.AirPressure) >= 0) {
				sb.append(escapeCsv(String.format("%.1f", log.getMixFor(GasType.AirPressure))));	// bars
				sb.append(',');
			} else {
				sb.append("N/A");
				sb.append(',');
			}
			sb.append(log.getTankType().name);
			sb.append(',');
			sb.append(escapeCsv(log.getTankId()));
			sb.append(',');
			if (metric) {
				// Tank pressure is stored in bars and written with no decimals, or converted to
				// PSI.
				sb.append(escapeCsv(String.format("%.0f", log.getTankPressure())));	// Bars
			} else {
				sb.append(escapeCsv(String.format("%.0f", UnitConversions.barToPsi(log.getTankPressure()))));
			}
			sb.append(',');
		} else if (log.getMeasureType() == NitroxBuddyLog.MeasureType.Calibration) {
			sb.append("Calibration");							// 2
			sb.append(',');
			// Appends the first mix once, at the first calibration point not within 0.015 of 0.209.
			// A point near 0.209 contributes only when it is the last one.
			for (int index = 0; index < log.getCalibrationPoints().length; index++) {
				if (MathUtils.isNearFloat(log.getCalibrationPoints()[index].x, 0.209f, 0.015f)) {
					if (index == log.getCalibrationPoints().length - 1) {
						sb.append(escapeCsv(String.format("%.1f", log.getFirstMix() * 100.0f)));		// 3
					}
				} else {
					sb.append(escapeCsv(String.format("%.1f", log.getFirstMix() * 100.0f)));		// 3
					break;
				}
			}
			// For calibrations, the CO, temperature, pressure and tank columns are N/A.
			sb.append(',');
			sb.append("N/A");
			sb.append(',');
			sb.append("N/A");
			sb.append(',');
			sb.append("N/A");
			sb.append(',');
			sb.append("N/A,N/A,N/A,");
		}
		
		if (!customerInfo) {
			sb.append(escapeCsv(log.getOperator()));						// 			(csv)
		} else {
			sb.append(escapeCsv(log.getCustomerFullName()));				// 			(csv)
			sb.append(',');
			sb.append(escapeCsv(log.getCustomerCertAgency()));
			sb.append(',');
			sb.append(escapeCsv(log.getCustomerCertNumber()));
		}
		sb.append('\r');
		
		writer.write(sb.toString());
	}
	
	@Override
	public void attachContext(Context context) {
		this.context = context;
	}

	@Override
	public void shareLog(NitroxBuddyLog log) {
		exportLogs(new NitroxBuddyLog[] { log });
	}

	@Override
	public void setListener(DiveLogCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns quietly when permission is not granted. On an I/O failure the exception message goes
	 * to the listener and no share is started.
	 */
	public void exportLogs(NitroxBuddyLog[] logs) {
		boolean ok = false;
		if (context instanceof Activity) {
			ok = PermissionChecker.ensurePermission((Activity) context, R.string.dialog_rationale_disk_access_export, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
		} else {
			ok = PermissionChecker.ensurePermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!ok) return;
		
		// check if metric units
		// check customer info flag
		metric = AppPreferences.isMetricUnits(context);
		customerInfo = AppPreferences.isFillStationEnabled(context);
		
		// write data to a file
		File file = null;
		try {
			// A new uniquely named temp file is created on each export.
			file = File.createTempFile("csv_export", ".csv", context.getExternalCacheDir());

			writeLogsToFile(logs, file);
		} catch (IOException e) {
			if (listener != null) {
				listener.onMessage(e.getMessage());
			}
			return;
		}

		// share it !
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// The chooser is given the MIME type "text/html" with the CSV file attached as the stream
		// extra.
		sendIntent.setType("text/html");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_csv_title));
		sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_csv_message));
		Uri uri = Uri.fromFile(file);
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_csv_chooser)));
		if (listener != null) {
			listener.onComplete();
		}
	}

	/**
	 * A null or empty array produces a file that holds only the header. The current metric and
	 * customerInfo values decide the columns.
	 */
	public void writeLogsToFile(NitroxBuddyLog[] logs, File file) throws IOException {
		// initialize writer
		final OutputStream os = new FileOutputStream(file);
		writer = new OutputStreamWriter(os);

		writeHeader();
		if (logs != null && logs.length > 0) {
			for (NitroxBuddyLog log : logs) {
				writeLogRow(log);
			}
		}

		// close writing stream
		os.flush();
		// Closing the writer flushes its buffered characters into the file stream before the
		// stream itself is closed.
		writer.close();
		os.close();
	}
	
}
