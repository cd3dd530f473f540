/*
 * A plain data holder for one statistics sample: public fields the monitor fills in, a copy
 * constructor for snapshots, and formatting that prints samples as rows of a fixed-width table
 * under a shared header.
 */
package com.lanteza.gocoder.sdk.api.monitor;

import java.util.Locale;

/**
 * One sample window of streaming statistics, filled by StreamingMonitor.
 */
public class WOWZStreamingStat {

    /**
     * Every field starts at zero and is written directly by the monitor; nothing here validates or
     * derives a value.
     */
    public long timeElapsed;
    public long sampleInterval;

    public long bytesTransmitted;
    public long videoBytesTransmitted;
    public long audioBytesTransmitted;
    public int bps;
    public int avgChunkSize;

    public long totalBytesTransmitted;
    public long totalVideoBytesTransmitted;
    public long totalAudioBytesTransmitted;

    public long bytesBuffered;
    public long videoBytesBuffered;
    public long audioBytesBuffered;

    public int videoFramesBuffered;
    public int videoFramesTransmitted;
    public int videoFramesDropped;
    public int avgEncodedVideoFrameSize;
    public int avgVideoFrameLatency;

    public WOWZStreamingStat() {
    }

    /**
     * Copies each field so the snapshot stops following the source; stat must not be null.
     */
    public WOWZStreamingStat(WOWZStreamingStat stat) {
        timeElapsed = stat.timeElapsed;
        sampleInterval = stat.sampleInterval;
        bytesTransmitted = stat.bytesTransmitted;
        videoBytesTransmitted = stat.videoBytesTransmitted;
        audioBytesTransmitted = stat.audioBytesTransmitted;
        bps = stat.bps;
        avgChunkSize = stat.avgChunkSize;
        totalBytesTransmitted = stat.totalBytesTransmitted;
        totalVideoBytesTransmitted = stat.totalVideoBytesTransmitted;
        totalAudioBytesTransmitted = stat.totalAudioBytesTransmitted;
        bytesBuffered = stat.bytesBuffered;
        videoBytesBuffered = stat.videoBytesBuffered;
        audioBytesBuffered = stat.audioBytesBuffered;
        videoFramesBuffered = stat.videoFramesBuffered;
        videoFramesTransmitted = stat.videoFramesTransmitted;
        videoFramesDropped = stat.videoFramesDropped;
        avgEncodedVideoFrameSize = stat.avgEncodedVideoFrameSize;
        avgVideoFrameLatency = stat.avgVideoFrameLatency;
    }

    /**
     * A line of 100 dashes ending in a newline.
     */
    public static String getStatSeparator() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100; i++)
            sb.append("-");
        return sb.append("\n").toString();
    }

    /**
     * A blank line, a separator, nine column titles right-aligned 9 wide, and a closing separator,
     * each ending in a newline.
     */
    public static String getStatHeader() {
        return "\n" + getStatSeparator()
            + String.format(Locale.US, "%9s | %9s | %9s | %9s | %9s | %9s | %9s | %9s | %9s%n",
                "Elapsed", "Interval", "Bytes", "Bps", "Chunk", "Buffered", "Frames", "Buffered", "Latency")
            + getStatSeparator();
    }

    /**
     * One line of the statistics table, after the header when withHeader is set.
     */
    public String toRow(boolean withHeader) {
        // The nine values follow the header's column order, each right-aligned 9 wide; the row has
        // no trailing newline, so the caller adds its own.
        String row = String.format(Locale.US, "%9d | %9d | %9d | %9d | %9d | %9d | %9d | %9d | %9d",
            timeElapsed, sampleInterval, bytesTransmitted, bps, avgChunkSize, bytesBuffered,
            videoFramesTransmitted, videoFramesBuffered, avgVideoFrameLatency);
        return withHeader ? getStatHeader() + row : row;
    }
}
