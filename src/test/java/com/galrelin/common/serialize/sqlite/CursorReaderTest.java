/*
 * Saves two device records through DeviceDatabase and reads them back by address: one with a name,
 * a last-seen time and manufacturer data, one with only an address. The record that was read is
 * then saved again to show that a known address updates its row instead of adding one.
 */
package com.galrelin.common.serialize.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galrelin.common.bluebuddy.codec.ManufacturerDataType;
import com.galrelin.common.bluebuddy.communication.DeviceDatabase;
import com.galrelin.common.bluebuddy.communication.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A known-device row written through ContentValuesWriter and read back through CursorReader. */
@RunWith(RobolectricTestRunner.class)
public class CursorReaderTest {

	@Test
	public void aKnownDeviceReadsBackWithItsLastSeenMinutes() {
		DeviceDatabase database = new DeviceDatabase();
		database.open(RuntimeEnvironment.getApplication());

		DeviceRecord device = new DeviceRecord();
		device.deviceName = "GalreLin-cootwo";
		device.address = "AA:BB:CC:DD:EE:01";
		// 300001 ms is one millisecond past five minutes, and it is read back below as 360000.
		device.lastSeenMillis = 5 * 60000L + 1; // stored rounded up to 6 minutes in a REAL column
		device.manufacturerData = ManufacturerDataType.GasAnalyzerGen2Scan.createData();
		// The data object is created from its type and filled from raw bytes; both the type and
		// the bytes must come back unchanged.
		device.manufacturerData.parse(new byte[] { 3 });
		database.save(device);

		DeviceRecord other = new DeviceRecord();
		other.address = "AA:BB:CC:DD:EE:02";
		database.save(other);

		DeviceRecord read = database.findByAddress("AA:BB:CC:DD:EE:01");
		assertEquals("GalreLin-cootwo", read.deviceName);
		assertEquals(6 * 60000L, read.lastSeenMillis);
		assertEquals(ManufacturerDataType.GasAnalyzerGen2Scan, read.manufacturerData.getType());
		assertArrayEquals(new byte[] { 3 }, read.manufacturerData.getData());
		// A record saved without manufacturer data reads back with none.
		assertNull(database.findByAddress("AA:BB:CC:DD:EE:02").manufacturerData);

		// A second save of a known address updates its row
		read.userName = "Boat";
		database.save(read);
		// The row count stays at two, and the display name now comes from the user-set name
		// instead of the device name.
		assertEquals(2, database.getAll().length);
		assertEquals("Boat", database.findByAddress("AA:BB:CC:DD:EE:01").getDisplayName());
	}
}
