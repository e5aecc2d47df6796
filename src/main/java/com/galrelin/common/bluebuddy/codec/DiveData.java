/*
 * Plain mutable holder for one log header, filled by LogCodec.parseLogHeader.
 */
package com.galrelin.common.bluebuddy.codec;

import com.galrelin.common.util.Clock;

public class DiveData {
    public Clock dateTime;
    public int logNumber;
    public int logType;
    public int duration;
    public int sampleCount;
    public boolean flag;


}
