/*
 * Holds a FIFO of timestamped media samples, each kept as its own copy of the caller's bytes, and
 * tracks the total byte count plus the head and latest timecodes. push appends at the tail and pop
 * removes from the head. Their difference gives the buffered duration.
 */
package com.lanteza.gocoder.sdk.support.player;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AVBufferQueue {
	private final static String TAG = AVBufferQueue.class.getSimpleName();

	private ConcurrentLinkedQueue<AVBuffer> mBuffers;
	private long mOldestTimecode;
	private long mNewestTimecode;
	private long mNumBytes;

	public long getNewestTimecode() {
		return mNewestTimecode;
	}

	public long getOldestTimecode() {
		return mOldestTimecode;
	}

	public AVBufferQueue () {
		mBuffers = new ConcurrentLinkedQueue<>();
		mOldestTimecode = 0;
		mNewestTimecode = 0;
		mNumBytes = 0;
	}

	/**
	 * The oldest timecode is only set by a push into an empty queue, while every push overwrites
	 * the newest, so the newest is the last pushed timecode rather than the largest.
	 */
	public void push(int sampleType, long msTimecode, byte[] byteBuffer, long timecodeOffset) {
		if (mBuffers.isEmpty()) {
			mOldestTimecode = msTimecode;
		}

		mNewestTimecode = msTimecode;
		mNumBytes += byteBuffer.length;

		AVBuffer avBuffer = new AVBuffer(sampleType, msTimecode, byteBuffer, timecodeOffset);
		mBuffers.add(avBuffer);
	}

	public AVBuffer pop()
	{
		AVBuffer avBuffer = null;

		if (mBuffers.size() > 0) {
			avBuffer = mBuffers.poll();
		}

		if (avBuffer != null) {
			this.mNumBytes -= avBuffer.getByteBuffer().length;
		}

		// Once the queue drains, both timecodes go back to zero, so getBufferDuration reads 0;
		// popping an already empty queue returns null and does the same reset.
		if (!mBuffers.isEmpty()) {
			mOldestTimecode = mBuffers.peek().getTimecode();
		} else {
			mOldestTimecode = mNewestTimecode = 0;
		}

		return avBuffer;
	}

	public void clear()
	{
		mOldestTimecode = 0;
		mNewestTimecode = 0;
		mNumBytes = 0;
		mBuffers.clear();
	}

	public long size()
	{
		return mBuffers.size();
	}

	public long sizeInBytes()
	{
		return mNumBytes;
	}

	public boolean isEmpty()
	{
		return mBuffers.isEmpty();
	}

	/**
	 * For example, pushes at 1000 and 1500 ms give 500; with one buffer left the result is 0.
	 */
	public long getBufferDuration() {
		return mNewestTimecode - mOldestTimecode;
	}

	static class AVBuffer {

		public static final int TYPE_VIDEO_IFRAME = 1;
		public static final int TYPE_VIDEO_PFRAME = 2;
		public static final int TYPE_VIDEO_BFRAME = 3;
		public static final int TYPE_VIDEO_CODEC_CONFIG = 4;
		public static final int TYPE_AUDIO_SAMPLE = 5;
		public static final int TYPE_AUDIO_CODEC_CONFIG = 6;

		private byte[] mByteBuffer;
		private int mSampleType;
		private long mTimecode;
		private long mTimecodeOffset;

		AVBuffer(int sampleType, long msTimecode, byte[] byteBuffer, long timecodeOffset) {
			mSampleType = sampleType;
			mTimecode = msTimecode;
			// Cloning lets the caller reuse its array after push, and sizeInBytes counts these
			// copies.
			mByteBuffer = byteBuffer.clone();
			mTimecodeOffset = timecodeOffset;
		}

		public int getSampleType() {
			return mSampleType;
		}

		public long getTimecode() {
			return mTimecode;
		}

		public long getTimecodeOffset() {
			return mTimecodeOffset;
		}

		byte[] getByteBuffer() {
			return mByteBuffer;
		}

	}

}
