// Stand-in for the GoCoder SDK's licence check (com.lanteza.gocoder.sdk.api.WowzaGoCoder): it knows
// no valid key, so init refuses every key and leaves an "invalid licence key" error.
package com.lanteza.gocoder.sdk.api;

import android.content.Context;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

public class WowzaGoCoder {

    public static final String SDK_VERSION = "1.0.0";
    public static final int SDK_BUILD_NUMBER = 1;

    private static WOWZError sLastError;

    private WowzaGoCoder() {
    }

    /**
     * Checks the licence key: every key is refused.
     *
     * @return always null; getLastError says why
     */
    public static synchronized WowzaGoCoder init(Context context, String licenseKey) {
        sLastError = new WOWZError("The GoCoder SDK license key is invalid");
        return null;
    }

    public static synchronized WOWZError getLastError() {
        return sLastError;
    }
}
