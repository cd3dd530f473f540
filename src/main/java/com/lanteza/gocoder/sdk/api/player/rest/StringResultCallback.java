/*
 * Receives a request's outcome: a text result on success, otherwise an error message.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

public interface StringResultCallback {

    void onSuccess(String result);

    void onError(String errorMessage);
}
