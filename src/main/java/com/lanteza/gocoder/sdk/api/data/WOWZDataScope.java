package com.lanteza.gocoder.sdk.api.data;

/**
 * Where a data event goes: along the stream to its players, or to a server module.
 */
public enum WOWZDataScope {
    MODULE,
    STREAM
}
