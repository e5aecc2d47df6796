/*
 * Stores CooTwo device records in the Devices table of the CooTwoDevices database. The base schema
 * gains six calibration and download-time columns, both on creation and during upgrades. A record
 * is built either from a scanned BluetoothDevice, which supplies only address and name, or from
 * the next cursor row read through CooTwoDevice.readFields. getColumns appends the extra column
 * names to the base list and caches the result in a static array shared by all instances.
 */
package com.galrelin.common.bluebuddy.communication.cootwo;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrelin.common.bluebuddy.communication.DeviceDatabase;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.serialize.sqlite.CursorReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Table used to store information about CooTwo peripheral devices.
 *
 */
class CooTwoDeviceTable extends DeviceDatabase {

    @Override
    public DeviceRecord fromBluetoothDevice(BluetoothDevice device) {
        return deviceFromBluetooth(device);
    }

    @Override
    protected DeviceRecord readDevice(Cursor cursor) {
        return deviceFromCursor(cursor);
    }


    //Methods
    @Override protected void onDatabaseCreated(SQLiteDatabase db) {
        // Declares the six columns named in calibrationColumns, which getColumns also appends to
        // the base column list.
        db.execSQL("ALTER TABLE Devices ADD calibration_one_gas REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_one_rval REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_two_gas REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_two_rval REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_time REAL");
        db.execSQL("ALTER TABLE Devices ADD last_download_time REAL");
    }

    /**
     * The checks are cumulative, not exclusive. A database at version 1 gets the five calibration
     * columns and has last_download dropped. Since bits 4-7 of its version are 0, it also gains
     * last_download_time.
     */
    @Override protected void onDatabaseUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion <= 1) {
            db.execSQL("ALTER TABLE Devices ADD calibration_one_gas REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_one_rval REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_two_gas REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_two_rval REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_time REAL");
        }
        if(oldVersion <= 2) {
            db.execSQL("ALTER TABLE Devices DROP COLUMN last_download");
        }

        // Takes bits 4-7 of the old version. The current 69 is 0x45, giving 4, so nothing is added
        // here, while 0x31 (49) gives 3 and adds the column.
        int minorVersion = (oldVersion & 0xF0) >> 4;
        if(minorVersion < 4) {
            db.execSQL("ALTER TABLE Devices ADD last_download_time REAL");
        }
    }

    @Override protected int getDatabaseVersion() { return 69; }

    /**
     * Copies only address and name, so the calibration points stay at (0,0) and both times at 0.
     */
    public CooTwoDevice deviceFromBluetooth(BluetoothDevice device) {
        CooTwoDevice item = new CooTwoDevice();
        item.address = device.getAddress();
        item.deviceName = device.getName();

        return item;
    }

    protected CooTwoDevice deviceFromCursor(Cursor cursor) {
        CooTwoDevice item = null;
        // Each call consumes one row, and null is returned once no further row exists.
        if(cursor.moveToNext()) {
            CursorReader reader = new CursorReader(cursor);
            item = new CooTwoDevice();
            item.readFields(reader);
        }
        return item;
    }

    @Override
    protected String getDatabaseName() { return "CooTwoDevices"; }

    @Override
    protected String[] getColumns() {
        // Built on the first call only; the static array is then reused for every later call on
        // any instance.
        if(allColumns == null) {
            String[] baseColumns = super.getColumns();
            List<String> tempList = new ArrayList<>();
            for(String item : baseColumns) {
                tempList.add(item);
            }
            for(String item : calibrationColumns) {
                tempList.add(item);
            }
            allColumns = tempList.toArray(new String[tempList.size()]);
        }
        
        return allColumns;
    }
    private static String[] allColumns = null;


    private static final String[] calibrationColumns = { "calibration_one_gas", "calibration_one_rval", "calibration_two_gas", "calibration_two_rval", "calibration_time", "last_download_time" };
}
