/*
 * Robolectric tests of the broadcast lifecycle: publishing camera frames to a player of the same
 * stream, failed starts, the state machine's refused moves, and the streaming monitor's timed
 * statistics. Every status and error callback is recorded in order in one event list, which each
 * test compares with the sequence it expects.
 */
package com.lanteza.gocoder.sdk.api.broadcast;

import static com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState.BROADCASTING;
import static com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState.IDLE;
import static com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState.READY;
import static com.lanteza.gocoder.sdk.support.monitor.StreamingMonitor.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.hardware.Camera;

import com.lanteza.gocoder.sdk.api.devices.WOWZCameraView;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;
import com.lanteza.gocoder.sdk.api.monitor.WOWZStreamingStat;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatusCallback;
import com.lanteza.gocoder.sdk.support.broadcast.BroadcastStateMachine;
import com.lanteza.gocoder.sdk.support.monitor.StreamingMonitor;
import com.lanteza.gocoder.sdk.support.wse.StreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WOWZBroadcastTest {

    /**
     * Holds each state name, or "error " plus the code, in the order the callback received them;
     * JUnit makes a new instance per test, so the list starts empty.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final WOWZBroadcastStatusCallback mCallback = new WOWZBroadcastStatusCallback() {
        @Override
        public void onWZStatus(WOWZBroadcastStatus status) {
            mEvents.add(status.getState().name());
        }

        @Override
        public void onWZError(WOWZBroadcastStatus status) {
            mEvents.add("error " + status.getLastError().getErrorCode());
        }
    };

    public static WOWZBroadcastConfig config(String streamName) {
        WOWZBroadcastConfig config = new WOWZBroadcastConfig();
        config.setHostAddress("stream.example");
        config.setApplicationName("live");
        config.setStreamName(streamName);
        return config;
    }

    @Test
    public void broadcastPublishesCameraFramesUntilEnded() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 with the shadow, so the camera view has a
        // device to open.
        ShadowCamera.addCameraInfo(0, info);
        WOWZCameraView cameraView = new WOWZCameraView(RuntimeEnvironment.getApplication());
        cameraView.startPreview();
        WOWZBroadcastConfig config = config("match1");
        // At 10 frames per second, one second of looper time yields the 10 frames asserted below.
        config.setVideoFramerate(10);
        config.setVideoBroadcaster(cameraView);

        WOWZBroadcast broadcast = new WOWZBroadcast();
        broadcast.startBroadcast(config, mCallback);
        // READY and BROADCASTING both arrive during startBroadcast, before any looper time passes.
        assertEquals(asList("READY", "BROADCASTING"), mEvents);
        assertTrue(broadcast.getStatus().isBroadcasting());

        // a player of the same stream gets the camera's frames, a key frame first
        final List<Integer> frames = new ArrayList<>();
        StreamPlayer player = new StreamPlayer();
        // Gives the player the broadcaster's config, so it names the same host, application and
        // stream.
        player.getSessionConfig().set(config);
        assertNull(player.startPlaying(new WOWZPlayerAPI.WZVideoStreamReceiver() {
            public void onVideoFrameReceived(int sampleType, long timecode, byte[] buffer, long offset) {
                frames.add(sampleType);
            }
            public void onEnhancedSeekStart() { }
            public void onEnhancedSeekEnd() { }
        }, null));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(10, frames.size());
        assertEquals(asList(1, 2), frames.subList(0, 2));

        broadcast.endBroadcast();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Ending reports IDLE, and a further second of looper time adds no frames, so the count
        // stays at 10.
        assertEquals(asList("READY", "BROADCASTING", "IDLE"), mEvents);
        assertEquals(10, frames.size());
        // Ending the broadcast leaves the preview running, so the test stops it itself.
        assertTrue(cameraView.isPreviewing());
        player.stopPlaying();
        cameraView.stopPreview();
    }

    @Test
    public void failedStartReportsTheSessionError() {
        WOWZBroadcastConfig noHost = config("match2");
        noHost.setHostAddress(null);
        new WOWZBroadcast().startBroadcast(noHost, mCallback);
        // With no host the start falls back to IDLE before the error is reported, so the error
        // comes last.
        assertEquals(asList("READY", "IDLE", "error 48"), mEvents);

        // a stream that is already live refuses a second publisher
        mEvents.clear();
        WOWZBroadcast first = new WOWZBroadcast();
        WOWZBroadcast second = new WOWZBroadcast();
        first.startBroadcast(config("match2"), mCallback);
        second.startBroadcast(config("match2"), mCallback);
        // The second publisher of the same name goes READY, then IDLE with error 67, while the
        // first keeps broadcasting.
        assertEquals(asList("READY", "BROADCASTING", "READY", "IDLE", "error 67"), mEvents);
        assertTrue(first.getStatus().isBroadcasting());
        assertTrue(second.getStatus().isIdle());
        first.endBroadcast();
    }

    @Test
    public void stateMachineRefusesMovesOutOfOrder() {
        BroadcastStateMachine machine = new BroadcastStateMachine();
        machine.setCallback(mCallback);
        machine.setState(BROADCASTING);
        machine.setState(IDLE);
        machine.setState(null);
        // From the starting state, moves to BROADCASTING, IDLE or null are dropped without any
        // callback.
        assertTrue(mEvents.isEmpty());
        machine.setState(READY);
        // Setting READY twice gives only one READY event.
        machine.setState(READY);
        machine.setState(BROADCASTING);
        // a refused move still reports its error
        machine.setError(READY, new WOWZError(new WOWZStreamingError(49)));
        assertEquals(asList("READY", "BROADCASTING", "error 49"), mEvents);
        assertTrue(machine.isBroadcasting());
    }

    @Test
    public void statisticsComeInWindowsAfterTwoIntervals() throws Exception {
        final StreamingMonitor monitor = new StreamingMonitor(1);
        // a callback may leave from within its notification; the others are still notified
        final List<WOWZStreamingStat> got = new ArrayList<>();
        monitor.registerMonitorCallback(got::add);
        monitor.registerMonitorCallback(new StreamingMonitor.MonitorCallback() {
            @Override
            public void onWZSampleCollected(WOWZStreamingStat stats) {
                monitor.unregisterMonitorCallback(this);
            }
        });
        // The sleeps below are timed against the monitor's sampling windows.
        monitor.startMonitoring();
        Thread.sleep(100);
        for (int i = 0; i < 3; i++) monitor.incrementVideoFrameCounter(VIDEO_FRAME_TYPE_ENCODED);
        for (int i = 0; i < 2; i++) monitor.incrementVideoFrameCounter(VIDEO_FRAME_TYPE_TRANSMITTED);
        monitor.addBytesTransmittedSample(PACKET_TYPE_VIDEO, 3000);
        monitor.addBytesTransmittedSample(PACKET_TYPE_AUDIO, 1000);
        Thread.sleep(1400);
        // Samples fed 100 ms after the start give no stat at 1.5 s, so the first stat comes only
        // after two intervals.
        assertNull(monitor.getLastStat());

        WOWZStreamingStat stat = nextStat(monitor, 0);
        assertEquals(4000, stat.bytesTransmitted);
        assertEquals(3000, stat.videoBytesTransmitted);
        // 4000 bytes over two samples averages 2000 per chunk.
        assertEquals(2000, stat.avgChunkSize);
        // Three encoded frames minus two transmitted leaves one buffered.
        assertEquals(1, stat.videoFramesBuffered);
        assertEquals(2, stat.videoFramesTransmitted);
        // The rate is bytes times 8 over the interval in seconds, e.g. 4000 bytes over 1000 ms
        // gives 32000.
        assertEquals(Math.round(4000 * 8f / (stat.sampleInterval / 1000f)), stat.bps);
        // The other callback unregistered itself during its notification, yet this one still
        // received the stat exactly once.
        assertEquals(1, got.size());

        // a window that sends nothing gives no stat; the next one counts only its own frames
        Thread.sleep(1200);
        // The same elapsed time means the empty window published no new stat.
        assertEquals(stat.timeElapsed, monitor.getLastStat().timeElapsed);
        monitor.incrementVideoFrameCounter(VIDEO_FRAME_TYPE_TRANSMITTED);
        monitor.addBytesTransmittedSample(PACKET_TYPE_VIDEO, 500);
        stat = nextStat(monitor, stat.timeElapsed);
        assertEquals(1, stat.videoFramesTransmitted);
        // Frame counts restart each window, while the total bytes keep accumulating: 4000 + 500.
        assertEquals(4500, stat.totalBytesTransmitted);
        monitor.stopMonitoring();
    }

    /**
     * Polls up to 40 times at 100 ms intervals for a stat newer than the given elapsed time, then
     * fails the test.
     */
    private static WOWZStreamingStat nextStat(StreamingMonitor monitor, long after) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            WOWZStreamingStat stat = monitor.getLastStat();
            if (stat != null && stat.timeElapsed > after) return stat;
            Thread.sleep(100);
        }
        throw new AssertionError("no stat collected");
    }
}
