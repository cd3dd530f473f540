package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;

/**
 * The playing session of a player: a WOWZClient2 player that hands the stream's frames to the
 * receivers.
 */
public class StreamPlayer extends StreamClient {

    public StreamPlayer() {
        mWOWZClient = new WOWZClient2(WOWZClient2.SESSION_TYPE_PLAYER);
    }

    /**
     * Opens the session on the stream named by the session config.
     *
     * @return null once the stream plays, else the session's error
     */
    public WOWZError startPlaying(WOWZPlayerAPI.WZVideoStreamReceiver videoReceiver, WOWZPlayerAPI.WZAudioStreamReceiver audioReceiver) {
        mWOWZClient.setSessionConfig(mSessionConfig);
        int result = mWOWZClient.openSession(WOWZClient2.SESSION_TYPE_PLAYER, 0, videoReceiver, audioReceiver);
        boolean playing = result == WOWZClient2.RESULT_OK
            && mWOWZClient.getStreamState() == WOWZClient2.STREAMSTATE_PLAY;
        return sessionOpened(playing, "The stream could not be played");
    }

    public boolean isPlaying() {
        return isSessionActive();
    }

    public void stopPlaying() {
        closeSession();
    }
}
