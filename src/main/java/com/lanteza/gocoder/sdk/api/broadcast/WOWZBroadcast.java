package com.lanteza.gocoder.sdk.api.broadcast;

import android.os.SystemClock;

import com.lanteza.gocoder.sdk.api.devices.WOWZCameraView;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.monitor.WOWZStreamingStat;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatusCallback;
import com.lanteza.gocoder.sdk.support.broadcast.BroadcastStateMachine;
import com.lanteza.gocoder.sdk.support.monitor.StreamingMonitor;
import com.lanteza.gocoder.sdk.support.wse.StreamPublisher;

/**
 * A live broadcast: publishes a stream with the given config and reports its state (IDLE, READY,
 * BROADCASTING) to the callback. While broadcasting, the frames of the config's camera view go
 * through the publishing session and are counted by a StreamingMonitor.
 */
public class WOWZBroadcast implements WOWZCameraView.VideoFrameListener {

    private static final String TAG = WOWZBroadcast.class.getSimpleName();

    /** Log each statistics sample as it is collected. */
    public static boolean LOG_STAT_SAMPLES = false;
    /** Log a summary of all samples when a broadcast ends. */
    public static boolean LOG_STAT_SUMMARY = false;

    private final BroadcastStateMachine mStateMachine = new BroadcastStateMachine();
    private StreamingMonitor mMonitor = new StreamingMonitor();
    private StreamPublisher mPublisher;
    private WOWZCameraView mVideoSource;
    private byte[] mFrame = new byte[0];
    private int mKeyFrameInterval;
    private long mFrameCount;

    public WOWZBroadcast() {
    }

    public synchronized void startBroadcast(WOWZBroadcastConfig config, WOWZBroadcastStatusCallback callback) {
        if (!mStateMachine.isIdle()) {
            WOWZLog.error(TAG, "startBroadcast while " + mStateMachine.getState() + " ignored");
            return;
        }
        mStateMachine.setCallback(callback);
        mStateMachine.setState(WOWZBroadcastStatus.BroadcastState.READY);

        mPublisher = new StreamPublisher();
        mPublisher.getSessionConfig().set(config);
        WOWZError error = mPublisher.startPublishing();
        if (error != null) {
            mPublisher = null;
            mStateMachine.setError(WOWZBroadcastStatus.BroadcastState.IDLE, error);
            return;
        }

        mMonitor = new StreamingMonitor();
        mMonitor.startMonitoring();
        mVideoSource = config.isVideoEnabled() ? config.getVideoBroadcaster() : null;
        if (mVideoSource != null) {
            // one key frame a second
            mKeyFrameInterval = Math.max(config.getVideoFramerate(), 1);
            mFrameCount = 0;
            mVideoSource.setFrameRate(config.getVideoFramerate());
            mVideoSource.addVideoFrameListener(this);
        }
        mStateMachine.setState(WOWZBroadcastStatus.BroadcastState.BROADCASTING);
    }

    public synchronized void endBroadcast() {
        if (mVideoSource != null) {
            mVideoSource.removeVideoFrameListener(this);
            mVideoSource = null;
        }
        if (mPublisher != null) {
            mPublisher.stopPublishing();
            mPublisher = null;
        }
        mMonitor.stopMonitoring();
        mStateMachine.setState(WOWZBroadcastStatus.BroadcastState.IDLE);
    }

    public WOWZBroadcastStatus getStatus() {
        return new WOWZBroadcastStatus(mStateMachine.getState());
    }

    /**
     * The latest statistics sample of the current or last broadcast, or null before the first one.
     */
    public WOWZStreamingStat getBroadcastStatistics() {
        return mMonitor.getLastStat();
    }

    /**
     * Sends a captured frame as one NAL unit (start code, NAL header, body) of the frame's size.
     */
    @Override
    public synchronized void onVideoFrame(long timecodeNanos, int size) {
        if (mPublisher == null) {
            return;
        }
        int length = Math.max(size, 6);
        if (mFrame.length < length) {
            mFrame = new byte[length];
        }
        mFrame[3] = 1;
        // NAL type 5 (IDR) for key frames, 1 for the others
        mFrame[4] = (byte) (mFrameCount++ % mKeyFrameInterval == 0 ? 0x65 : 0x41);

        mMonitor.incrementVideoFrameCounter(StreamingMonitor.VIDEO_FRAME_TYPE_CAPTURED);
        if (mPublisher.sendVideoFrame(timecodeNanos / 1000, mFrame, length)) {
            // the session sends at once, so nothing stays buffered
            mMonitor.incrementVideoFrameCounter(StreamingMonitor.VIDEO_FRAME_TYPE_ENCODED);
            mMonitor.addVideoEncodedFrameSizeSample(length);
            mMonitor.incrementBytesPending(StreamingMonitor.PACKET_TYPE_VIDEO, length);
            mMonitor.addBytesTransmittedSample(StreamingMonitor.PACKET_TYPE_VIDEO, length);
            mMonitor.incrementVideoFrameCounter(StreamingMonitor.VIDEO_FRAME_TYPE_TRANSMITTED);
        } else {
            mMonitor.incrementVideoFrameCounter(StreamingMonitor.VIDEO_FRAME_TYPE_DROPPED);
        }
        mMonitor.addVideoFrameLatencySample((SystemClock.elapsedRealtimeNanos() - timecodeNanos) / 1000000);
    }
}
