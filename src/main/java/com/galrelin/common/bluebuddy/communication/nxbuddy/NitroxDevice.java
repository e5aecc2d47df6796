/*
 * Keeps a device record that adds two calibration points and a calibration time, and maps them to
 * and from named values before handing the remaining fields to the base record. The time is held
 * in milliseconds in memory but stored as whole minutes, so the reader scales it up and the writer
 * divides it down.
 */
package com.galrelin.common.bluebuddy.communication.nxbuddy;

import android.graphics.PointF;

import com.galrelin.common.bluebuddy.communication.DeviceRecord;
import com.galrelin.common.serialize.Persisted;
import com.galrelin.common.serialize.ValueReader;
import com.galrelin.common.serialize.ValueWriter;

public class NitroxDevice extends DeviceRecord {
    public PointF calibrationOne;
    public PointF calibrationTwo;
    public long calibrationTime;

    public NitroxDevice(){
        calibrationOne = new PointF();
        calibrationTwo = new PointF();
    }

    @Override
    protected boolean readFields(ValueReader reader) {
        Persisted<Integer> pi = new Persisted<Integer>();
        Persisted<Float> pf = new Persisted<Float>();

        reader.readInt("calibration_time", pi);
        // Stored minutes become milliseconds, for example 5 becomes 300000; the long factors keep
        // the product from overflowing int.
        calibrationTime = pi.getValue() * 60L * 1000L;

        calibrationOne = new PointF();
        reader.readFloat("calibration_one_gas", pf);
        // In each point x holds the gas value and y the rval reading, which is the same mapping
        // the writer uses.
        calibrationOne.x = pf.getValue();
        reader.readFloat("calibration_one_rval", pf);
        calibrationOne.y = pf.getValue();

        calibrationTwo = new PointF();
        reader.readFloat("calibration_two_gas", pf);
        calibrationTwo.x = pf.getValue();
        reader.readFloat("calibration_two_rval", pf);
        calibrationTwo.y = pf.getValue();

        return super.readFields(reader);
    }

    @Override
    protected boolean writeFields(ValueWriter writer) {
        // Exact minutes are written as they are; any remainder rounds up, for example 90000 ms
        // gives 1 + 1 = 2 minutes, so a reload can yield a slightly later time.
        if (calibrationTime % (60L * 1000L) == 0) {
            // Whole minutes
            writer.writeInt("calibration_time", (int) (calibrationTime / 60L / 1000L));
        } else {
            writer.writeInt("calibration_time", ((int) (calibrationTime / 60L / 1000L)) + 1);
        }

        writer.writeFloat("calibration_one_gas", calibrationOne.x);
        writer.writeFloat("calibration_one_rval", calibrationOne.y);

        writer.writeFloat("calibration_two_gas", calibrationTwo.x);
        writer.writeFloat("calibration_two_rval", calibrationTwo.y);

        return super.writeFields(writer);
    }
}
