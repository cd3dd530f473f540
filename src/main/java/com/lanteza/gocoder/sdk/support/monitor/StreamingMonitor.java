package com.lanteza.gocoder.sdk.support.monitor;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcast;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.monitor.WOWZStreamingStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks key metrics for render and transmission processes.
 */
public class StreamingMonitor {

    private static final String TAG = StreamingMonitor.class.getSimpleName();

    public static final int PACKET_TYPE_VIDEO = 0;
    public static final int PACKET_TYPE_AUDIO = 1;
    public static final int PACKET_TYPE_OTHER = 2;
    public static final int PACKET_TYPE_ALL = 3;

    public static final int VIDEO_FRAME_TYPE_CAPTURED = 0;    // video frame captured from camera
    public static final int VIDEO_FRAME_TYPE_ENCODED = 1;     // video frame encoded and buffered for delivery
    public static final int VIDEO_FRAME_TYPE_TRANSMITTED = 2; // video frame transmitted from buffer
    public static final int VIDEO_FRAME_TYPE_DROPPED = 3;     // video frame dropped

    public static final int DEFAULT_SAMPLE_INTERVAL = 3;      //In Seconds.
    public static final int MIN_SAMPLE_THRESHOLD = 3;

    private volatile boolean mSleeping;
    private final Object sampleLock = new Object();
    private volatile Thread mMonitorThread;
    private int mSampleInterval;
    private long mMonitoringStarted;

    /**
     * Indexed directly by the PACKET_TYPE_* or VIDEO_FRAME_TYPE_* constants, which both run from 0
     * to 3.
     */
    private int[] mVideoFrameCounters = new int[4];
    private int[] mSessionBytesPending = new int[4];
    private int[] mSessionByteTotals = new int[4];

    private boolean mMonitoring;

    private ArrayList<WOWZStreamingStat> mBroadcastStats;
    /**
     * Copied on write, so callbacks may be registered or unregistered from any thread, also from
     * within a notification, while the monitor thread iterates the list.
     */
    private List<MonitorCallback> mMonitorCallbacks;

    private ArrayList<Integer[]> mBytesTransmittedSamples;
    private ArrayList<Integer> mVideoFrameSizeSamples;
    private ArrayList<Long> mVideoFrameLatencySamples;

    /**
     * Creates a new StreamingMonitor object to track current connection metrics
     *
     * @param sampleInterval The interval at which statistics are gathered, in seconds
     *
     */
    public StreamingMonitor(int sampleInterval) {

        mSampleInterval = sampleInterval;

        mBroadcastStats = new ArrayList<>();
        mBytesTransmittedSamples = new ArrayList<>();
        mVideoFrameSizeSamples = new ArrayList<>();
        mVideoFrameLatencySamples = new ArrayList<>();
        mMonitorCallbacks = new CopyOnWriteArrayList<>();

        mMonitoringStarted = 0;
        mMonitoring = false;
        mSleeping = false;
    }

    /**
     * Creates a new StreamingMonitor object to track current connection metrics
     *
     */
    public StreamingMonitor() {
        this(DEFAULT_SAMPLE_INTERVAL);
    }


    /**
     * StreamingMonitor life cycle callback methods
     */
    public interface MonitorCallback {

        /**
         * Notifies the caller of a newly gathered statistics sample
         * @param stats A WOWZStreamingStat object with the current session metrics
         */
        void onWZSampleCollected(WOWZStreamingStat stats);
    }

    /**
     * Get the current sample interval setting, in seconds
     *
     * @return The sample interval, in seconds
     *
     */
    public int getSampleInterval() {
        return mSampleInterval;
    }

    /**
     * Set the interval at which statistics are gathered, in seconds
     *
     * @param sampleInterval The sampling interval, in seconds
     *
     */
    public void setSampleInterval(int sampleInterval) {
        mSampleInterval = sampleInterval;
    }

    /**
     * Registers a class that will receive asynchronous notifications when streaming statistics are computed
     *
     * @param monitorCallback The MonitorCallback instance to register.
     */
    public void registerMonitorCallback(MonitorCallback monitorCallback) {
        if (!mMonitorCallbacks.contains(monitorCallback)) {
            // Duplicates are ignored. New callbacks go first, so the most recently registered one
            // is notified first.
            mMonitorCallbacks.add(0, monitorCallback);
        }
    }

