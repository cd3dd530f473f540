package com.lanteza.gocoder.sdk.support.wmstransport.util;

/**
 * A slice of a packet: len bytes of buffer starting at offset.
 */
public interface IPacketFragment {

    byte[] getBuffer();

    int getOffset();

    int getLen();
}
