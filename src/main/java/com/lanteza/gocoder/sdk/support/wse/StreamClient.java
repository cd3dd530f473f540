/*
 * Holds the state shared by a streaming session over a WOWZClient2 connection: an atomic
 * session-active flag, a status object, the broadcast config, and enabled and paused flags for
 * audio and video. Most public methods forward straight to mWOWZClient, which starts null, so it
 * must be assigned before any of them is called. Once an open attempt ends, sessionOpened sets the
 * flag and the status, and on failure it also records an error and disconnects. closeSession
 * clears the flag, disconnects and sets the status to IDLE. Data events are forwarded only while
 * the flag is set, but listener calls and pings are always forwarded.
 */
package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZDataEvent;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class StreamClient {

    private static final String TAG = StreamClient.class.getSimpleName();

    protected WOWZClient2 mWOWZClient = null;
    /**
     * An AtomicBoolean makes a change to the flag visible to other threads that check it before
     * sending.
     */
    private final AtomicBoolean mSessionActive = new AtomicBoolean(false);
    /**
     * Starts UNKNOWN. sessionOpened moves it to RUNNING or ERROR, and closeSession moves it to
     * IDLE.
     */
    protected WOWZStatus mClientStatus = new WOWZStatus(WOWZStatus.UNKNOWN);

    protected WOWZBroadcastConfig mSessionConfig = new WOWZBroadcastConfig();

    /**
     * Both tracks start enabled and unpaused. These flags are only stored and returned here.
     */
    protected boolean mVideoEnabled = true;
    protected boolean mVideoPaused = false;
    protected boolean mAudioEnabled = true;
    protected boolean mAudioPaused = false;

    public StreamClient() {
    }

    public void setLogLevel(int logLevel) {
        mWOWZClient.setLogLevel(logLevel);
    }

    public int getLogLevel() {
        return mWOWZClient.getLogLevel();
    }

    protected boolean isSessionActive() {
        return mSessionActive.get();
    }

    protected void setSessionActive(boolean sessionActive) {
        this.mSessionActive.set(sessionActive);
    }

    /**
     * Returns the live status object, so callers see later state and error changes.
     */
    public WOWZStatus getClientStatus() {
        return mClientStatus;
    }

    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.mVideoEnabled = videoEnabled;
    }

    public boolean isVideoPaused() {
        return mVideoPaused;
    }

    public void setVideoPaused(boolean videoPaused) {
        this.mVideoPaused = videoPaused;
    }

    public boolean isAudioEnabled() {
        return mAudioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.mAudioEnabled = audioEnabled;
    }

    public boolean isAudioPaused() {
        return mAudioPaused;
    }

    public void setAudioPaused(boolean audioPaused) {
        this.mAudioPaused = audioPaused;
    }

    public WOWZBroadcastConfig getSessionConfig() {
        return mSessionConfig;
    }

    public void sendDataEvent(WOWZDataScope eventScope, String eventName, WOWZDataMap eventParams, WOWZDataEvent.ResultCallback resultCallback) {
        // Before sessionOpened succeeds, or after closeSession, the event is dropped with a logged
        // error and resultCallback is never called.
        if (isSessionActive()) {
            mWOWZClient.sendFunctionCallRequest(eventScope, eventName, eventParams, resultCallback);
        } else {
            WOWZLog.error(TAG, "Attempt to send a client data event before the publish session is active");
        }
    }

    public void registerDataEventListener(String eventName, WOWZDataEvent.EventListener eventListener) {
        mWOWZClient.registerFunctionCallRequestListener(eventName, eventListener);
    }

    public void unregisterDataEventListener(String eventName, WOWZDataEvent.EventListener eventListener) {
        mWOWZClient.unregisterFunctionCallRequestListener(eventName, eventListener);
    }

    public void clearDataEventListeners() {
        mWOWZClient.clearFunctionCallbacks();
    }

    public void sendPingRequest(WOWZDataEvent.ResultCallback resultCallback) {
        mWOWZClient.sendPingRequest(resultCallback);
    }

    /**
     * After opening the session: marks it active when the stream is in the expected state; else
     * records the client's error (or the given one), disconnects and returns it.
     */
    protected WOWZError sessionOpened(boolean opened, String failure) {
        setSessionActive(opened);
        mClientStatus.setState(opened ? WOWZStatus.RUNNING : WOWZStatus.ERROR);
        if (opened) {
            return null;
        }
        // The client's own last error is preferred. A new error is built from failure only when
        // the client reports none.
        WOWZError error = mWOWZClient.getLastError(true);
        if (error == null) {
            error = new WOWZError(failure);
        }
        mClientStatus.setError(error);
        // The disconnect comes after the error is stored, so the status keeps the error after the
        // disconnect.
        mWOWZClient.disconnect();
        return error;
    }

    protected void closeSession() {
        // The flag is cleared before disconnecting, so sendDataEvent stops forwarding before the
        // connection goes away.
        setSessionActive(false);
        mWOWZClient.disconnect();
        mClientStatus.setState(WOWZStatus.IDLE);
    }
}
