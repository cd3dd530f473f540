package com.lanteza.gocoder.sdk.api.errors;

/**
 * An error message with an optional code and the exception behind it.
 */
public class WOWZError {

    private String mErrorDescription;
    private int mErrorCode;
    private Exception mException;

    public WOWZError(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    /**
     * Copies the other error; a null error gives an empty one.
     */
    public WOWZError(WOWZError error) {
        if (error != null) {
            mErrorDescription = error.mErrorDescription;
            mErrorCode = error.mErrorCode;
            mException = error.mException;
        }
    }

    public WOWZError(WOWZStreamingError streamingError) {
        mErrorDescription = streamingError.getMessage();
        mErrorCode = streamingError.getErrorCode();
        mException = streamingError;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * The exception behind the error, or null when there is none.
     */
    public Exception getException() {
        return mException;
    }

    public String toString() {
        return "Error" + (mErrorCode != 0 ? " " + mErrorCode : "") + ": " + mErrorDescription;
    }
}
