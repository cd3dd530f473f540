/*
 * Receives an SDK component's status changes and, separately, its errors.
 */
package com.lanteza.gocoder.sdk.support.status;

public interface WOWZStatusCallback {

    void onWZStatus(WOWZStatus status);

    void onWZError(WOWZStatus status);
}
