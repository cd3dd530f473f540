/*
 * Receives a broadcast's status changes and, through a separate method, its errors.
 */
package com.lanteza.gocoder.sdk.api.status;

public interface WOWZBroadcastStatusCallback {

    void onWZStatus(WOWZBroadcastStatus status);

    void onWZError(WOWZBroadcastStatus status);
}