    /**
     * Unregisters a previously registered MonitorCallback.
     *
     * @param monitorCallback The MonitorCallback instance to unregister.
     */
    public void unregisterMonitorCallback(MonitorCallback monitorCallback) {
        if (mMonitorCallbacks.contains(monitorCallback)) {
            mMonitorCallbacks.remove(monitorCallback);
        }
    }


    /**
     * Launches a background thread that will monitor the overall state of
     * the SDK's internal buffers every 'sampleInterval' seconds.
     */
    public void startMonitoring() {

        // A second call while monitoring is running does nothing. A restart after stopping clears
        // the previous stat history.
        if (!mMonitoring) {
            mBroadcastStats.clear();

            mMonitoringStarted = System.currentTimeMillis();
            mMonitoring = true;

            mMonitorThread = new Thread(new Runnable() {

                @Override
                public void run() {

                    int c;
                    long bandwidthSampleStarted;
                    int framesTransmittedSampleStart;
                    WOWZStreamingStat broadcastStat;

                    // Counters and samples are reset on the monitor thread under the lock.
                    // Anything recorded between startMonitoring setting mMonitoring and this block
                    // is cleared.
                    synchronized (sampleLock) {

                        mBytesTransmittedSamples.clear();
                        mVideoFrameSizeSamples.clear();
                        mVideoFrameLatencySamples.clear();

                        for (c = 0; c < mVideoFrameCounters.length; c++) {
                            mVideoFrameCounters[c] = 0;
                        }

                        for (c = 0; c < mSessionBytesPending.length; c++) {
                            mSessionBytesPending[c] = 0;
                        }

                        for (c = 0; c < mSessionByteTotals.length; c++) {
                            mSessionByteTotals[c] = 0;
                        }

                        bandwidthSampleStarted = System.currentTimeMillis();
                        framesTransmittedSampleStart = 0;

                    }

                    while (true) {

                        try {
                            // mSleeping tells stopMonitoring whether an interrupt is needed to
                            // wake this thread early.
                            mSleeping = true;

                            // mSampleInterval is read again on each pass, so setSampleInterval
                            // takes effect at the next sleep.
                            Thread.sleep(mSampleInterval * 1000L);

                        } catch (InterruptedException e) {

                            synchronized (sampleLock) {
                                // A thread left over from an earlier session leaves a newer one running
                                if (mMonitorThread == Thread.currentThread()) mMonitoring = false;
                            }
                        } finally {
                            mSleeping = false;
                        }

                        synchronized (sampleLock) {

                            if (mMonitoring && mMonitorThread == Thread.currentThread()) {
                                long timeElapsed = System.currentTimeMillis() - mMonitoringStarted;

                                // The first stat waits until more than two intervals have passed
                                // since monitoring started, so with the default 3 s it needs over
                                // 6000 ms. An interval with no transmitted bytes yields no stat
                                // and resets nothing, so the next stat covers the longer span.
                                if (timeElapsed > (mSampleInterval * 1000 * 2) &&
                                    mBytesTransmittedSamples.size() > 0) {

                                    broadcastStat = collectBandwidthStat(
                                        bandwidthSampleStarted, framesTransmittedSampleStart, timeElapsed);

                                    if (broadcastStat != null) {

                                        if (WOWZBroadcast.LOG_STAT_SAMPLES) {
                                            WOWZLog.debug(TAG, broadcastStat.toRow(true));
                                        }

                                        // Newest stat sits at index 0. getLastStat and the summary
                                        // totals both read that slot.
                                        mBroadcastStats.add(0, broadcastStat);

                                        mBytesTransmittedSamples.clear();
                                        mVideoFrameSizeSamples.clear();
                                        mVideoFrameLatencySamples.clear();

                                        // Starts the next sample window. The transmitted-frame
                                        // baseline lets the next stat count only the frames sent
                                        // after this point.
                                        bandwidthSampleStarted = System.currentTimeMillis();
                                        framesTransmittedSampleStart = getVideoFrameCount(VIDEO_FRAME_TYPE_TRANSMITTED);

                                        // Callbacks run on the monitor thread while sampleLock is
                                        // held, so any other thread recording data waits until
                                        // every callback returns. They are called
                                        // newest-registered first.
                                        for (MonitorCallback monitorCallback : mMonitorCallbacks)
                                            monitorCallback.onWZSampleCollected(broadcastStat);
                                    }
                                }

                            } else {

                                break;
                            }

                        }
                    }

                    // Runs once after the loop exits, whether it was stopped by stopMonitoring or
                    // by an interrupt.
                    synchronized (sampleLock) {
                        if (WOWZBroadcast.LOG_STAT_SUMMARY) {
                            dumpBandwidthStats();
                        }

                        mBytesTransmittedSamples.clear();
                        mVideoFrameSizeSamples.clear();
                        mVideoFrameLatencySamples.clear();
                    }
                }

            }, TAG);

            mMonitorThread.start();
        }
    }

