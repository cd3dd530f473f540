/*
 * Builds an H.264 decoder configuration record from one SPS and a list of PPS units, and can wrap
 * that record with a five-byte prefix to form a packet. The record builder first walks the PPS
 * list to size the buffer and then walks it again to fill it, so both passes must agree that each
 * PPS costs two length bytes plus its payload.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.wms.util;

import java.util.Iterator;
import java.util.List;

public class RTPUtils
{

    /**
     * Prepends a fixed five-byte prefix (0x17, 0, then three zeros) to the record, so the packet
     * is always five bytes longer.
     */
    public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppss, byte[] profileLevel) {
        byte[] codecConfig = null;

        // The record is built first so the packet can be sized as its length plus the prefix.
        byte[] body = formatH264CodecConfig(sps, ppss, profileLevel);
        if (body != null) {
            codecConfig = new byte[body.length + 5];
            codecConfig[0] = (byte) 0x17;
            codecConfig[1] = (byte) 0;
            codecConfig[2] = (byte) 0;
            codecConfig[3] = (byte) 0;
            codecConfig[4] = (byte) 0;

            // The record goes right after the five prefix bytes, at offset 5.
            System.arraycopy(body, 0, codecConfig, 5, body.length);
        }

        return codecConfig;
    }

    public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppss, byte[] profileLevel) {
        // 8 header bytes, the SPS, and one byte for the PPS count
        int count = sps.length + 8 + 1;
        // Example: a 10-byte SPS and two 4-byte PPS units give 10 + 9 + 2 × (4 + 2) = 31 bytes.
        Iterator<byte[]> iter = ppss.iterator();
        while (iter.hasNext()) {
            byte[] pps = iter.next();
            count += pps.length + 2;
        }

        byte[] ret = new byte[count];

        ret[0] = (byte) 1; // version

        boolean gotProfileLevel = false;
        // Profile bytes come from profileLevel only when it has at least three bytes; otherwise
        // bytes 1 to 3 of the SPS are used, so the SPS must then be at least four bytes long.
        if (profileLevel != null && profileLevel.length >= 3) {
            ret[1] = profileLevel[0];
            ret[2] = profileLevel[1];
            ret[3] = profileLevel[2];
            gotProfileLevel = true;
        }

        if (!gotProfileLevel) {
            ret[1] = sps[1];
            ret[2] = sps[2];
            ret[3] = sps[3];
        }

        ret[4] = (byte) 0xFF; // reserved bits plus NAL length size minus one = 3
        ret[5] = (byte) 0xE1; // reserved bits plus SPS count = 1

        // The SPS length is stored big-endian in two bytes, so only its low 16 bits are kept.
        ret[6] = (byte) ((sps.length >> 8) & 0xFF);
        ret[7] = (byte) ((sps.length >> 0) & 0xFF);

        System.arraycopy(sps, 0, ret, 8, sps.length);

        // The PPS count takes a single byte right after the SPS.
        ret[8 + sps.length] = (byte) (ppss.size() & 0xFF);

        // PPS entries start after the 8 header bytes, the SPS and the count byte.
        int ppsIndex = 9 + sps.length;
        iter = ppss.iterator();
        while (iter.hasNext()) {
            byte[] pps = iter.next();
            ret[ppsIndex + 0] = (byte) ((pps.length >> 8) & 0xFF);
            ret[ppsIndex + 1] = (byte) ((pps.length >> 0) & 0xFF);
            System.arraycopy(pps, 0, ret, ppsIndex + 2, pps.length);
            ppsIndex += pps.length + 2;
        }
        return ret;
    }
}
