/*
 * Mutable holder of three ints, filled by LogCodec.parseLogCount.
 */
package com.galrelin.common.bluebuddy.codec;

public class Triple {
    public int first;
    public int second;
    public int third;

}
