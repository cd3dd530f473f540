/*
 * Exercises low-level media helpers directly. It builds an H.264 codec configuration packet and
 * reads it and a frame back through FLVUtils, then serializes codec info, assembles packet
 * fragments and times a buffer queue. It also copies errors between statuses and waits on their
 * state changes. The first test threads one set of bytes through several helpers, so the
 * serialized codec info feeds the fragment list; the other two tests stand alone.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

import static java.util.Arrays.asList;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.*;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.support.player.AVBufferQueue;
import com.lanteza.gocoder.sdk.support.wmstransport.wms.amf.AMFPacket;
import com.lanteza.gocoder.sdk.support.wmstransport.wms.media.model.MediaCodecInfoBase;
import com.lanteza.gocoder.sdk.support.wmstransport.wms.util.RTPUtils;

import org.junit.Test;

public class MediaHelpersTest {

    @Test
    public void codecConfigAndFramesRoundTrip() throws Exception {
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1E, 0x11};
        byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        // Built from one SPS and one PPS with no extra data; the assertions fix its length at 25
        // and the eight bytes after the first five.
        byte[] config = RTPUtils.formatH264CodecConfigPacket(sps, asList(pps), null);
        assertEquals(25, config.length);
        assertArrayEquals(new byte[]{1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 5}, copyOfRange(config, 5, 13));
        // FLV uses packet type 9 for video, which lets FLVUtils read this payload as a video codec
        // configuration rather than a key frame.
        AMFPacket configPacket = new AMFPacket(9, config);
        assertTrue(FLVUtils.isVideoCodecConfig(configPacket));
        assertFalse(FLVUtils.isVideoKeyFrame(configPacket));
        assertEquals(7, FLVUtils.getVideoCodec(configPacket));

        // an H.264 key frame with a composition offset of -2
        byte[] key = {0x17, 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, 0x65};
        assertTrue(FLVUtils.isVideoKeyFrame(new AMFPacket(9, key)));
        assertEquals(-2, FLVUtils.getVideoTimecodeOffset(new AMFPacket(9, key)));
        // The same bytes in a type 8 packet, which FLV uses for audio, read as FLV_PFRAME, so the
        // frame type depends on the packet type as well as the payload.
        assertEquals(FLVUtils.FLV_PFRAME, FLVUtils.getVideoFrameType(new AMFPacket(8, key)));
        assertTrue(FLVUtils.isAudioCodecConfig(new AMFPacket(8, new byte[]{(byte) 0xAF, 0, 0x12, 0x10})));

        MediaCodecInfoBase info = new MediaCodecInfoBase() { };
        info.setType(9);
        info.setCodecId(7);
        info.setCodecConfig(config);
        // serialize must fill exactly getSerializeSize bytes for deserialize to consume the whole
        // buffer.
        byte[] bytes = new byte[info.getSerializeSize()];
        assertEquals(bytes.length, info.serialize(bytes, 0));
        MediaCodecInfoBase read = new MediaCodecInfoBase() { };
        assertEquals(bytes.length, read.deserialize(bytes, 0, bytes.length));
        assertTrue(read.equals(info));
        assertTrue(read.isVideo());

        final PacketFragmentList fragments = new PacketFragmentList();
        // Six bytes from offset 4 go in first, then four bytes from offset 0 are inserted ahead of
        // them, so in list order the fragments cover bytes 0 to 9, 10 in all.
        fragments.addPacketFragment(fragment(bytes, 4, 6));
        fragments.addPacketFragment(0, fragment(bytes, 0, 4));
        assertEquals(10, fragments.size());
        assertArrayEquals(copyOfRange(bytes, 0, 10), fragments.toByteArray());
        assertEquals(4, fragments.removeFragment(0).getLen());
        // Only one fragment is left after the first removal, so index 5 answers null rather than
        // throwing, and the size falls from 10 to 6.
        assertNull(fragments.removeFragment(5));
        assertEquals(6, fragments.size());
        // a copy waits while a writer holds the list's lock, and then has all of its change
        final byte[][] copy = new byte[1][];
        Thread reader = new Thread(() -> copy[0] = fragments.toByteArray(true));
        // Holding the internal list's monitor blocks toByteArray(true), shown by the reader still
        // running after 200 ms; the fragment added back inside the lock is in the copy once the
        // lock is released, giving bytes 0 to 9 again.
        synchronized (fragments.getFragmentsInternal()) {
            reader.start();
            reader.join(200);
            assertTrue(reader.isAlive());
            fragments.addPacketFragment(0, fragment(bytes, 0, 4));
        }
        reader.join();
        assertArrayEquals(copyOfRange(bytes, 0, 10), copy[0]);

        AVBufferQueue queue = new AVBufferQueue();
        // Three six-byte frames at 1000, 1040 and 1080 give 18 bytes and a duration of 80, last
        // minus first; after one pop it is 1080 minus 1040, 40, and an empty queue reports 0.
        queue.push(1, 1000, key, 0);
        queue.push(2, 1040, key, 0);
        queue.push(2, 1080, key, 0);
        assertEquals(80, queue.getBufferDuration());
        assertEquals(18, queue.sizeInBytes());
        queue.pop();
        assertEquals(40, queue.getBufferDuration());
        queue.pop();
        queue.pop();
        assertEquals(0, queue.getBufferDuration());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void statusesHandOutCopiesOfTheirErrors() {
        WOWZBroadcastStatus status = new WOWZBroadcastStatus(WOWZBroadcastStatus.BroadcastState.BROADCASTING);
        // With no error set, clearing returns null but still moves the status to IDLE.
        assertNull(status.clearLastError(WOWZBroadcastStatus.BroadcastState.IDLE));
        assertTrue(status.isIdle());
        WOWZError error = new WOWZError("lost");
        status.setError(error);
        // The status keeps its own copy of the error, not the caller's object.
        assertNotSame(error, status.getLastError());
        assertEquals("lost", status.getLastError().getErrorDescription());

        WOWZPlayerStatus player = new WOWZPlayerStatus();
        player.set(WOWZPlayerStatus.PlayerState.PLAYING, error);
        WOWZPlayerStatus copy = new WOWZPlayerStatus();
        // The copy takes state and error; getLastError(true) returns the error and clears it on
        // the copy only, so the original keeps it.
        copy.set(player);
        assertTrue(copy.isPlaying());
        assertEquals("lost", copy.getLastError(true).getErrorDescription());
        assertNull(copy.getLastError());
        assertEquals("lost", player.getLastError().getErrorDescription());
        // a state with no error clears the error
        player.set(WOWZPlayerStatus.PlayerState.IDLE, null);
        assertNull(player.getLastError());
        status.set(WOWZBroadcastStatus.BroadcastState.READY, null);
        assertNull(status.getLastError());
    }

    @Test
    public void waitersWakeWhenTheStateChanges() throws Exception {
        final WOWZBroadcastStatus status = new WOWZBroadcastStatus(WOWZBroadcastStatus.BroadcastState.READY);
        final WOWZPlayerStatus player = new WOWZPlayerStatus(WOWZPlayerStatus.PlayerState.CONNECTING);
        Thread broadcastWaiter = new Thread(() -> status.waitForState(WOWZBroadcastStatus.BroadcastState.BROADCASTING));
        Thread playerWaiter = new Thread(() -> player.waitForState(WOWZPlayerStatus.PlayerState.PLAYING));
        broadcastWaiter.start();
        playerWaiter.start();
        // The pause lets both threads start waiting before the states change; the bounded joins
        // keep the test from hanging if a waiter never wakes.
        Thread.sleep(100);
        status.setState(WOWZBroadcastStatus.BroadcastState.BROADCASTING);
        player.setState(WOWZPlayerStatus.PlayerState.PLAYING);
        broadcastWaiter.join(2000);
        playerWaiter.join(2000);
        assertFalse(broadcastWaiter.isAlive() || playerWaiter.isAlive());
    }

    /**
     * Points into the given buffer without copying, so several fragments share one array.
     */
    private static IPacketFragment fragment(final byte[] buffer, final int offset, final int len) {
        return new IPacketFragment() {
            public byte[] getBuffer() { return buffer; }
            public int getOffset() { return offset; }
            public int getLen() { return len; }
        };
    }
}
