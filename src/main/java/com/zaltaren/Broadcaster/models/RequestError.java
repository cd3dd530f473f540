/*
 * Holds the numeric error code and message for one failed request.
 */
package com.zaltaren.Broadcaster.models;

public class RequestError {
    public int code = -1011;

    public String message = "";

    public RequestError(int errorCode, String errorMessage) {
        code = errorCode;
        message = errorMessage;
    }
}
