/*
 * Checks how PlayerStateMachine turns decoder and player reports into WOWZPlayerStatus
 * notifications. The callback wired in the instance initializer records each status as its state
 * name, with the error description appended when one is set, and each error notification as
 * "error". One list therefore captures the whole sequence, and since JUnit builds a new instance
 * for each test, it starts empty every time.
 */
package com.lanteza.gocoder.sdk.support.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerView;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;
import com.lanteza.gocoder.sdk.support.wse.StreamPlayer;
import com.lanteza.gocoder.sdk.support.wse.StreamPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerStateMachineTest {

    private final List<String> mStatuses = new ArrayList<>();
    private final PlayerStateMachine mMachine = new PlayerStateMachine();

    {
        mMachine.setCallback(new WOWZPlayerStatusCallback() {
            @Override
            public void onWZStatus(WOWZPlayerStatus status) {
                mStatuses.add(status.getState() + (status.getLastError() != null ? " " + status.getLastError().getErrorDescription() : ""));
            }

            @Override
            public void onWZError(WOWZPlayerStatus status) {
                // No expected sequence contains "error", so any onWZError call makes the
                // assertions fail.
                mStatuses.add("error");
            }
        });
    }

    @Test
    public void decoderErrorStopsDecodersViewAndStreamPlayer() {
        WOWZBroadcastConfig config = new WOWZBroadcastConfig();
        config.setHostAddress("stream.example");
        config.setApplicationName("live");
        config.setStreamName("player");
        StreamPublisher publisher = new StreamPublisher();
        publisher.getSessionConfig().set(config);
        // Both sessions share one configuration, and null from each start call means it succeeded;
        // the publisher is stopped at the end of the test.
        assertNull(publisher.startPublishing());
        StreamPlayer streamPlayer = new StreamPlayer();
        streamPlayer.getSessionConfig().set(config);
        assertNull(streamPlayer.startPlaying(null, null));
        WOWZPlayerView view = new WOWZPlayerView(RuntimeEnvironment.getApplication());
        view.play();

        MediaCodecAudioDecoder audio = new MediaCodecAudioDecoder();
        MediaCodecVideoDecoder video = new MediaCodecVideoDecoder();
        mMachine.setHasAudio(true);
        mMachine.setHasVideo(true);
        // Handing the machine both decoders, the view and the stream player is what lets one
        // decoder's failure stop all of them.
        mMachine.setVideoAndAudioDecoderStatusCallbacks(audio, video, view, streamPlayer);
        audio.startDecoder(new byte[]{0x12, 0x10});
        // The one-byte configuration cannot start a codec: the machine reports PLAYING, then
        // STOPPING, keeps the codec error, and the audio decoder, view and stream player are
        // stopped by the time this returns.
        video.startDecoder(new byte[]{0});
        assertEquals(asList("PLAYING", "STOPPING"), mStatuses);
        assertFalse(audio.getDecoderStatus().isRunning());
        assertFalse(view.isPlaying());
        assertFalse(streamPlayer.isPlaying());
        assertEquals("Unable to initiate codec. Please try again.", mMachine.getError().getErrorDescription());

        // with both tracks, only the video track's idle report completes the stop
        video.stopDecoder();
        assertEquals(asList("PLAYING", "STOPPING", "IDLE"), mStatuses);
        publisher.stopPublishing();
    }

    @Test
    public void idleAfterAnErrorGoesThroughStoppingWithTheError() {
        mMachine.setHasVideo(true);
        // Five reports are fed in directly; setError before the last one puts the error only on
        // the final IDLE, and a STOPPING status comes right before it.
        mMachine.syncPlayerState(1);
        mMachine.syncPlayerState(24);
        mMachine.syncPlayerState(21);
        mMachine.syncPlayerState(21);
        mMachine.setError("connection lost");
        mMachine.syncPlayerState(22);
        assertEquals(asList("CONNECTING", "BUFFERING", "PLAYING", "STOPPING", "IDLE connection lost"), mStatuses);
        assertTrue(mMachine.isIdle());
    }
}
