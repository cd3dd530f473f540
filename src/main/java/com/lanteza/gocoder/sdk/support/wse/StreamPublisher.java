package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

/**
 * The publishing session of a broadcast: a WOWZClient2 publisher opened with the session config.
 */
public class StreamPublisher extends StreamClient {

    public StreamPublisher() {
        mWOWZClient = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
    }

    /**
     * Opens the session and publishes the stream.
     *
     * @return null once the stream is published, else the session's error
     */
    public WOWZError startPublishing() {
        mWOWZClient.setSessionConfig(mSessionConfig);
        mWOWZClient.setVideoEnabled(mVideoEnabled);
        mWOWZClient.setAudioEnabled(mAudioEnabled);
        int result = mWOWZClient.openSession(WOWZClient2.SESSION_TYPE_PUBLISHER);
        boolean published = result == WOWZClient2.RESULT_OK
            && mWOWZClient.getStreamState() == WOWZClient2.STREAMSTATE_PUBLISH;
        return sessionOpened(published, "The stream could not be published");
    }

    /**
     * Sends one video frame (a NAL unit with its start code) at timeUs.
     *
     * @return true when the session took the frame
     */
    public boolean sendVideoFrame(long timeUs, byte[] frame, int length) {
        return mVideoEnabled && !mVideoPaused
            && mWOWZClient.sendNalWithTimecode(timeUs, frame, length, 0) == WOWZClient2.RESULT_OK;
    }

    public void stopPublishing() {
        closeSession();
    }
}
