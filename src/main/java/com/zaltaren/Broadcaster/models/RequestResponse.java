/*
 * Bundles one request's outcome: HTTP status code, response body text and an error object, where
 * failures carry code 0 and null data.
 */
package com.zaltaren.Broadcaster.models;

public class RequestResponse {
    private int mResponseCode = 0;
    private String mData = null;

    private RequestError mError = null;

    public RequestResponse(int code, String data, RequestError err) {
        mResponseCode = code;
        mData = data;
        mError = err;
    }

    public RequestError getError() {
        return mError;
    }

    public int getCode() {
        return mResponseCode;
    }

    public String getData() {
        return mData;
    }
}