    /**
     * Query whether the streaming monitor is currently active
     * @return true if the monitor is running, false if the monitor is not running
     */
    public boolean isMonitoring() {

        synchronized (sampleLock) {
            return mMonitoring;
        }
    }

    /**
     * Stops monitoring internal SDK buffers, triggering a final stat dump
     * if logging is enabled
     */
    public void stopMonitoring() {

        if (mMonitoring) {
            synchronized (sampleLock) {
                mMonitoring = false;
            }

            // When the thread is not sleeping, it sees mMonitoring false at its next check and
            // exits without an interrupt.
            if (mSleeping) {
                mMonitorThread.interrupt();
            }
        }
    }

    /**
     * Retrieves the most recently calculated streaming statistics
     * @return A copy of the most recent WOWZStreamingStat object, or null if none has been collected
     */
    public WOWZStreamingStat getLastStat() {
        WOWZStreamingStat stat = null;
        // Returns a new object built from the newest stat, or null before the first stat is
        // collected. The lock keeps the monitor thread from inserting a stat meanwhile.
        synchronized (sampleLock) {
            if (mBroadcastStats.size() > 0) {
                WOWZStreamingStat lastStat = mBroadcastStats.get(0);
                stat = new WOWZStreamingStat(lastStat);
            }
        }
        return stat;
    }

    /**
     * increments the number of bytes scheduled for delivery for the specified packet type
     *
     * @param packetType The packet type in use
     * @param bytesToSend Number of bytes to add
     *
     */
    public void incrementBytesPending(int packetType, int bytesToSend) {

        if (!validatePacketType(packetType)) {
            throw new IllegalArgumentException("Invalid packet type specified");
        }

        synchronized (sampleLock) {
            if (mMonitoring) {
                mSessionBytesPending[packetType] += bytesToSend;
                // The PACKET_TYPE_ALL slot always receives the same amount as the per-type slot,
                // so it holds the session-wide figure.
                mSessionBytesPending[PACKET_TYPE_ALL] += bytesToSend;
            }
        }
    }

    /**
     * Adds a sample for the number of bytes transmitted for the specified packet type
     *
     * @param packetType The packet type in use
     * @param bytesTransmitted Number of bytes transmitted
     *
     */
    public void addBytesTransmittedSample(int packetType, int bytesTransmitted) {

        if (!validatePacketType(packetType)) {
            throw new IllegalArgumentException("Invalid packet type specified");
        }

        synchronized (sampleLock) {

            if (mMonitoring) {
                mSessionByteTotals[packetType] += bytesTransmitted;
                mSessionByteTotals[PACKET_TYPE_ALL] += bytesTransmitted;

                // Pending drops by each transmitted amount and can go below zero. Stats clamp it
                // to 0 when reporting buffered bytes.
                mSessionBytesPending[packetType] -= bytesTransmitted;
                mSessionBytesPending[PACKET_TYPE_ALL] -= bytesTransmitted;

                // Each sample is stored as {packetType, bytes}. collectBandwidthStat reads index 0
                // as the type and index 1 as the count.
                mBytesTransmittedSamples.add(0,
                    new Integer[]{packetType, bytesTransmitted});
            }
        }
    }

