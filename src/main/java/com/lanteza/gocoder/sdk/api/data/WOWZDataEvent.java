package com.lanteza.gocoder.sdk.api.data;

public interface WOWZDataEvent {

    /** Receives the reply to a data event or ping sent by this client. */
    interface ResultCallback {
        void onWZDataEventResult(WOWZDataMap resultParams, boolean isError);
    }

    /** Receives the data events named by the first key of an incoming message. */
    interface EventListener {
        void onWZDataEvent(String eventName, WOWZDataMap eventParams);
    }
}
