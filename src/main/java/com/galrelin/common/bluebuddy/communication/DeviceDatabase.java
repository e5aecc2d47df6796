package com.galrelin.common.bluebuddy.communication;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrelin.common.serialize.sqlite.ContentValuesWriter;
import com.galrelin.common.serialize.sqlite.CursorReader;

import java.io.IOException;
import java.util.ArrayList;

// NOTE: Record IDs start at 1, so that "-1" always means "uninitialized" or "not found".

public class DeviceDatabase {

	// #region DatabaseHelper class
	/* DatabaseHelper class: Encapsulates SQLite database creation/upgrading */
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Name and version come from overridable methods, so a subclass can change them.
			// SQLiteOpenHelper calls onUpgrade when the stored version is lower than
			// getDatabaseVersion().
			super(context, DeviceDatabase.this.getDatabaseName(), null, getDatabaseVersion());
		}
		
		// #region private functions
		private void createTables(SQLiteDatabase db) {
			// New databases get every column here, so onUpgrade's ALTER steps run only for
			// databases made by older versions.
			db.execSQL("CREATE TABLE Devices(_id INTEGER PRIMARY KEY, dev_name TEXT, addr TEXT, usr_name TEXT, last_seen REAL, private_password TEXT, mfr_data_type INTEGER, mfr_data BLOB);");
		}
		// #endregion

		// #region SQLiteOpenHelper overrides
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
			// Runs after the Devices table exists, so a subclass hook can rely on it.
			onDatabaseCreated(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// (Version field is 4 bits major, 4 bits minor)

			// Minor version upgrades.  :-)
			if((oldVersion & 0x000F) < 0x0004) {
				// Each step checks only the low 4 bits, and the steps add up. From 0x0003 both
				// steps run; from 0x0004 only the mfr_data step runs. A new step goes after the
				// last one.
				db.execSQL("ALTER TABLE Devices ADD last_seen REAL");
			}
			if((oldVersion & 0x000F) < 0x0005) {
				db.execSQL("ALTER TABLE Devices ADD mfr_data_type INTEGER");
				db.execSQL("ALTER TABLE Devices ADD mfr_data BLOB");
			}
			
			// Runs after the base columns are added, so subclass upgrades see the current Devices
			// layout.
			onDatabaseUpgraded(db, oldVersion, newVersion);
		}
		// #endregion
	}
	// #endregion

	// #region Static fields [final]
	protected static final String[] IdColumns = new String[] { "_id" };
    protected static final String[] DeviceColumns = new String[] { "_id", "dev_name", "addr", "usr_name", "private_password", "last_seen", "mfr_data_type", "mfr_data" };
	// #endregion
	
    // #region Fields
	protected SQLiteDatabase database;
	protected DatabaseHelper helper;
	// #endregion

    public DeviceRecord fromBluetoothDevice(BluetoothDevice device) {
    	DeviceRecord record = new DeviceRecord();
	    record.address = device.getAddress();
	    record.deviceName = device.getName();
	    return record;
    }

    //#region Subclassing properties
    protected String[] getColumns() { return DeviceColumns; }
	/**
	 * Raise the minor nibble together with a new onUpgrade step. onUpgrade ignores the major
	 * nibble.
	 */
	protected int getDatabaseVersion() { return 0x0005; }
	protected String getDatabaseName() { return "BuddyDevices"; }
    //#endregion

    //#region Subclassing hooks
	protected void onDatabaseCreated(SQLiteDatabase database) {}
	protected void onDatabaseUpgraded(SQLiteDatabase database, int oldVersion, int newVersion) {}
    //#endregion

	//#region Helper functions
	protected void checkOpen() {
		if (database == null) {
			throw new IllegalStateException("Device database has not been loaded");
		}
	}
	// #region Reading, writing, and querying (unless overridden)
	
	protected DeviceRecord readDevice(Cursor cursor) {
		DeviceRecord record = null;
		// Moves the cursor one row per call and returns null after the last row, so repeated calls
		// walk the whole result.
		if (cursor.moveToNext()) {
			final CursorReader reader = new CursorReader(cursor);
			record = new DeviceRecord();
			record.readFields(reader);
		}
		return record;
	}
	//#endregion

	//#region Opening, creation, and upgrading (maintainance)
	public boolean open (Context context) {
		if (helper != null) {
			// Reopening closes the previous database and helper before new ones replace them.
			database.close();
			helper.close();
		}
		helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
		return database != null;
	}
	//#endregion

	//#region Searching/filtering
    /**
     * Search for a specific device by Bluetooth address.
     * @param address The bluetooth address to search for
     * @return A DeviceRecord for the record with the specified address, or null if not found.
     */
    public DeviceRecord findByAddress(String address) {
    	checkOpen();
    	final Cursor cursor = database.query("Devices", getColumns(), "addr = ?", new String[] { String.valueOf(address) }, null, null, null);
		// If several rows share the address, only the first row is returned.
		DeviceRecord record = readDevice(cursor);
		cursor.close();
		return record;
    }
    
    public DeviceRecord[] getAll() {
    	checkOpen();
    	final Cursor cursor = database.query("Devices", getColumns(), null, null, null, null, null);
		// An empty table gives null here, and the method returns an empty array.
		DeviceRecord record = readDevice(cursor);
		final ArrayList<DeviceRecord> records = new ArrayList<DeviceRecord>();
		while (record != null) {
			records.add(record);
			record = readDevice(cursor);
		}
		cursor.close();
		
		return records.toArray(new DeviceRecord[records.size()]);
    }
	//#endregion

	//#region Transactions
    public void save(DeviceRecord device) {
    	checkOpen();

    	long id = device.id;  // Note: ID indicates if record is in the database
    	// A negative id means the record is not stored yet. Looking up the address first makes a
    	// record for a known device update its row instead of adding a second one.
    	if (!(id >= 0)) {
    		// Search by address
    		final DeviceRecord existingDevice = findByAddress(device.address);
    		if (existingDevice != null) {
    			id = existingDevice.id;
    		}
    	}

	    final ContentValues struct = new ContentValues();
	    final ContentValuesWriter writer = new ContentValuesWriter(struct);
	    // The record's own id is left unchanged on the update path.
	    if (id >= 0) {
    		try {
				device.writeFields(writer);
				writer.flush();
				database.update("Devices", struct, "_id = " + id, null);
			} catch (IOException e) { }
	    }
	    else {
    		try {
				device.writeFields(writer);
				writer.flush();
				// insert returns -1 on failure, which keeps the record marked as not stored.
				id = database.insert("Devices", null, struct);
				device.id = id;
			} catch (IOException e) { }
    	}
    }
    
    public void delete(DeviceRecord device) {
    	checkOpen();
    	// Only stored records are deleted. Resetting the id to -1 makes a later save insert again.
    	if (device.id >= 0) {
    		database.delete("Devices", "_id = " + device.id, null);
    		device.id = -1;
    	}
    }
	//#endregion
}
