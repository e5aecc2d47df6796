/*
 * Keeps logs in an SQLite table named Logs behind a lazily created singleton, and keeps each log's
 * signature and gallery as files in a directory named after its row id. open must run before any
 * method that calls checkOpen, or those methods throw IllegalStateException. Logs reach their rows
 * by writing fields through a ContentValuesWriter and come back through a CursorReader, and the
 * row's _id, as text, becomes the log's id. Signatures and gallery lists are held in maps keyed by
 * that id once saved or read, and deleteLogDirectory empties both maps along with the files.
 */
package com.galrelin.nitroxbuddy.log;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.galrelin.common.bluebuddy.codec.DiveData;
import com.galrelin.common.util.StringUtils;
import com.galrelin.common.serialize.ValueWriter;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.sqlite.ContentValuesWriter;
import com.galrelin.common.serialize.sqlite.CursorReader;
import com.galrelin.common.serialize.impl.FileValueReader;
import com.galrelin.common.serialize.impl.FileValueWriter;
import com.galrelin.common.ui.Signature;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogManager {
	
	/**
	 * Set by open and setContext; the one-argument deleteLog passes it on.
	 */
	protected Context context;
	
	/**
	 * Null until open runs; checkOpen guards every query method on this field.
	 */
	protected SQLiteDatabase database;
	/**
	 * A second open closes the previous database and helper before replacing them.
	 */
	protected LogDatabaseHelper dbHelper;
	
	/**
	 * Created on the first getInstance call and shared by every later caller.
	 */
	private static LogManager instance;
	
	/**
	 * Keyed by log id; saveGallery stores the caller's list itself, while a read stores the
	 * filtered list it built.
	 */
	private Map<String, List<Uri>> galleryCache = new HashMap<String, List<Uri>>();
	private Map<String, Signature> signatureCache = new HashMap<String, Signature>();
	
	private static final String[] idProjection = new String[] {
		"_id",
	};
	
	/**
	 * Every column except profile; getAllLogs uses this, so the logs it returns are parsed without
	 * profile data.
	 */
	private static final String[] projection = new String[] {
		"_id",
		"id",
		"title",
		"date",
		"measure_type",
		"sensor_id",
		"sensor_type",
		"tank_type",
		"tank_pressure",
		"tank_id",
		"calc_po2",
		"calc_elevation",
		"calc_water_type",
		"cost",
		"operator",
		"customer_name_first",
		"customer_name_last",
		"customer_email",
		"customer_phone",
		"customer_cert_agency",
		"customer_cert_number",
		"note",
		"measurement", 
	};
	
	/**
	 * Same as projection plus profile, used by loadLogAt to read a complete log.
	 */
	private static final String[] fullProjection = new String[] {
		"_id",
		"id",
		"title",
		"date",
		"measure_type",
		"sensor_id",
		"sensor_type",
		"tank_type",
		"tank_pressure",
		"tank_id",
		"calc_po2",
		"calc_elevation",
		"calc_water_type",
		"cost",
		"operator",
		"customer_name_first",
		"customer_name_last",
		"customer_email",
		"customer_phone",
		"customer_cert_agency",
		"customer_cert_number",
		"note",
		"measurement",
		"profile", 
	};
	
	private LogManager() {
		
	}
	
	public boolean setContext(Context context) {
		this.context = context;
		
		return true;
	}
	
	public static LogManager getInstance() {
		if (instance == null) { instance = new LogManager(); }
		return instance;
	}
	
	/**
	 * getWritableDatabase creates the table through onCreate on first use, or runs onUpgrade when
	 * the stored schema version is below 4. Returns whether a database handle was obtained.
	 */
	public boolean open(Context context) {
		this.context = context;
		
		if (dbHelper != null) { database.close(); dbHelper.close(); }
		
		dbHelper = new LogDatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		
		return database != null;
	}

	public String insertLog(NitroxBuddyLog log, Context context) {
		ContentValues values = new ContentValues();
		
		// Inserts a row with no column values; passing "id" as the null column hack lets SQLite
		// accept the empty ContentValues by storing NULL in id. The new _id, or -1 if the insert
		// fails, is returned as text.
		long rowId = database.insert("Logs", "id", values);
		
		return Long.toString(rowId);
	}

	/**
	 * Returns true once the write and the update finish without a RecordException or IOException,
	 * whatever number of rows the update changed.
	 */
	public boolean updateLog(Context context, NitroxBuddyLog log) {
		boolean result = false;
		
		checkOpen();
		
		ContentValues values = new ContentValues();
		ValueWriter writer = new ContentValuesWriter(values);
		
		try {
			String id = log.getId();
			if (StringUtils.isNullOrEmpty(id)) {
				// A log without an id gets an empty row first, so there is a row to update and the
				// id is set on the log before log.write runs.
				id = insertLog(log, context);
				log.setId(id);
			}
			
			log.write(writer);
			writer.flush();
			
			// The id goes straight into the where clause, so an id of 7 gives "_id = 7".
			database.update("Logs", values, "_id = " + id, null);
			
			result = true;
		} catch (RecordException e) {
		} catch (IOException e) {
		}
		
		return result;
	}

	public void saveSignature(NitroxBuddyLog log, Signature signature, Context context) {
		if (signature == null) return;
		
		// The cache entry is made before the file write, so getSignature returns it even when the
		// log has no id or the write fails.
		signatureCache.put(log.getId(), signature);
		File localFile = null;
		
		try {
			localFile = getLocalFile("signature.xml", log.getId(), context);
		} catch (InvalidParameterException ipe) {
			return;
		}
		
		// The per-log directory may not exist yet for a new log; mkdirs creates it with any
		// missing parents.
		if (localFile.getParentFile() != null && !localFile.getParentFile().exists()) {
			localFile.getParentFile().mkdirs();
		}
		
		try {
			ValueWriter writer = new FileValueWriter(localFile);
			
			// Stored under the "signature" key, which getSignature opens as a group before calling
			// Signature.read.
			writer.writeSerializable("signature", signature);
			writer.flush();
		} catch (RecordException re) {
		} catch (IOException ioe) {
		}
	};

	/**
	 * Returns null when the log has no id, the file is missing or it lacks a "signature" group.
	 * Only a successful read is cached, so a missing file is checked again on the next call.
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
	};
	
	public void saveGallery(NitroxBuddyLog log, List<Uri> uris, Context context) {
		if (uris == null) return;
		
		galleryCache.put(log.getId(), uris);
		File localFile = null;
		
		try {
			localFile = getLocalFile("gallery.xml", log.getId(), context);
		} catch (InvalidParameterException ipe) {
			return;
		}
		
		if (localFile.getParentFile() != null && !localFile.getParentFile().exists()) {
			localFile.getParentFile().mkdirs();
		}
		
		try {
			ValueWriter writer = new FileValueWriter(localFile);
			// Writes one "item" group holding a "uri" string per list entry, all inside a
			// "gallery" group, the layout getGalleryUris reads.
			writer.beginGroup("gallery");
			
			for (Uri uri : uris) {
				writer.beginGroup("item");
				writer.writeOptionalString("uri", uri.toString());
				
				writer.endGroup();
			}
			
			writer.endGroup();
			writer.flush();
		} catch (RecordException re) {
		} catch (IOException ioe) {
		}
	};
	
	/**
	 * On a cache miss, reads gallery.xml item by item; returns null when the log has no id, the
	 * file is missing or it lacks a "gallery" group.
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
					// readObject with a null state moves to the first "item"; passing back the
					// returned state moves to the next, and null ends the loop.
					Object groupState = reader.readObject(null, "item");
					
					ContentResolver resolver = context.getContentResolver();
					
					while(groupState != null) {
						if (reader.readOptionalString("uri", strp)) {
							Uri imageUri = Uri.parse(strp.getValue());
							String type = resolver.getType(imageUri);
							
							// A URI whose type is "image/jpeg" is kept; one whose type is null or
							// "video/mp4" is dropped, so the cached list can be shorter than the
							// saved one.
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
	};

	public NitroxBuddyLog loadLogAt(Context context, int index) {
		checkOpen();
		
		Cursor cursor = database.query("Logs", fullProjection, null, null, null, null, null);
		// A new cursor sits before the first row, so move(index + 1) lands on row index: index 0
		// moves one step, to the first row.
		cursor.move(index + 1);

		NitroxBuddyLog log = NitroxBuddyLog.parse(new CursorReader(cursor));
		cursor.close();
		return log;
	}
	
	public Bitmap getThumbnail(com.galrelin.nitroxbuddy.log.NitroxBuddyLog log, Context context) {
		return null;
	}
	
	/**
	 * Passes a null context, which loadLogAt does not use.
	 */
	public NitroxBuddyLog getLogAt(int index) {
		return loadLogAt(null, index);
	}
	
	public NitroxBuddyLog[] getAllLogs()
	{
		checkOpen();
		
		Cursor cursor = database.query("Logs", projection, null, null, null, null, null);
		ValueReader logReader = new CursorReader(cursor);
		// Each nextObject call advances the cursor one row; null means no rows remain.
		Object state = logReader.nextObject(null);
		
		List<NitroxBuddyLog> logList = new ArrayList<NitroxBuddyLog>();
		
		while (state != null) {
			NitroxBuddyLog log = NitroxBuddyLog.parse(logReader);
			if (log == null) {
				// Log failed to parse, remove malformed DB entry
				int logId = cursor.getInt(cursor.getColumnIndex("_id"));
				database.delete("Logs", "_id = " + logId, null);
				
			} else {
				logList.add(log);
			}
			
			state = logReader.nextObject(state);
		}
		cursor.close();
		
		// Parsed logs come back in query order, without the rows deleted above.
		NitroxBuddyLog[] result = new NitroxBuddyLog[logList.size()];
		logList.toArray(result);
		
		return result;
	}
	
	public int getLogCount()
	{
		checkOpen();
		
		Cursor cursor = database.query("Logs", idProjection, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Matches a CooTwo-family log for this sensor whose date lies strictly within one second of the dive
	 * time. For example, a time of 10000 ms matches dates 9001 to 10999. Returns the _id only for
	 * exactly one match, and -1 for none or several.
	 */
	public int findLogId(DiveData diveData, String sensorId) {
		checkOpen();
		
		long time = diveData.dateTime.getMillis();
		long tolerance = 1000;
		
		// The time bounds are concatenated as numbers, while sensorId is bound as an argument;
		// String.valueOf turns a null sensorId into the text "null".
		String where = "sensor_type IN ('GalreLin-cootwo', 'GalreLin-GasAnalyzer') AND sensor_id = ? AND date > " + (time - tolerance) + " AND date < " + (time + tolerance);
		String[] whereArgs = new String[] { String.valueOf(sensorId) };
		
		Cursor cursor = database.query("Logs", idProjection, where, whereArgs, null, null, null);
		
		int bhId = -1;
		
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			bhId = cursor.getInt(0);
		} else if (cursor.getCount() > 1) {
			// With several matches none is chosen; this warning is logged and -1 returned.
			Log.w("NitroxBuddyLogManager", "Found multiple local logs for the same buddy header.");
		}
		cursor.close();
		
		return bhId;
	}

	/**
	 * Removes only the database row, and a null or empty id does nothing; the log's directory and
	 * cache entries stay.
	 */
	public void deleteLog(NitroxBuddyLog log, Context context) {
		checkOpen();
		
		String localId = log.getId();
		if (!StringUtils.isNullOrEmpty(localId)) {
			database.delete("Logs", "_id = " + localId, null);
		}
	}
	
	public void deleteLog(NitroxBuddyLog log) {
		deleteLog(log, context);
	}
	
	/**
	 * Removes every per-log directory under <filesDir> with its files, and empties both caches.
	 */
	public void deleteLogDirectory(Context context) {
		File[] dirs = context.getFilesDir().listFiles();
		// listFiles returns null when the files directory cannot be listed, which the loop
		// condition treats as empty.
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			File[] files = dirs[i].listFiles();
			// Plain files at the top level return null here and are left in place.
			if (files == null) continue;
			// Deletion goes one level deep: a subdirectory that still holds files cannot be
			// deleted, and then neither can its parent.
			for (File file : files) file.delete();
			dirs[i].delete();
		}
		galleryCache.clear();
		signatureCache.clear();
	}
	
	public void saveLog(NitroxBuddyLog log) {
		// A null context is passed on; a log with no id gets a new row first.
		updateLog(null, log);
	}
	
	protected void checkOpen() {
		if (database == null) { throw new IllegalStateException("Device database has not been loaded"); }
	}
	
	/**
	 * Builds <filesDir>/<localId>/<name>, so id "12" with "gallery.xml" gives
	 * <filesDir>/12/gallery.xml; an empty name gives the directory itself. A null or empty id
	 * throws InvalidParameterException, which callers catch to return early.
	 */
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
	 * Opens the database at schema version 4, creating the full table on a fresh install and
	 * adding columns on upgrade.
	 */
	private class LogDatabaseHelper extends SQLiteOpenHelper
	{
		public LogDatabaseHelper(Context context)
		{
			super(context, "NitroxBuddyLogDatabase", null, 4);
		}

		private void createTables(SQLiteDatabase db) {
			db.execSQL(
				"CREATE TABLE Logs(" +
				"_id INTEGER PRIMARY KEY, " +
				"id TEXT, " +
				"title TEXT, " +
				"date INTEGER, " +
				"measure_type INTEGER, " +
				"sensor_id TEXT, " +
				"sensor_type TEXT, " +
				"tank_type TEXT, " +
				"tank_pressure INTEGER, " +
				"tank_id TEXT, " +
				"calc_po2 REAL, " +
				"calc_elevation REAL, " +
				"calc_water_type INTEGER, " +
				"cost REAL, " +
				"operator TEXT, " +
				"note TEXT, " +
				"customer_name_first TEXT, " +
				"customer_name_last TEXT, " +
				"customer_email TEXT, " +
				"customer_phone TEXT, " +
				"customer_cert_agency TEXT, " +
				"customer_cert_number TEXT, " +
				"measurement TEXT, " +
				"profile TEXT);");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The checks are cumulative: from version 1 all three blocks run, from version 3 only
			// sensor_type is added.
			if (oldVersion <= 1) {
				db.execSQL("ALTER TABLE Logs ADD tank_type TEXT");
			}
			if (oldVersion <= 2) {
				db.execSQL("ALTER TABLE Logs ADD tank_id TEXT");
				db.execSQL("ALTER TABLE Logs ADD customer_name_first TEXT");
				db.execSQL("ALTER TABLE Logs ADD customer_name_last TEXT");
				db.execSQL("ALTER TABLE Logs ADD customer_email TEXT");
				db.execSQL("ALTER TABLE Logs ADD customer_phone TEXT");
				db.execSQL("ALTER TABLE Logs ADD customer_cert_agency TEXT");
				db.execSQL("ALTER TABLE Logs ADD customer_cert_number TEXT");
			}
			if (oldVersion <= 3) {
				db.execSQL("ALTER TABLE Logs ADD sensor_type TEXT");
			}
		}
	}
}
