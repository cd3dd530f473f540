/*
 * Holds shared static timecodes and reports the latest one relative to the first: a difference of
 * 3,500,000 gives 3 ms after integer division.
 */
package com.zaltaren.Broadcaster.config;

public class Highlight {
    public static Long mFirstFrameTS;
    public static Long mFirstTC;
    public static Long mLatestTC;

    public static long getLastTC() {
        return mLatestTC - mFirstTC;
    }

    // Timecodes are in nanoseconds
    public static long getLastTCMillis() {
        return (mLatestTC - mFirstTC) / 1000000;
    }


}
