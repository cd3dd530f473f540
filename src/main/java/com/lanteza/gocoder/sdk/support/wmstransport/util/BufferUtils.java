package com.lanteza.gocoder.sdk.support.wmstransport.util;

/**
 * Big-endian integers of 1 to 4 bytes in byte arrays.
 */
public class BufferUtils {

    /**
     * Writes the low len bytes of value at offset, most significant first.
     */
    public static void intToByteArray(int value, byte[] buffer, int offset, int len) {
        for (int i = len - 1; i >= 0; i--) {
            buffer[offset + i] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }

    /**
     * Reads len bytes at offset as an unsigned big-endian number.
     */
    public static int byteArrayToInt(byte[] buffer, int offset, int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (buffer[offset + i] & 0xff);
        }
        return value;
    }
}
