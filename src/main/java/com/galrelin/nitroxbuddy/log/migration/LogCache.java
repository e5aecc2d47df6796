/*
 * Reads logs kept in an older file layout: an index file, local_logs.xml, plus per-log files under
 * <filesDir>/<id>/. loadLocalLogs must run first, since it fills the list that getLog, loadLog and
 * getAllLogs index into. Each index entry gives a partial log with its measurement, type, id,
 * title and date; loadLog then reads the full log from log.xml into that same object. Signatures
 * and gallery lists are read from the file names LogManager writes, with their own caches keyed by
 * id.
 */
package com.galrelin.nitroxbuddy.log.migration;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;

import com.galrelin.common.util.StringUtils;
import com.galrelin.common.util.Clock;
import com.galrelin.common.serialize.impl.FileValueReader;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.ui.Signature;
import com.galrelin.nitroxbuddy.device.values.CalibrationResult;
import com.galrelin.nitroxbuddy.device.values.SensorResult;
import com.galrelin.nitroxbuddy.log.NitroxBuddyLog;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogCache {

	private static LogCache instance;
	
	/**
	 * Filled by loadLocalLogs in index-file order; positions here are the indexes getLog and
	 * loadLog take.
	 */
	private List<NitroxBuddyLog> logs = new ArrayList<NitroxBuddyLog>();
	
	private Map<String, List<Uri>> galleryCache = new HashMap<String, List<Uri>>();
	private Map<String, Signature> signatureCache = new HashMap<String, Signature>();
	
	public static LogCache getInstance() {
		if (instance == null) { instance = new LogCache(); }
		return instance;
	}
	
	private LogCache() {
		
	}
	
	public boolean loadLocalLogs(Context context) {
		File logFile = new File(context.getFilesDir(), "local_logs.xml");
		
		ValueReader reader = new FileValueReader(logFile);
		// Returns false, leaving the current list untouched, when the file does not open into a
		// "logs" group; the list is cleared only once the group is found.
		if (reader.beginGroup("logs")) {
			logs.clear();
			
			Object state = reader.readObject(null, "log");
			Persisted<String> stringValue = new Persisted<String>();
			Persisted<Long> longValue = new Persisted<Long>();
			Persisted<Float> floatValue = new Persisted<Float>();
			
			while(state != null) {
				reader.readOptionalFloat("value", floatValue);
				reader.readOptionalString("type", stringValue);
				
				// The type text must exactly match a MeasureType constant name; anything else
				// makes valueOf throw and ends the whole load.
				NitroxBuddyLog.MeasureType type = NitroxBuddyLog.MeasureType.valueOf(stringValue.getValue());
				
				SensorResult sampling;
				if (type == NitroxBuddyLog.MeasureType.Calibration) {
					CalibrationResult calibration = new CalibrationResult(SensorResult.ResultStatus.Stable, 0.0f, floatValue.getValue(), 0);
					// When value_ex is present, the two curve points get x values of
					// calibration.values[0] and value_ex, both with y 0.
					if (reader.readOptionalFloat("value_ex", floatValue)) {
						float y = 0.0f;
						calibration.curvePoints = new PointF[2];
						calibration.curvePoints[0] = new PointF(calibration.values[0], y);
						calibration.curvePoints[1] = new PointF(floatValue.getValue(), y);
					}
					sampling = calibration;
					
				} else {
					sampling = new SensorResult(SensorResult.ResultStatus.Stable, 0.0f, floatValue.getValue(), 0);
				}
				
				NitroxBuddyLog log = NitroxBuddyLog.createFromMeasurement(sampling, context);
				log.setMeasureType(type);
				
				reader.readOptionalString("id", stringValue);
				log.setId(stringValue.getValue());
				
				reader.readOptionalString("title", stringValue);
				log.setTitle(stringValue.getValue());
				
				// Try to read the date. Validate with the number, otherwise try string
				if (reader.readOptionalLong("date", longValue) && longValue.getValue() > 0) {
					log.setDate(new Clock(longValue.getValue()));
					
				} else {
					SimpleDateFormat fmt = Clock.createDateFormat("yyyy-MM-dd HH:mm:ss");
					reader.readOptionalString("date", stringValue);
					
					try {
						log.setDate(new Clock(fmt.parse(stringValue.getValue())));				
					} catch (ParseException pe) {
						log.setDate(new Clock());
						pe.printStackTrace();
					}
				}
				
				// Entries without an id are dropped because getLocalFile cannot locate their
				// files.
				if (!StringUtils.isNullOrEmpty(log.getId())) {
					logs.add(log);
				}
				
				state = reader.readObject(state, "log");
			}
			
			reader.endGroup();
			
			return true;
		} else {
			return false;
		}
	}
	
	private File getLocalFile(String name, String localId, Context context) {
		if (StringUtils.isNullOrEmpty(localId)) {
			throw new InvalidParameterException("Cannot access local files for a log with no local ID");
		}
		
		String directory = String.format("%s/%s", context.getFilesDir(), localId);
		
		if (!StringUtils.isNullOrEmpty(name)) {
			return new File(directory, name);
		} else {
			return new File(directory + "/");
		}
	}
	
	/**
	 * Reads the same gallery.xml layout LogManager writes, keeping only URIs with an image type;
	 * null for no id, no file or no "gallery" group.
	 */
	public List<Uri> getGalleryUris(NitroxBuddyLog log, Context context) {
		List<Uri> result = null;
		
		if (galleryCache.containsKey(log.getId())) {
			result = galleryCache.get(log.getId());
		} else {
			File localFile = null;
			
			try {
				localFile = getLocalFile("gallery.xml", log.getId(), context);
			} catch (InvalidParameterException ipe) {
				return null;
			}
			
			if (localFile.exists()) {
				ValueReader reader = new FileValueReader(localFile);
				
				if (reader.beginGroup("gallery")) {
					
					result = new ArrayList<Uri>();
					Persisted<String> strp = new Persisted<String>(); 
					Object groupState = reader.readObject(null, "item");
					
					ContentResolver resolver = context.getContentResolver();
					
					while(groupState != null) {
						if (reader.readOptionalString("uri", strp)) {
							Uri imageUri = Uri.parse(strp.getValue());
							String type = resolver.getType(imageUri);
							
							if (type != null && type.startsWith("image/")) {
								result.add(imageUri);
							}
						}
						
						groupState = reader.readObject(groupState, "item");
					}
					
					reader.endGroup();
					galleryCache.put(log.getId(), result);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads signature.xml as LogManager does, caching only successful reads.
	 */
	public Signature getSignature(NitroxBuddyLog log, Context context) {
		Signature result = null;
		
		if (signatureCache.containsKey(log.getId())) {
			result = signatureCache.get(log.getId());
		} else {
			File localFile = null;
			
			try {
				localFile = getLocalFile("signature.xml", log.getId(), context);
			} catch (InvalidParameterException ipe) {
				return null;
			}
			
			if (localFile.exists()) {
				ValueReader reader = new FileValueReader(localFile);
				
				if (reader.beginGroup("signature")) {
					result = new Signature();
					result.read(reader);
					
					reader.endGroup();
					signatureCache.put(log.getId(), result);
				}
			}
		}
		
		return result;
	}
	
	public NitroxBuddyLog getLog(int index) {
		return logs.get(index);
	}
	
	/**
	 * Reads <id>/log.xml into the object already in the list, so that entry changes in place.
	 * Returns null when the id is empty or the "log" record cannot be read.
	 */
	public NitroxBuddyLog loadLog(Context context, int index) {
		NitroxBuddyLog log = getLog(index);
		
		File localFile = null;
		
		try {
			localFile = getLocalFile("log.xml", log.getId(), context);
		} catch (InvalidParameterException ipe) {
			return null;
		}
		
		ValueReader reader = new FileValueReader(localFile);
		
		if (!reader.readSerializable("log", log)) { log = null; };
		return log;
	}
	
	public NitroxBuddyLog[] getAllLogs() {
		NitroxBuddyLog[] result = new NitroxBuddyLog[logs.size()];
		logs.toArray(result);
		
		return result;
	}
}
