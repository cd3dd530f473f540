/*
 * Tracks one broadcast's lifecycle state and tells a callback whenever it changes. setState checks
 * each request with isValidTransition, stores the new state, then reports it through onWZStatus.
 * Rejected or repeated requests are only logged. setError reuses setState and then always sends
 * onWZError with the requested state and the error, so a valid error move yields a status
 * notification followed by an error notification. Listener exceptions are caught and logged, so
 * they never reach the caller.
 */
package com.lanteza.gocoder.sdk.support.broadcast;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatusCallback;

/**
 * This is the broadcast state machine manager that handles the state of the stream
 *
 * <pre>
 * Allowed state move:
 *   IDLE -> READY
 *   READY -> IDLE
 *   READY -> BROADCASTING
 *   BROADCASTING -> IDLE
 * </pre>
 */

public class BroadcastStateMachine {
    private static String TAG = BroadcastStateMachine.class.toString();

    private static Object statusLock = new Object();
    private WOWZBroadcastStatus broadcastStatus = new WOWZBroadcastStatus(WOWZBroadcastStatus.BroadcastState.IDLE);
    /**
     * Starts at IDLE, which can be reached from every state; getState and the is* checks read this
     * field, not broadcastStatus.
     */
    private WOWZBroadcastStatus.BroadcastState state = WOWZBroadcastStatus.BroadcastState.IDLE;

    /**
     * Default listener only writes debug logs until setCallback replaces it.
     */
    private WOWZBroadcastStatusCallback callback = new WOWZBroadcastStatusCallback() {
        @Override
        public void onWZStatus(WOWZBroadcastStatus wzStatus) {
            WOWZLog.debug("\n BroadcastStateMachine: onWZStatus callback status:" + wzStatus.toString());
        }

        @Override
        public void onWZError(WOWZBroadcastStatus wzStatus) {
            WOWZLog.debug("\n BroadcastStateMachine: onWZError callback status:" + wzStatus.toString());
        }
    };

    /**
     * Returns the current broadcast state.
     *
     * @return WOWZBroadcastStatus.BroadcastState
     */
    public WOWZBroadcastStatus.BroadcastState getState() {
        return state;
    }

    public boolean isIdle() {
        return getState() == WOWZBroadcastStatus.BroadcastState.IDLE;
    }

    public boolean isReady() { return getState() == WOWZBroadcastStatus.BroadcastState.READY; }

    public boolean isBroadcasting() {
        return getState() == WOWZBroadcastStatus.BroadcastState.BROADCASTING;
    }

    /**
     * Set user defined callback.
     *
     * @param callback  WOWZBroadcastStatusCallback
     */
    public void setCallback(WOWZBroadcastStatusCallback callback) {
        // Takes effect from the next notification on; a null listener makes each later
        // notification throw, which the catch blocks only log.
        this.callback = callback;
    }

    /**
     * Set error and send error message to caller
     *
     * @param newState BroadcastStatus
     * @param error error returned by GoCoder API
     */
    public void setError(WOWZBroadcastStatus.BroadcastState newState, WOWZError error) {
        try {
            // onWZError below fires even when setState refused the move, and it carries newState
            // rather than the state actually held; e.g. from IDLE, setError(BROADCASTING, e) stays
            // IDLE but reports BROADCASTING.
            setState(newState);
            this.callback.onWZError(new WOWZBroadcastStatus(newState, error));
        } catch (Exception ex) {
            WOWZLog.error("\nBroadcastStateMachine :: [setError: error in doCallback] " +
                ex.getMessage());
        }
    }

    /**
     * Set broadcast state after checking if the state transition is valid.
     *
     * @param newState new state
     */
    public void setState(WOWZBroadcastStatus.BroadcastState newState) {
        // Same-state requests are refused before the table check, so READY -> READY neither
        // changes state nor notifies, although IDLE -> IDLE would pass isValidTransition.
        if (state != newState && isValidTransition(state, newState)) {
            // good to change state
            WOWZLog.debug("\nBroadcastStateMachine Change from "
                + getState().name() + " => " + newState.name());
            // The state is assigned before the callback, so a listener that calls getState sees
            // the new value.
            this.state = newState;
            doCallback(newState);
        } else {
            // Reached for both repeated and disallowed moves, which is why the message covers
            // both.
            if (newState != null) {
                WOWZLog.debug("\nWARNING: BroadcastStateMachine same state change"
                    + " not allowed:  " + getState().name() + " => " + newState.name());
            } else {
                WOWZLog.debug("WARNING: Attempted null state transition");
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Private methods
    //////////////////////////////////////////////////////////////////////

    private boolean isValidTransition(WOWZBroadcastStatus.BroadcastState oldState,
                                      WOWZBroadcastStatus.BroadcastState newState) {
        boolean valid = true;
        // Only the target state picks the rule: IDLE accepts any source, READY needs IDLE,
        // BROADCASTING needs READY, and any other or null target is refused.
        if (newState != null) {
            //it can go to IDLE state from any state
            switch (newState) {
                case IDLE:
                    break;
                case READY:
                    valid = (oldState == WOWZBroadcastStatus.BroadcastState.IDLE);
                    break;
                case BROADCASTING:
                    valid = (oldState == WOWZBroadcastStatus.BroadcastState.READY);
                    break;
                default:
                    valid = false;
                    break;
            }
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Attaches an error to a status notification; unlike setError, it reports through onWZStatus
     * rather than onWZError.
     */
    private void doCallback(WOWZBroadcastStatus.BroadcastState newState, WOWZError error) {
        try {
            this.callback.onWZStatus(new WOWZBroadcastStatus(newState, error));
        } catch (Exception ex) {
            WOWZLog.error("BroadcastStateMachine :: [error in doCallback] " + ex.getMessage());
        }
    }

    private void doCallback(WOWZBroadcastStatus.BroadcastState newState) {
        // Catching here keeps a failing listener from surfacing through setState, whose state
        // field is already updated by this point.
        try {
            this.callback.onWZStatus(new WOWZBroadcastStatus(newState));
        } catch (Exception ex) {
            WOWZLog.error("BroadcastStateMachine :: [error in doCallback] " + ex.getMessage());
        }
    }
}
