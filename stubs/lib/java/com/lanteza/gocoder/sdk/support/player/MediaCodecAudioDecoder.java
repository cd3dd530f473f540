// Stand-in for the GoCoder SDK's audio decoder (MediaCodecAudioDecoder): no codec runs; it starts
// when given an AAC codec config (an AudioSpecificConfig of at least 2 bytes), fails without one,
// and reports its status (WOWZStatus RUNNING, ERROR, IDLE) to the player's status callback.
package com.lanteza.gocoder.sdk.support.player;

public class MediaCodecAudioDecoder extends StandInDecoder {

    public void startDecoder(byte[] codecConfig) {
        start(codecConfig != null && codecConfig.length >= 2, "The audio codec config is missing");
    }
}
