/*
 * Specializes the shared device database for nitrox devices by building NitroxDevice records from
 * Bluetooth devices or query cursors. It adds five calibration columns to the Devices table, both
 * at creation and on upgrade from older versions. getColumns appends those names to the base
 * columns so queries fetch them. readDevice turns one cursor row into a record through
 * NitroxDevice.readFields, which reads the same column names.
 */
package com.galrelin.common.bluebuddy.communication.nxbuddy;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrelin.common.bluebuddy.communication.DeviceDatabase;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.serialize.sqlite.CursorReader;

import java.util.ArrayList;
import java.util.List;

class NitroxDevicesTable extends DeviceDatabase {

    // Calibration columns added on top of the base device columns
    private static final String[] calibrationColumns = new String[]{
            "calibration_one_gas", "calibration_one_rval",
            "calibration_two_gas", "calibration_two_rval",
            "calibration_time"};

    /**
     * Static cache shared by every instance, filled on the first getColumns call and reused after
     * that.
     */
    private static String[] allColumnsCache = null;

    @Override
    public DeviceRecord fromBluetoothDevice(BluetoothDevice bluetoothDevice) {
        return fromBluetoothDevice2(bluetoothDevice);
    }

    @Override
    protected DeviceRecord readDevice(Cursor cursor) {
        return fromCursor(cursor);
    }

    @Override
    protected void onDatabaseCreated(SQLiteDatabase db) {
        // These column names must match the keys NitroxDevice reads and writes, or those values
        // will not be persisted.
        db.execSQL("ALTER TABLE Devices ADD calibration_one_gas REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_one_rval REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_two_gas REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_two_rval REAL");
        db.execSQL("ALTER TABLE Devices ADD calibration_time REAL");
    }

    @Override
    protected void onDatabaseUpgraded(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both checks are inclusive, so a database at version 1 or below gets the calibration
        // columns and also loses last_download.
        if (oldVersion <= 1) {
            db.execSQL("ALTER TABLE Devices ADD calibration_one_gas REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_one_rval REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_two_gas REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_two_rval REAL");
            db.execSQL("ALTER TABLE Devices ADD calibration_time REAL");
        }
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE Devices DROP COLUMN last_download");
        }

        int major = (oldVersion & 0xF0) >> 4;
    }

    @Override
    protected int getDatabaseVersion() {
        return 53;
    }

    public NitroxDevice fromBluetoothDevice2(BluetoothDevice bluetoothDevice){
        NitroxDevice res = new NitroxDevice();
        // Only the address and name are copied, so the calibration points stay at zero and the
        // time stays 0 until the record is read back.
        res.address = bluetoothDevice.getAddress();
        res.deviceName = bluetoothDevice.getName();
        return res;
    }


    /**
     * Each call moves the cursor forward by one row and reads that row; it returns null when no
     * row remains, so repeated calls walk the result set.
     */
    protected NitroxDevice fromCursor(Cursor cursor) {
        NitroxDevice res = null;
        if(cursor.moveToNext()) {
            CursorReader r = new CursorReader(cursor);
            res = new NitroxDevice();
            res.readFields(r);
        }
        return res;
    }

    @Override
    protected String getDatabaseName() {
        return "NitroxBuddyDevices";
    }

    @Override
    protected String[] getColumns() {
        // Base columns followed by the calibration columns, built once
        if (allColumnsCache == null) {
            String[] allColumns = super.getColumns();
            List<String> l = new ArrayList<String>();
            for (String col : allColumns) {
                l.add(col);
            }
            for (String col : calibrationColumns) {
                l.add(col);
            }
            // With N base columns the result has N + 5 entries, with the calibration columns last.
            allColumnsCache = l.toArray(new String[l.size()]);
        }
        return allColumnsCache;
    }
}
