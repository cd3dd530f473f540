// Stand-in for the GoCoder SDK's video decoder (MediaCodecVideoDecoder): no codec runs; it starts
// when given an H.264 codec config (an AVC configuration record: version 1, at least 7 bytes),
// fails without one, and reports its status (WOWZStatus RUNNING, ERROR, IDLE) to the player's
// status callback.
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;

public class MediaCodecVideoDecoder {

    private final WOWZStatus mStatus = new WOWZStatus(WOWZStatus.IDLE);
    private WOWZStatusCallback mCallback;

    public void setPlayerStatusCallback(WOWZStatusCallback callback) {
        mCallback = callback;
    }

    public WOWZStatus getDecoderStatus() {
        return mStatus;
    }

    public void startDecoder(byte[] codecConfig) {
        if (codecConfig == null || codecConfig.length < 7 || codecConfig[0] != 1) {
            mStatus.setState(WOWZStatus.ERROR);
            mStatus.setError(new WOWZError("The video codec config is missing or invalid"));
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
