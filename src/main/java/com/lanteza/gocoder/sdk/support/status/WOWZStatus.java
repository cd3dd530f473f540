package com.lanteza.gocoder.sdk.support.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

/**
 * The state of an SDK component (a decoder, a client, the player) as an int code, with its last
 * error. The codes are those PlayerStateMachine maps to player states.
 */
public class WOWZStatus {

    public static final int UNKNOWN = 0;
    public static final int STARTING = 1;
    public static final int IDLE = 20;
    public static final int RUNNING = 21;
    /** Idle after an error. */
    public static final int ERROR = 22;
    public static final int STOPPING = 23;
    public static final int BUFFERING = 24;
    public static final int PAUSED = 25;

    private int mState;
    private WOWZError mLastError;

    public WOWZStatus(int state) {
        mState = state;
    }

    public synchronized void set(WOWZStatus status) {
        if (status != null) {
            mState = status.getState();
            mLastError = status.getLastError();
        }
    }

    public synchronized void setState(int state) {
        mState = state;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void setError(WOWZError error) {
        mLastError = error;
    }

    public synchronized WOWZError getLastError() {
        return mLastError;
    }

    /**
     * Running covers playing, buffering and paused: the states between a start and a stop.
     */
    public synchronized boolean isRunning() {
        return mState == RUNNING || mState == BUFFERING || mState == PAUSED;
    }

    private static String stateName(int state) {
        switch (state) {
            case UNKNOWN: return "UNKNOWN";
            case STARTING: return "STARTING";
            case IDLE: return "IDLE";
            case RUNNING: return "RUNNING";
            case ERROR: return "ERROR";
            case STOPPING: return "STOPPING";
            case BUFFERING: return "BUFFERING";
            case PAUSED: return "PAUSED";
            default: return "STATE " + state;
        }
    }

    public synchronized String toString() {
        return "state: " + stateName(mState) + " (" + mState + ")" + (mLastError != null ? "\n" + mLastError : "");
    }
}
