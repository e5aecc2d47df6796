/*
 * Device database whose records also keep a last_download value. It appends that column to the
 * table and to the column list used for reads, and every record it builds, whether from a
 * Bluetooth device or from a row, is a DownloadDeviceRecord.
 */
package com.galrelin.common.bluebuddy.communication.service;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrelin.common.bluebuddy.communication.DeviceDatabase;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.serialize.sqlite.CursorReader;

/**
 * Device database whose records are DownloadDeviceRecords, with the extra last_download column.
 */
public class DownloadDeviceDatabase extends DeviceDatabase {
	/**
	 * The base column list with last_download appended last; three base columns would give four,
	 * with last_download at index 3.
	 */
	private static final String[] columns = withLastDownload(DeviceColumns);

	private static String[] withLastDownload(String[] base) {
		String[] all = new String[base.length + 1];
		System.arraycopy(base, 0, all, 0, base.length);
		all[base.length] = "last_download";
		return all;
	}

	@Override
	protected String[] getColumns() { return columns; }

	@Override
	protected void onDatabaseCreated(SQLiteDatabase db) {
		// Adds the column that the extended column list names, so reads through getColumns find
		// it.
		db.execSQL("ALTER TABLE Devices ADD last_download INTEGER");
	}

	@Override
	public DeviceRecord fromBluetoothDevice(BluetoothDevice device) {
		DownloadDeviceRecord record = new DownloadDeviceRecord();
		record.address = device.getAddress();
		record.deviceName = device.getName();
		return record;
	}

	@Override
	protected DeviceRecord readDevice(Cursor cursor) {
		DownloadDeviceRecord record = null;
		// Consumes at most one row; an exhausted cursor gives null.
		if (cursor.moveToNext()) {
			record = new DownloadDeviceRecord();
			record.readFields(new CursorReader(cursor));
		}
		return record;
	}
}
