package com.lanteza.gocoder.sdk.support.wmstransport.wms.amf;

/**
 * A media packet as FLV tags carry it: the tag type (8 audio, 9 video, 18 data) and its body.
 */
public class AMFPacket {

    private final int mType;
    private final byte[] mData;

    public AMFPacket(int type, byte[] data) {
        mType = type;
        mData = data;
    }

    public int getType() {
        return mType;
    }

    public int getSize() {
        return mData.length;
    }

    public byte[] getData() {
        return mData;
    }

    /** The first body byte, 0-255. */
    public int getFirstByte() {
        return mData[0] & 0xff;
    }

    /** The second body byte, 0-255. */
    public int getSecondByte() {
        return mData[1] & 0xff;
    }
}
