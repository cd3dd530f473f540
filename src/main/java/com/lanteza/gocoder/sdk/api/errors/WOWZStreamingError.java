/*
 * An exception carrying the numeric error code a streaming session reports, with a fixed message
 * chosen from that code.
 */
package com.lanteza.gocoder.sdk.api.errors;

/**
 * A streaming session error, identified by the code that the session reports.
 */
public class WOWZStreamingError extends Exception {

    private final int mErrorCode;

    public WOWZStreamingError(int errorCode) {
        // describe runs before the field is assigned, so it is static and works from the argument
        // alone.
        super(describe(errorCode));
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Maps each listed code to a fixed message; any other code gets a generic one, e.g. 7 gives
     * "Streaming error 7".
     */
    private static String describe(int errorCode) {
        switch (errorCode) {
            case 3:
                return "The stream was rejected or failed";
            case 9:
                return "The port number is invalid";
            case 48:
                return "Unable to connect to the server";
            case 49:
                return "Sending to the server timed out";
            case 50:
                return "The server asked for an authentication challenge";
            case 57:
                return "The user name or password was not accepted";
            case 59:
                return "An unknown message was received from the server";
            case 60:
                return "The connection URL is invalid";
            case 66:
                return "The stream could not be played";
            case 67:
                return "The stream could not be published";
            default:
                return "Streaming error " + errorCode;
        }
    }
}
