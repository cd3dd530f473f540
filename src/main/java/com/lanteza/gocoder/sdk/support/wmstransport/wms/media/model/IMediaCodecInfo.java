package com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model;

/**
 * The codec of a track (type 8 audio, 9 video) and its configuration, serializable to bytes.
 */
public interface IMediaCodecInfo {

    int getType();

    int getCodecId();

    byte[] getCodecConfig();

    int getSerializeSize();

    int serialize(byte[] buffer, int offset);

    int deserialize(byte[] buffer, int offset, int limit);
}
