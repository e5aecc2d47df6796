/*
 * Extends the stored device record with a last-download time, kept in the last_download column as
 * whole minutes and read before the base fields.
 */
package com.galrelin.common.bluebuddy.communication.service;

import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;

public class DownloadDeviceRecord extends DeviceRecord
{
	public long lastDownloadMillis;
	
	@Override
	protected boolean readFields(ValueReader reader)
	{
		final Persisted<Integer> intValue = new Persisted<Integer>();
		reader.readInt("last_download", intValue);
		lastDownloadMillis = (long)intValue.getValue() * (long)60000;

		return super.readFields(reader);
	}
	
	@Override
	protected boolean writeFields(ValueWriter writer)
	{
		// Rounds up like last_seen: 90,000 ms is 1 minute with 30,000 left over, so 2 is written
		// and reads back as 120,000 ms.
		if (lastDownloadMillis % 60000 == 0) {
			writer.writeInt("last_download", (int)(lastDownloadMillis / 60000));
		}
		else {
			writer.writeInt("last_download", (int)(lastDownloadMillis / 60000) + 1);
		}
		
		return super.writeFields(writer);
	}
}
