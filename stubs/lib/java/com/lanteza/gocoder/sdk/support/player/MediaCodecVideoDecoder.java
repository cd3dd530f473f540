// Stand-in for the GoCoder SDK's video decoder (MediaCodecVideoDecoder): no codec runs; it starts
// when given an H.264 codec config (an AVC configuration record: version 1, at least 7 bytes),
// fails without one, and reports its status (WOWZStatus RUNNING, ERROR, IDLE) to the player's
// status callback.
package com.lanteza.gocoder.sdk.support.player;

public class MediaCodecVideoDecoder extends StandInDecoder {

    public void startDecoder(byte[] codecConfig) {
        start(codecConfig != null && codecConfig.length >= 7 && codecConfig[0] == 1,
                "The video codec config is missing or invalid");
    }
}
