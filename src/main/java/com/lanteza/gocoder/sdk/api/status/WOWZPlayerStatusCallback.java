/*
 * Receives a player's status changes and, through a separate method, its errors.
 */
package com.lanteza.gocoder.sdk.api.status;

public interface WOWZPlayerStatusCallback {

    void onWZStatus(WOWZPlayerStatus status);

    void onWZError(WOWZPlayerStatus status);
}
