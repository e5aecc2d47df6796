/*
 * Persists a CooTwo device's two calibration points and its calibration and last-download times on
 * top of the base device record. Times are held in milliseconds in memory but stored as whole
 * minutes. readFields multiplies by 60,000, writeFields divides and rounds up, and both finish by
 * delegating the shared fields to the base class.
 */
package com.galrelin.common.bluebuddy.communication.cootwo;

import android.graphics.PointF;

import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;

/**
 * Class describing a saved or persisted device.
 *
 */
public class CooTwoDevice extends DeviceRecord {
    /**
     * Milliseconds. Because storage keeps whole minutes, a saved and reloaded value comes back
     * rounded up to the next minute.
     */
    public long calibrationTimeMs;
    /**
     * x holds the gas value and y the rval reading, matching the column names used for reading and
     * writing.
     */
    public PointF calibrationOne = new PointF();
    public PointF calibrationTwo = new PointF();
    public long lastDownloadTimeMs;

    //Methods
    @Override
    protected boolean readFields(ValueReader reader) {
        // Both holders are reused for every read, so each value is copied out right after its read
        // call.
        Persisted<Integer> value = new Persisted<>();
        Persisted<Float> floatValue = new Persisted<>();

        reader.readInt("calibration_time", value);
        // The long literal widens the product, so large minute counts cannot overflow int: 1,440
        // minutes becomes 86,400,000 ms.
        calibrationTimeMs = value.get() * 60000L; //Convert minutes to milliseconds.

        calibrationOne = new PointF();
        reader.readFloat("calibration_one_gas", floatValue);
        calibrationOne.x = floatValue.get();
        reader.readFloat("calibration_one_rval", floatValue);
        calibrationOne.y = floatValue.get();

        calibrationTwo = new PointF();
        reader.readFloat("calibration_two_gas", floatValue);
        calibrationTwo.x = floatValue.get();
        reader.readFloat("calibration_two_rval", floatValue);
        calibrationTwo.y = floatValue.get();

        reader.readInt("last_download_time", value);
        lastDownloadTimeMs = value.get() * 60000L;

        return super.readFields(reader);
    }

    @Override
    protected boolean writeFields(ValueWriter writer) {
        // 120,000 ms writes 2. For 90,000 ms, integer division gives 1 and the added 1 also writes
        // 2.
        if(calibrationTimeMs % 60000 == 0) { //Minute boundary
            writer.writeInt("calibration_time", (int) (calibrationTimeMs / 60000));
        }
        else { //Not on minute boundary, round up
            writer.writeInt("calibration_time", ((int) (calibrationTimeMs / 60000) + 1));
        }
        if(lastDownloadTimeMs % 60000 == 0) { //Minute boundary
            writer.writeInt("last_download_time", (int)(lastDownloadTimeMs / 60000));
        }
        else {
            writer.writeInt("last_download_time", (int)(lastDownloadTimeMs / 60000) + 1);
        }

        writer.writeFloat("calibration_one_gas", calibrationOne.x);
        writer.writeFloat("calibration_one_rval", calibrationOne.y);
        writer.writeFloat("calibration_two_gas", calibrationTwo.x);
        writer.writeFloat("calibration_two_rval", calibrationTwo.y);

        return super.writeFields(writer);
    }
}
