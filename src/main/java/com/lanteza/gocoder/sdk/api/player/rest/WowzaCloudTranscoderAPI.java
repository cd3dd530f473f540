/*
 * Wraps a cloud transcoder REST API for one stream target: it validates a stream code to obtain an
 * access token, reads the target's config and state, sends control operations, and can start a
 * stream and wait until it runs. Each call builds an AjaxRequest with the same three headers and
 * parses the JSON reply in its callback, where a top-level error field becomes onError. The access
 * token is shared state: getConfig, getState, control and autoStartStream throw
 * IllegalStateException while it is null. Polling runs on its own Looper thread and reports back
 * through PollingHandler on the thread that started it.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanteza.gocoder.sdk.api.logging.WOWZLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WowzaCloudTranscoderAPI {
    /**
     * Sent as the wsc-api-key header on every request by setRequestHeaders.
     */
    private static final String mApiKey = "YOUR_WSC_API_KEY";

    private static final boolean useKeanuEndpoint = true;
    private static final String mApiEndPoint = "https://api.cloud.lanteza.com/api/v2/token/stream_targets";
    /**
     * Polling waits this many ms between state requests. It gives up once more than
     * POLLING_TIMEOUT ms have passed since polling began, and it checks that limit only after a
     * reply that is not started.
     */
    private static final int POLLING_INTERVAL = 2000;
    private static final int POLLING_TIMEOUT = 30000;

    /**
     * Path segment of every per-target URL. The constructor sets it, and a successful
     * getAccessToken overwrites it.
     */
    private String mAccessToken;

    /**
     * Used by control as the last URL segment, so start gives <endpoint>/<token>/start.
     */
    public static final String  CONTROL_START = "start";
    public static final String  CONTROL_STOP = "stop";
    public static final String  CONTROL_RESET = "reset";

    /**
     * autoStartStream compares the server's state against these. The polling path also reports
     * starting while it waits.
     */
    public static final String  STATE_RESETTING = "resetting";
    public static final String  STATE_STARTING = "starting";
    public static final String  STATE_STARTED = "started";
    public static final String  STATE_STOPPED = "stopped";

    /**
     * Replaced on each pollUntilStreamStarted call. It is created on the calling thread, so that
     * thread's Looper receives the polling results.
     */
    private Handler mPollingHandler;

    public WowzaCloudTranscoderAPI(String accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * Posts an empty body to <endpoint>/<code>/validate. A null or empty code returns at once
     * without calling the callback. On success the token from stream_target.access_token replaces
     * mAccessToken, so later calls use it, and is passed to onSuccess. A missing stream_target or
     * access_token gives onError.
     */
    public void getAccessToken(String wscStreamCode, final StringResultCallback callback) {
        if (wscStreamCode == null || wscStreamCode.length() <= 0) {
            return;
        }

        String url = mApiEndPoint + "/" + wscStreamCode + "/validate";

        AjaxRequest request = new AjaxRequest(url, new StringResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    if( jsonResult.has("error") ) {
                        callback.onError(jsonResult.getString("error"));
                        return;
                    }

                    if( jsonResult.has("stream_target") ) {
                        JSONObject streamTargetObject = jsonResult.getJSONObject("stream_target");
                        // Check to see if we have an access token in the result
                        if( streamTargetObject.has("access_token") ) {
                            mAccessToken = streamTargetObject.getString("access_token");
                            callback.onSuccess(mAccessToken);
                            return;
                        } else {
                            callback.onError("An unexpected json result was received from the Wowza Cloud transcoder validate API");
                        }
                    } else {
                        callback.onError("An unexpected result was received from the Wowza Cloud transcoder validate API");
                    }
                } catch( JSONException e )  {
                    callback.onError("A JSON exception occurred parsing the Wowza Cloud transcoder validate API result: " + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                // Transport failures are logged, then forwarded unchanged.
                WOWZLog.debug("API Result [error]: " + result);
                callback.onError(result);
            }
        });

        setRequestHeaders(request, mApiKey);
        request.post();
    }

    /**
     * GETs <endpoint>/<token> and passes only the stream_target object, not the whole reply, to
     * onSuccess.
     */
    public void getConfig(final JSONResultCallback callback) throws IllegalStateException {
        if( mAccessToken == null ) {
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");
        }

        String url = mApiEndPoint + "/" + mAccessToken;

        AjaxRequest request = new AjaxRequest(url, new StringResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {

                    JSONObject jsonResult = new JSONObject(result);

                    if( jsonResult.has("error") ) {
                        callback.onError(jsonResult.getString("error"));
                        return;
                    }

                    if( jsonResult.has("stream_target") ) {
                        JSONObject streamTargetObject = jsonResult.getJSONObject("stream_target");
                        callback.onSuccess(streamTargetObject);
                        return;
                    } else {
                        callback.onError("An unexpected result was received from the Wowza Cloud transcoder getTranscoder API");
                    }
                } catch( JSONException e )  {
                    WOWZLog.debug("Error config callback " + result);
                    callback.onError("A JSON exception occurred parsing the Wowza Cloud getTranscoder API result: " + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });

        setRequestHeaders(request, mApiKey);
        request.get();
    }

    /**
     * GETs <endpoint>/<token>/state and passes the bare state string, such as started or stopped,
     * to onSuccess.
     */
    public void getState(final StringResultCallback callback) throws IllegalStateException {
        if( mAccessToken == null ) {
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");
        }

        String url = mApiEndPoint + "/" + mAccessToken + "/state";

        AjaxRequest request = new AjaxRequest(url, new StringResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonResult = new JSONObject(result);

                    if( jsonResult.has("error") ) {
                        callback.onError(jsonResult.getString("error"));
                        return;
                    }

                    if( jsonResult.has("state") ) {
                        String currentState = jsonResult.getString("state");
                        callback.onSuccess(currentState);
                    } else {
                        callback.onError("An unexpected result was received from the Wowza Cloud transcoder state API");
                    }
                } catch( JSONException e )  {
                    callback.onError("A JSON exception occurred parsing the Wowza Cloud transcoder state API result: " + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });

        setRequestHeaders(request, mApiKey);
        request.get();
    }

    /**
     * POSTs with no body to <endpoint>/<token>/<operation>. The operation goes into the URL as
     * given, so the CONTROL_ constants are the values this class itself sends. The reply's state
     * field goes to onSuccess.
     */
    public void control(String controlOperation, final StringResultCallback callback) throws IllegalStateException {
        if( mAccessToken == null ) {
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");
        }

        String url = mApiEndPoint + "/" + mAccessToken + "/" + controlOperation;

        AjaxRequest request = new AjaxRequest(url, new StringResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    if( jsonResult.has("error") ) {
                        callback.onError(jsonResult.getString("error"));
                        return;
                    }
                    if( jsonResult.has("state") ) {
                        String currentState = jsonResult.getString("state");
                        callback.onSuccess(currentState);
                    } else {
                        callback.onError("An unexpected result was received from the Wowza Cloud transcoder control API");
                    }
                } catch( JSONException e )  {
                    callback.onError("A JSON exception occurred parsing the Wowza Cloud transcoder API result: " + e.getMessage());
                }
            }

            @Override
            public void onError(String result) {
                callback.onError(result);
            }
        });

        setRequestHeaders(request, mApiKey);
        request.post();
    }

    /**
     * Reads the state first. If it is started, that is reported at once; if stopped, a start
     * request is sent and then polling begins; any other state, such as starting or resetting, is
     * polled without sending start. Through polling, resultCallback may get onSuccess(starting)
     * many times before a single started, or one onError.
     */
    public void autoStartStream(final StringResultCallback resultCallback) {
        if( mAccessToken == null ) {
            throw new IllegalStateException("The Wowza Cloud transcoder API access token has not been initialized.");
        }

        getState(new StringResultCallback() {
            @Override
            public void onSuccess(String state) {
                if( state.equals(STATE_STARTED) ) {
                    resultCallback.onSuccess(STATE_STARTED);
                } else if( state.equals(STATE_STOPPED) ) {
                    control(CONTROL_START, new StringResultCallback() {
                        @Override
                        public void onSuccess(String state) {
                            // The state returned by the start request is ignored; polling decides
                            // when the stream counts as started.
                            pollUntilStreamStarted(resultCallback);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            resultCallback.onError(errorMessage);
                        }
                    });
                } else {
                    pollUntilStreamStarted(resultCallback);
                }
            }

            @Override
            public void onError(String errorMessage) {
                resultCallback.onError(errorMessage);
            }
        });
    }

    /**
     * The calling thread needs a Looper, because PollingHandler uses the no-argument Handler
     * constructor, which binds to that thread's Looper and throws if there is none.
     */
    public void pollUntilStreamStarted(final StringResultCallback resultCallback) {
        mPollingHandler = new PollingHandler(this);
        final WowzaCloudTranscoderAPI api = this;

        // A dedicated thread with its own Looper lets the poll reschedule itself with postDelayed
        // instead of sleeping. Looper.loop keeps running until a callback calls quit.
        new Thread() {
            @Override
            public void run() {

                Looper.prepare();

                // The timeout is measured from when this thread starts, so request time counts
                // toward it: with 2000 ms gaps and a 30000 ms limit, roughly fifteen polls fit
                // before the timeout message.
                final long startTime= System.currentTimeMillis();
                final Handler handler = new Handler();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        final Runnable currentRunnable = this;

                        api.getState(new StringResultCallback() {
                            @Override
                            public void onSuccess(String state) {
                                if( state.equals(STATE_STARTED) ) {
                                    // Each outcome is sent as a message carrying resultCallback,
                                    // so the callback runs on PollingHandler's thread and not
                                    // here.
                                    mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_STARTED, resultCallback));
                                    // Quitting the Looper ends Looper.loop so the thread finishes,
                                    // and no further poll is scheduled.
                                    handler.getLooper().quit();
                                } else if( System.currentTimeMillis() - startTime > POLLING_TIMEOUT) {
                                    mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_TIMEOUT, resultCallback));
                                    handler.getLooper().quit();
                                } else {
                                    mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_WAITING, resultCallback));
                                    // Reposts this same runnable, so the next state check starts
                                    // POLLING_INTERVAL ms after this reply arrives.
                                    handler.postDelayed(currentRunnable, POLLING_INTERVAL);
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                // The request's own error text is not passed on; PollingHandler
                                // reports a fixed message for this case.
                                mPollingHandler.sendMessage(mPollingHandler.obtainMessage(PollingHandler.CLOUD_STREAM_ERROR, resultCallback));
                                handler.getLooper().quit();
                            }
                        });
                    }
                };

                handler.post(runnable);
                Looper.loop();
            }
        }.start();
    }

    /**
     * PollingHandler calls these on its own thread to turn each message type into a callback call.
     */
    public void handleStreamStarted(StringResultCallback resultCallback) {
        resultCallback.onSuccess(STATE_STARTED);
    }
    public void handlePollingWaiting(StringResultCallback resultCallback) {
        resultCallback.onSuccess(STATE_STARTING);
    }
    public void handlePollingError(StringResultCallback resultCallback, String errorMessage) {
        resultCallback.onError(errorMessage);
    }

    private void setRequestHeaders(AjaxRequest request, String apiKey) {
        request.setHeader("Accept", "application/json");
        request.setHeader("Content-type", "application/json");
        request.setHeader("wsc-api-key", apiKey);
    }

    /**
     * Holds the API object only weakly. If that object has been collected, the message is logged
     * and dropped, and the callback is never called.
     */
    private static class PollingHandler extends Handler {
        private static final int CLOUD_STREAM_STARTED = 1;
        private static final int CLOUD_STREAM_TIMEOUT = 2;
        private static final int CLOUD_STREAM_ERROR = 3;
        private static final int CLOUD_STREAM_WAITING = 4;
        private final String TAG = getClass().getName();

        private WeakReference<WowzaCloudTranscoderAPI> mWeakCloudAPI;

        PollingHandler(WowzaCloudTranscoderAPI cloudAPI) {
            mWeakCloudAPI = new WeakReference<>(cloudAPI);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;

            StringResultCallback callback = (StringResultCallback) inputMessage.obj;
            WowzaCloudTranscoderAPI cloudAPI = mWeakCloudAPI.get();

            if (cloudAPI == null) {
                Log.w(TAG, "PollingHandler.handleMessage: activity is null");
            } else {
                // A what value not listed here matches no case and is ignored.
                switch( what ) {
                    case CLOUD_STREAM_STARTED:
                        cloudAPI.handleStreamStarted(callback);
                        break;
                    case CLOUD_STREAM_ERROR:
                        cloudAPI.handlePollingError(callback, "An error occurred attempting to start the Wowza Cloud live stream.");
                        break;
                    case CLOUD_STREAM_TIMEOUT:
                        cloudAPI.handlePollingError(callback, "A timeout occurred attempting to start the Wowza Cloud live stream.");
                        break;
                    case CLOUD_STREAM_WAITING:
                        cloudAPI.handlePollingWaiting(callback);
                        break;
                }
            }
        }
    }
}
