/*
 * Receives a request's outcome: a JSON object on success, otherwise an error message.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

import org.json.JSONObject;

public interface JSONResultCallback {

    void onSuccess(JSONObject result);

    void onError(String errorMessage);
}