    /**
     * Increment the internal video frame counter for the specified frame type
     *
     * @param frameType The frame type in use
     *
     */
    public void incrementVideoFrameCounter(int frameType) {

        if (!validateVideoFrameType(frameType)) {
            throw new IllegalArgumentException("Invalid frame type specified");
        }

        synchronized (sampleLock) {
            if (mMonitoring) {
                mVideoFrameCounters[frameType]++;
            }
        }
    }

    /**
     * Add a sample of the encoded video frame size.
     *
     * @param frameSize The encoded size of the frame, in bytes
     *
     */
    public void addVideoEncodedFrameSizeSample(int frameSize) {

        synchronized (sampleLock) {

            if (mMonitoring) {
                mVideoFrameSizeSamples.add(0, frameSize);
            }
        }
    }

    /**
     * Add a sample of the frame pack processing time.
     *
     * @param frameLatency The time it took to encode and package the frame, in milliseconds
     *
     */
    public void addVideoFrameLatencySample(long frameLatency) {

        synchronized (sampleLock) {

            if (mMonitoring) {
                // Negative latencies are recorded as 0 so they cannot pull the average down.
                mVideoFrameLatencySamples.add(0, Math.max(frameLatency, 0));
            }
        }
    }

    /**
     * Retrieves the number of video frames processed for the specified frame type since counters were reset.
     *
     * @param frameType The frame type for which the frame count is needed.
     * @return The number of frames processed for the specified frame type.
     */
    public int getVideoFrameCount(int frameType) {

        if (!validateVideoFrameType(frameType)) {
            throw new IllegalArgumentException("Invalid frame type specified");
        }

        // Read without taking sampleLock. The count may be out of date relative to concurrent
        // increments.
        return mVideoFrameCounters[frameType];
    }

    private boolean validateVideoFrameType(int frameType) {
        return frameType >= VIDEO_FRAME_TYPE_CAPTURED && frameType <= VIDEO_FRAME_TYPE_DROPPED;
    }

    private boolean validatePacketType(int packetType) {
        return packetType >= PACKET_TYPE_VIDEO && packetType <= PACKET_TYPE_ALL;
    }

    private WOWZStreamingStat collectBandwidthStat(long sampleStarted, int frameTransmittedStart, long timeElapsed) {

        WOWZStreamingStat broadcastStat = null;

        long sampleInterval = System.currentTimeMillis() - sampleStarted;

        // Returns null when no time has passed or nothing was transmitted. The caller then keeps
        // accumulating into the current window.
        if (sampleInterval > 0 &&
            mBytesTransmittedSamples.size() > 0) {

            broadcastStat = new WOWZStreamingStat();

            broadcastStat.timeElapsed = timeElapsed;
            broadcastStat.sampleInterval = sampleInterval;

            // Fractions of a second count: 3500 ms gives 3.5.
            float numSeconds = sampleInterval / 1000f;

            for (Integer[] bytesTransmitted : mBytesTransmittedSamples) {

                // PACKET_TYPE_OTHER bytes, and any other type value, add only to the overall
                // bytesTransmitted.
                switch (bytesTransmitted[0]) {

                    case PACKET_TYPE_VIDEO:
                        broadcastStat.videoBytesTransmitted += bytesTransmitted[1];
                        break;

                    case PACKET_TYPE_AUDIO:
                        broadcastStat.audioBytesTransmitted += bytesTransmitted[1];
                        break;
                }

                broadcastStat.bytesTransmitted += bytesTransmitted[1];
            }

            // Bits per second over the sample span. For example, 375000 bytes in 3.0 s gives
            // 375000 * 8 / 3 = 1000000 bps.
            broadcastStat.bps = Math.round((broadcastStat.bytesTransmitted * 8.0f) / numSeconds);
            // Integer division happens before rounding: 1000 bytes over 3 chunks gives 333.
            broadcastStat.avgChunkSize = Math.round(broadcastStat.bytesTransmitted / mBytesTransmittedSamples.size());

            broadcastStat.totalVideoBytesTransmitted = mSessionByteTotals[PACKET_TYPE_VIDEO];
            broadcastStat.totalAudioBytesTransmitted = mSessionByteTotals[PACKET_TYPE_AUDIO];
            broadcastStat.totalBytesTransmitted = mSessionByteTotals[PACKET_TYPE_ALL];

            broadcastStat.videoBytesBuffered = Math.max(mSessionBytesPending[PACKET_TYPE_VIDEO], 0);
            broadcastStat.audioBytesBuffered = Math.max(mSessionBytesPending[PACKET_TYPE_AUDIO], 0);
            broadcastStat.bytesBuffered = Math.max(mSessionBytesPending[PACKET_TYPE_ALL], 0);

            // Frames encoded but not yet sent, for example 120 encoded - 115 transmitted = 5
            // buffered.
            broadcastStat.videoFramesBuffered =
                mVideoFrameCounters[VIDEO_FRAME_TYPE_ENCODED] - mVideoFrameCounters[VIDEO_FRAME_TYPE_TRANSMITTED];
            // Counts only the frames sent in this window. For example, 900 total minus a 810
            // baseline gives 90.
            broadcastStat.videoFramesTransmitted = getVideoFrameCount(VIDEO_FRAME_TYPE_TRANSMITTED) - frameTransmittedStart;

            if (mVideoFrameSizeSamples.size() > 0) {
                long totalFrameSize = 0;

                for (int frameSize : mVideoFrameSizeSamples) {
                    totalFrameSize += frameSize;
                }

                // Integer average, with the remainder dropped before rounding.
                broadcastStat.avgEncodedVideoFrameSize = Math.round(totalFrameSize / mVideoFrameSizeSamples.size());
            }

            if (mVideoFrameLatencySamples.size() > 0) {
                long totalFrameLatency = 0;

                for (long frameLatency : mVideoFrameLatencySamples) {
                    totalFrameLatency += frameLatency;
                }

                broadcastStat.avgVideoFrameLatency = Math.round(totalFrameLatency / mVideoFrameLatencySamples.size());
            }
        }

        return broadcastStat;
    }

