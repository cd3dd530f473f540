/*
 * Holds the target and media settings of one broadcast as plain fields with defaults, read and
 * written through getters and setters. A broadcast copies the whole config into its session with
 * set when it starts, so later changes to this object reach only the next start. The camera view
 * is held by reference, so the copy and this config point at the same view.
 */
package com.lanteza.gocoder.sdk.api.broadcast;

import com.lanteza.gocoder.sdk.api.devices.WOWZCameraView;

/**
 * Where a broadcast goes (server, port, application, stream) and what it sends.
 */
public class WOWZBroadcastConfig {

    private String mHostAddress;
    /**
     * Defaults hold until a setter or set replaces them; the port starts at 1935.
     */
    private int mPortNumber = 1935;
    private String mApplicationName;
    private String mStreamName;
    private String mUsername;
    private String mPassword;

    /**
     * Video defaults: enabled, 1280 by 720, a bit rate of 1500000 and 30 frames a second; the
     * broadcast uses the frame rate both for the camera's rate and for its key frame spacing.
     */
    private boolean mVideoEnabled = true;
    private int mVideoFrameWidth = 1280;
    private int mVideoFrameHeight = 720;
    private int mVideoBitRate = 1500000;
    private int mVideoFramerate = 30;
    private WOWZCameraView mVideoBroadcaster;

    /**
     * The audio fields have getters only, so they keep 44100 and 1 unless set copies other values
     * from another config.
     */
    private int mAudioSampleRate = 44100;
    private int mAudioChannels = 1;

    public WOWZBroadcastConfig() {
    }

    /**
     * Copies every field one by one; config must not be null, and the camera view is shared with
     * the source config, not duplicated.
     */
    public void set(WOWZBroadcastConfig config) {
        mHostAddress = config.mHostAddress;
        mPortNumber = config.mPortNumber;
        mApplicationName = config.mApplicationName;
        mStreamName = config.mStreamName;
        mUsername = config.mUsername;
        mPassword = config.mPassword;
        mVideoEnabled = config.mVideoEnabled;
        mVideoFrameWidth = config.mVideoFrameWidth;
        mVideoFrameHeight = config.mVideoFrameHeight;
        mVideoBitRate = config.mVideoBitRate;
        mVideoFramerate = config.mVideoFramerate;
        mVideoBroadcaster = config.mVideoBroadcaster;
        mAudioSampleRate = config.mAudioSampleRate;
        mAudioChannels = config.mAudioChannels;
    }

    public String getHostAddress() { return mHostAddress; }

    public void setHostAddress(String hostAddress) { mHostAddress = hostAddress; }

    public int getPortNumber() { return mPortNumber; }

    public void setPortNumber(int portNumber) { mPortNumber = portNumber; }

    public String getApplicationName() { return mApplicationName; }

    public void setApplicationName(String applicationName) { mApplicationName = applicationName; }

    /**
     * The path the session connects to on the server: the application name.
     */
    public String getConnectionURL() { return mApplicationName; }

    public String getStreamName() { return mStreamName; }

    public void setStreamName(String streamName) { mStreamName = streamName; }

    /** Credentials for the server; none are configured, so both stay null. */
    public String getUsername() { return mUsername; }

    public String getPassword() { return mPassword; }

    public boolean isVideoEnabled() { return mVideoEnabled; }

    public int getVideoFrameWidth() { return mVideoFrameWidth; }

    public int getVideoFrameHeight() { return mVideoFrameHeight; }

    /**
     * Width and height are set together with no range check, so zero or negative sizes are stored
     * as given.
     */
    public void setVideoFrameSize(int width, int height) {
        mVideoFrameWidth = width;
        mVideoFrameHeight = height;
    }

    public int getVideoBitRate() { return mVideoBitRate; }

    public void setVideoBitRate(int bitRate) { mVideoBitRate = bitRate; }

    public int getVideoFramerate() { return mVideoFramerate; }

    public void setVideoFramerate(int framerate) { mVideoFramerate = framerate; }

    /** The camera view whose frames the broadcast sends, or null. */
    public WOWZCameraView getVideoBroadcaster() { return mVideoBroadcaster; }

    public void setVideoBroadcaster(WOWZCameraView videoBroadcaster) { mVideoBroadcaster = videoBroadcaster; }

    public int getAudioSampleRate() { return mAudioSampleRate; }

    public int getAudioChannels() { return mAudioChannels; }
}
