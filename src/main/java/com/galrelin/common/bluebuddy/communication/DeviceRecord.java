package com.galrelin.common.bluebuddy.communication;

import com.galrelin.common.bluebuddy.codec.ManufacturerData;
import com.galrelin.common.bluebuddy.codec.ManufacturerDataType;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.RecordException;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;
import com.galrelin.common.util.StringUtils;

import java.nio.ByteBuffer;

/**
 * Represents a device entry in the database.
 */
public class DeviceRecord
{
	// #region Fields
	/**
	 * The system name of the device
	 */
	public String deviceName;

	/**
	 * The bluetooth address of the device
	 */
	public String address;

	/**
	 * The user-provided name of the device
	 */
	public String userName;

	/**
	 * The user-provided password for the device
	 */
	public String password;
	
	/**
	 * A long value in millisecond which indicates when was the device last seen
	 */
	public long lastSeenMillis;

	/**
	 * The manufacturer specific data of the device
	 */
	public ManufacturerData manufacturerData;

	/**
	 * The record's ID in the database, or -1 if it is not stored
	 */
	protected long id = -1;
	// #endregion

	// #region Public virtual helper properties
	
	/**
	 * Returns the preferred user-displayable name for this device
	 */
	public String getDisplayName() {
		// Uses the system name when the user name is null or empty.
		return StringUtils.isNullOrEmpty(userName) ? deviceName : userName;
	}
	
	// #endregion
	
	// #region Read and write implementations

	protected boolean readFields(ValueReader reader) {
		Persisted<Integer> intValue = new Persisted<Integer>();
		Persisted<String> stringValue = new Persisted<String>();
		Persisted<ByteBuffer> bytesValue = new Persisted<ByteBuffer>();
		// These column names must match the Devices columns in DeviceDatabase.
		reader.readInt("_id", intValue);			id = intValue.getValue();
		reader.readString("dev_name", stringValue);	deviceName = stringValue.getValue();
		reader.readString("addr", stringValue);		address = stringValue.getValue();
		reader.readString("usr_name", stringValue);	userName = stringValue.getValue();
		reader.readString("private_password", stringValue);		password = stringValue.getValue();

		// Stored in minutes
		reader.readInt("last_seen", intValue);
		// The long cast comes before the multiply to avoid int overflow. For example, 5 stored
		// minutes gives 300000 ms.
		lastSeenMillis = (long)intValue.getValue() * (long)60000;
		
		reader.readInt("mfr_data_type", intValue);
		try
		{
			// An unknown type value throws IllegalArgumentException. That path, like a failed
			// decode, leaves manufacturerData null.
			manufacturerData = ManufacturerDataType.fromValue(intValue.getValue()).createData();
			reader.readBytes("mfr_data", bytesValue);
		
			if (!manufacturerData.parse(bytesValue.getValue().array())) {
				manufacturerData = null;
			}
		}
		catch (IllegalArgumentException e)
		{
			manufacturerData = null;
		}

		return true;
	}
	
	protected boolean writeFields(ValueWriter writer) {
		try
		{
			writer.writeString("dev_name", deviceName);
			writer.writeString("addr", address);
			writer.writeString("usr_name", userName);
			writer.writeString("private_password", password);

			// Round the last-seen timestamp up to whole minutes
			if (lastSeenMillis % 60000 == 0) {
				writer.writeInt("last_seen", (int)(lastSeenMillis / 60000));
			}
			else {
				writer.writeInt("last_seen", (int)(lastSeenMillis / 60000) + 1);
			}
			// With no manufacturer data, neither mfr_data column is written.
			if (manufacturerData != null)
			{
				writer.writeInt("mfr_data_type", manufacturerData.getType().getValue());
				writer.writeBytes("mfr_data", ByteBuffer.wrap(manufacturerData.getData()));
			}
		}
		catch (RecordException e)
		{
			// Fields written before the exception stay in the writer.
			return false;
		}
		return true;
	}
	// #endregion
}
