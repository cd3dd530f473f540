/*
 * Static helpers that read FLV tag headers and bodies. The first body byte carries either the
 * video frame type (bits 4–5) and video codec (low four bits), or the audio codec (high four
 * bits), and the second byte tells codec-config packets apart from media. The AMFPacket overloads
 * first check the packet type (8 audio, 9 video) and a minimum size, then pass the first or second
 * byte to the int-level extractors, so a wrong-type or short packet yields the default result
 * instead of reading missing bytes. The toString methods turn the extracted numbers into log
 * labels.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

import com.lanteza.gocoder.sdk.support.wmstransport.wms.amf.AMFPacket;

public class FLVUtils {
    public static final String TAG = "FLVUtils";

    // video frame types
    public static final int FLV_UFRAME                              = 0;
    public static final int FLV_KFRAME                              = 1;
    public static final int FLV_PFRAME                              = 2;
    public static final int FLV_DFRAME                              = 3;

    // chunk header indexes
    public static final int FLV_CHUNKHEADER_BUFFERSIZE              = 13;
    public static final int FLV_CHUNKHEADER_HEADERSIZE              = 11;
    public static final int FLV_CHUNKHEADER_ITYPE                   = 0;        // packet type (audio=8, video=9)
    public static final int FLV_CHUNKHEADER_ISIZE                   = 1;       // hexint24:  size of packet
    public static final int FLV_CHUNKHEADER_ITIMECODE               = 2;        // hexint32:  timecode of packet
    public static final int FLV_CHUNKHEADER_VALUESIZE               = 5;        // number of chunk header values
    public static final int FLV_CHUNKHEADER_FIRSTBYTE               = 3;        // hexint8:  1st packet body value byte
    public static final int FLV_CHUNKHEADER_SECONDBYTE              = 4;

    // timecode table index constants
    public static final int FLV_TCINDEXAUDIO            = 0;
    public static final int FLV_TCINDEXVIDEO            = 1;
    public static final int FLV_TCINDEXDATA             = 2;

    /**
     * A frame type of 0, or any value outside 1–3, falls back to "U"; type 3 is labelled "B".
     */
    public static String frameTypeToString(int frameType){
        String ret = "U";
        switch (frameType) {
            case FLV_KFRAME:
                ret = "I";
                break;
            case FLV_PFRAME:
                ret = "P";
                break;
            case FLV_DFRAME:
                ret = "B";
                break;
        }
        return ret;
    }

    /**
     * Codec numbers with no case, such as 12–14 or any negative value, come back as UNKNOWN[n],
     * e.g. 13 gives "UNKNOWN[13]".
     */
    public static String audioCodecToString(int codec){
        String ret = "UNKNOWN["+codec+"]";
        switch (codec) {
            case 0:
                ret = "PCM_BE";
                break;

            case 1:
                ret = "AC3";
                break;

            case 2:
                ret = "MP3";
                break;

            case 3:
                ret = "PCM_LE";
                break;

            case 4:
                ret = "NELLYMOSER_16MONO";
                break;

            case 5:
                ret = "NELLYMOSER_8MONO";
                break;

            case 6:
                ret = "NELLYMOSER";
                break;

            case 7:
                ret = "G711_ALAW";
                break;

            case 8:
                ret = "G711_MULAW";
                break;

            case 9:
                ret ="VORBIS";
                break;

            case 10:
                ret = "AAC";
                break;

            case 11:
                ret = "SPEEX";
                break;

            case 15:
                ret = "MP3_8";
                break;

        }
        return ret;
    }

    /**
     * Only 2–11 have labels; 0, 1 and anything above 11 give UNKNOWN[n].
     */
    public static String videoCodecToString(int codec){
        String ret = "UNKNOWN["+codec+"]";
        switch(codec){
            case 2:
                ret = "SPARK";
                break;

            case 3:
                ret = "SCREEN";
                break;

            case 4:
                ret = "VP6";
                break;

            case 5:
                ret = "VP6A";
                break;

            case 6:
                ret = "SCREEN2";
                break;

            case 7:
                ret = "H264";
                break;
            case 8:
                ret = "VP8";
                break;

            case 9:
                ret = "H263";
                break;

            case 10:
                ret = "MPEG4";
                break;

            case 11:
                ret = "MPEG2";
                break;
        }
        return ret;
    }

    /**
     * Works on a parsed chunk-header value array, which needs at least five entries
     * (FLV_CHUNKHEADER_VALUESIZE) because the first and second body bytes sit at indexes 3 and 4;
     * the length is not checked. A video tag counts as a key frame when its frame type is 1, but
     * for codec 7 the second byte must also be 0x01, so a codec-7 config packet (second byte 0)
     * with key-frame bits is rejected.
     */
    public static boolean isVideoKeyFrame(int[] chunkHeaderValues){
        boolean ret = false;

        if(chunkHeaderValues[FLV_CHUNKHEADER_ITYPE] == 9){
            if(getFrameType(chunkHeaderValues[FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME){
                ret = true;
            }
            else{
                ret = false;
            }

            if(ret){
                // Masking with 0xff turns a sign-extended byte value such as -1 into 255 before
                // the comparison with 0x01.
                int secondByte = chunkHeaderValues[FLV_CHUNKHEADER_SECONDBYTE] & 0xff;
                if (getVideoCodec(chunkHeaderValues[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 0x01 )
                    ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns 0 for non-video tags, bodies under five bytes, or codecs other than 7, 8, 10 and 11;
     * otherwise the byte[] overload reads the signed offset from the packet's data array,
     * repeating the codec test.
     */
    public static int getVideoTimecodeOffset(AMFPacket packet) {
        int ret = 0;
        if (packet.getType() == 9 && packet.getSize() >= 5) {
            byte[] buffer = packet.getData();
            int codec = getVideoCodec(buffer[0]);
            if (codec == 7 || codec == 11 || codec == 10 || codec == 8) {
                ret = getVideoTimecodeOffset(buffer);
            }
        }
        return ret;
    }

    /**
     * Non-video or empty packets report FLV_PFRAME rather than an unknown type, so callers never
     * treat them as key frames.
     */
    public static int getVideoFrameType(AMFPacket packet) {
        int ret = FLV_PFRAME;
        if (packet.getType() == 9 && packet.getSize() >= 1)
            ret = getFrameType(packet.getFirstByte());
        return ret;
    }

    /**
     * -1 marks a packet that is not video or has no body; any real result is 0–15 because of the
     * four-bit mask.
     */
    public static int getVideoCodec(AMFPacket packet) {
        int ret = -1;
        if (packet.getType() == 9 && packet.getSize() >= 1)
            ret = getVideoCodec(packet.getFirstByte());
        return ret;
    }

    /**
     * -1 marks a packet that is not audio or has no body, keeping it apart from codec 0.
     */
    public static int getAudioCodec(AMFPacket packet) {
        int ret = -1;
        if (packet.getType() == 8 && packet.getSize() >= 1)
            ret = getAudioCodec(packet.getFirstByte());
        return ret;
    }

    /**
     * A packet is audio config when the codec is 10 or 9 and the second byte is 0, e.g. bytes 0xAF
     * 0x00 give codec 10 and count as config, while 0xAF 0x01 does not.
     */
    public static boolean isAudioCodecConfig(AMFPacket packet) {
        boolean ret = false;
        if (packet.getType() == 8 && packet.getSize() >= 2) {
            int firstByte = packet.getFirstByte();
            int secondByte = packet.getSecondByte();
            int codec = getAudioCodec(firstByte);
            if ((codec == 10 || codec == 9) && secondByte == 0)
                ret = true;
        }
        return ret;
    }

    /**
     * Same test for video with codecs 7, 8, 10 and 11, the same codecs whose timecode offset is
     * read.
     */
    public static boolean isVideoCodecConfig(AMFPacket packet) {
        boolean ret = false;
        if (packet.getType() == 9 && packet.getSize() >= 2) {
            int firstByte = packet.getFirstByte();
            int secondByte = packet.getSecondByte();
            int codec = getVideoCodec(firstByte);
            if ((codec == 7 || codec == 10 || codec == 11 || codec == 8) && secondByte == 0)
                ret = true;
        }
        return ret;
    }

    /**
     * Requires two body bytes even for codecs other than 7, where only the first is used; e.g.
     * 0x17 0x01 gives frame type 1, codec 7 and second byte 1, so true, while 0x17 0x00 gives
     * false.
     */
    public static boolean isVideoKeyFrame(AMFPacket packet) {
        boolean ret = false;
        if (packet.getType() == 9 && packet.getSize() >= 2) {
            int firstByte = packet.getFirstByte();
            if (getFrameType(firstByte) == FLV_KFRAME)
                ret = true;
            else
                ret = false;

            if (ret) {
                int secondByte = packet.getSecondByte();
                if (getVideoCodec(firstByte) == 7 && secondByte != 0x01)
                    ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Reads the frame type from the first body byte stored at index 3 of a chunk-header value
     * array.
     */
    public static int getFrameType(int[] values){
        return (values[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
    }

    /**
     * Only two bits are kept; e.g. 0x27 gives frame type 2 (P), and its low nibble gives codec 7.
     */
    public static int getFrameType(int value){
        return (value >> 4) & 0x03;
    }

    /**
     * The audio codec is the high nibble, e.g. 0x2F gives 2.
     */
    public static int getAudioCodec(int value){
        return (value >> 4) & 0x0f;
    }

    public static int getVideoCodec(int value){
        return (value & 0x0f);
    }

    /**
     * The byte is sign-extended before the shift, but the 0x03 mask keeps only bits 4–5, so 0x97
     * (-105) still yields 1.
     */
    public static int getFrameType(byte value){
        return (value >> 4) & 0x03;
    }

    /**
     * Buffers under five bytes, or codecs other than 7, 8, 10 and 11, give 0; otherwise three
     * bytes from index 2 become a signed value, so a 24-bit result of 0xFFFFFE turns into -2 while
     * 0x000021 stays 33.
     */
    public static int getVideoTimecodeOffset(byte[] buffer) {
        int ret = 0;
        if (buffer.length >= 5) {
            int codec = getVideoCodec(buffer[0]);
            if (codec == 7 || codec == 11 || codec == 10 || codec == 8) {
                ret = BufferUtils.byteArrayToInt(buffer, 2, 3);
                // sign-extend the 24-bit value
                if ((ret & 0x800000) == 0x800000)
                    ret = ret | 0xff000000;
            }
        }
        return ret;
    }


}
