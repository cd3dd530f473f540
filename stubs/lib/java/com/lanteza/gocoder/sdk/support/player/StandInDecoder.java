// Stand-in for what the GoCoder SDK's decoders share (see MediaCodecAudioDecoder and
// MediaCodecVideoDecoder): no codec runs; a decoder reports its status (WOWZStatus RUNNING, ERROR,
// IDLE) to the player's status callback.
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;

abstract class StandInDecoder {

    private final WOWZStatus mStatus = new WOWZStatus(WOWZStatus.IDLE);
    private WOWZStatusCallback mCallback;

    public void setPlayerStatusCallback(WOWZStatusCallback callback) {
        mCallback = callback;
    }

    public WOWZStatus getDecoderStatus() {
        return mStatus;
    }

    /** Runs with a usable codec config, else fails with the given error. */
    void start(boolean configUsable, String error) {
        if (!configUsable) {
            mStatus.setState(WOWZStatus.ERROR);
            mStatus.setError(new WOWZError(error));
            if (mCallback != null) mCallback.onWZError(mStatus);
        } else {
            mStatus.setState(WOWZStatus.RUNNING);
            if (mCallback != null) mCallback.onWZStatus(mStatus);
        }
    }

    public void stopDecoder() {
        mStatus.setState(WOWZStatus.IDLE);
        if (mCallback != null) mCallback.onWZStatus(mStatus);
    }
}
