package com.lanteza.gocoder.sdk.api.logging;

import android.util.Log;

/**
 * The SDK's log, written to the Android log under the tag "WOWZ" or the caller's own tag.
 */
public class WOWZLog {

    private static final String TAG = "WOWZ";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