    private void dumpBandwidthStats() {

        StringBuilder sb = new StringBuilder();
        sb.append(WOWZStreamingStat.getStatHeader());

        for (int c = 0; c < mBroadcastStats.size(); c++) {
            sb.append(mBroadcastStats.get(c).toRow(false) + "\n");
        }

        sb.append(WOWZStreamingStat.getStatSeparator());
        // Totals come from the newest stat only, and are skipped when no stat was ever collected.
        if (mBroadcastStats.size() > 0)
            sb.append("\n" + dumpTotals(mBroadcastStats.get(0)));
        WOWZLog.debug(TAG, sb.toString());
    }

    private static String getTotalStatHeader() {

        StringBuilder sb = new StringBuilder();
        sb.append("\n" + getTotalStatSeparator());
        sb.append("   Elapsed             Session Byte Totals                Video\n");
        sb.append("    Time          Video       Audio       Total     Frames Transmitted\n");
        sb.append(getTotalStatSeparator());
        return sb.toString();
    }

    private static String getTotalStatSeparator() {
        StringBuilder sb = new StringBuilder();
        // 72 dashes, matching the width of the totals header rows.
        for(int i=0;i<72;i++)
            sb.append("-");
        sb.append("\n");
        return sb.toString();
    }

    private String dumpTotals(WOWZStreamingStat broadcastStat) {

        StringBuilder sb = new StringBuilder();

        sb.append(getTotalStatHeader());

        sb.append(String.format(Locale.US, "%s", formatMs(broadcastStat.timeElapsed)));
        sb.append(String.format(Locale.US, " | %9d", broadcastStat.totalVideoBytesTransmitted));
        sb.append(String.format(Locale.US, " | %9d", broadcastStat.totalAudioBytesTransmitted));
        sb.append(String.format(Locale.US, " | %9d",  broadcastStat.totalBytesTransmitted));
        sb.append(String.format(Locale.US, " | %9d ", getVideoFrameCount(VIDEO_FRAME_TYPE_TRANSMITTED)));

        sb.append("\n");
        sb.append(getTotalStatSeparator());

        return sb.toString();
    }

    private static String formatMs(long ms) {
        long seconds = (ms/1000) % 60;
        // Minutes are not wrapped at 60. For example, 3723000 ms gives "62m 03s 000ms", and 125432
        // ms gives "02m 05s 432ms".
        long minutes = ms/(60*1000);

        return(String.format(Locale.US, "%02dm %02ds %03dms", minutes, seconds, ms%1000));
    }


}
