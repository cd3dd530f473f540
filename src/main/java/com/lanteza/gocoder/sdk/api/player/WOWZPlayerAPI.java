package com.lanteza.gocoder.sdk.api.player;

/**
 * Receivers of the media a playing session delivers.
 */
public interface WOWZPlayerAPI {

    interface WZVideoStreamReceiver {
        /** sampleType as in AVBufferQueue.AVBuffer: 1 key frame, 2 other frame, 4 codec config. */
        void onVideoFrameReceived(int sampleType, long timecode, byte[] buffer, long timecodeOffset);

        void onEnhancedSeekStart();

        void onEnhancedSeekEnd();
    }

    interface WZAudioStreamReceiver {
        /** sampleType as in AVBufferQueue.AVBuffer: 5 audio sample, 6 codec config. */
        void onAudioSampleReceived(int sampleType, long timecode, byte[] buffer);
    }
}
