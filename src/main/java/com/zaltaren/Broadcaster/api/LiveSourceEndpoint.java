/*
 * Wraps the live-source HTTP API. Each method builds an https URL from AppConfig.API_ENDPOINT's
 * domain, a path from AppConfig.paths and a query string made by parseUrlParams, then issues one
 * request and maps the outcome to a return value. Every argument, the API key included, travels in
 * the query string, and no request body is written, even for POST and PUT. Results come back as a
 * JSONObject or null, a (status, body) Pair, or a boolean, and failures are logged and turned into
 * those values instead of thrown. setLivestream is the one method that writes shared state,
 * feeding its reply into AppConfig.LIVE_SOURCE.
 */
package com.zaltaren.Broadcaster.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.SolidErrorHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class LiveSourceEndpoint {

    /**
     * Read once at construction and used only to start the error activity in setLivesource.
     */
    private Context context = ZaltarenBroadcasterApp.getContext();
    private String TAG = LiveSourceEndpoint.class.getSimpleName();

    /**
     * Registers this device and returns the server's reply parsed as a JSONObject, or null on any
     * failure. Device id, brand, name and the configured API key are sent, with ident as an empty
     * string. No timeouts are set, so the connection's defaults apply. An HTTP error status makes
     * getInputStream throw, which lands in the generic catch and yields null.
     */
    public JSONObject setLivesource() {
        HttpsURLConnection con = null;
        try {
            String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.live_source;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("device_id", AppConfig.android_id));
            urlParams.add(new Pair<>("device_kind", "android"));
            urlParams.add(new Pair<>("device_os", Build.BRAND));
            urlParams.add(new Pair<>("device_name", AppConfig.getDeviceName()));
            urlParams.add(new Pair<>("api_key", AppConfig.API_ENDPOINT.getApikey()));
            urlParams.add(new Pair<>("ident", ""));

            URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            InputStream is = con.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            // Reads until end of stream or until a line that is exactly "null", which stops
            // reading and drops that line and everything after it. Each kept line gets a trailing
            // carriage return, so the lines "{" and "}" join as "{", CR, "}", CR.
            while ((line = rd.readLine()) != null && !line.equals("null")) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            con.disconnect();
            Log.v(TAG, response.toString());
            // A body that is not a JSON object throws JSONException here, caught below, so the
            // method returns null.
            return new JSONObject(response.toString());
        } catch (UnknownHostException e) {
            Log.v(TAG, "Unknown Host Exception");
            // The error screen opens only when the lookup failed and the device has no connection;
            // otherwise the failure is only logged and null is returned.
            if (AppConfig.hasNoInternetConnection()) {
                Log.v(TAG, "No internet connection");

                Intent intent = new Intent(context, SolidErrorHandler.class);
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("error_code", -1009);
                intent.putExtra("error_desc", "");
                context.startActivity(intent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return null;
    }

    /**
     * Fetches the livestreams for the given ident and API key and returns (200, body) with the raw
     * text unparsed. A connect timeout yields (-1001, ""), and an unknown host while AppConfig
     * reports no connection yields (-1009, ""). Any other failure, including an HTTP error status
     * or an unknown host with a connection, falls through to the final (404, message).
     */
    public Pair<Integer, String> getLivestreams(String id, String apikey) {
        HttpsURLConnection con = null;
        try {
            String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.live_source_livestreams;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("ident", id));
            urlParams.add(new Pair<>("api_key", apikey));

            URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
            Log.v(TAG, urlString);

            con = (HttpsURLConnection) url.openConnection();

            con.setRequestMethod("GET");

            // Only the connect phase is bounded to 5000 ms; no read timeout is set, so reading the
            // body uses the connection's default.
            con.setConnectTimeout(5000);

            InputStream is = con.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null && !line.equals("null")) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            con.disconnect();

            return new Pair<>(200, response.toString());
        } catch (SocketTimeoutException e) {
            Log.v(TAG, "ERROR: Request timed out");
            return new Pair<>(-1001, "");
        } catch (UnknownHostException e) {
            Log.v(TAG, "ERROR: Unknown host");
            if (AppConfig.hasNoInternetConnection()) {
                Log.v(TAG, "NO INTERNET CONNECTION");
                return new Pair<>(-1009, "");
            } else {
                Log.v(TAG, "Has internet connection");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // The code 404 stands for every unhandled failure here, not only an HTTP 404 reply.
        return new Pair<>(404, "Unknown error in GetLivestreamsTask");
    }

    /**
     * Reports a highlight with a POST whose fields sit in the query string. Seven keys are read
     * from inData with getString, and a missing key throws JSONException before any connection is
     * made, giving false. It returns true only when the request and the read both finish without
     * throwing; the reply text is read and then discarded. Failures are printed but not sent to
     * Crashlytics.
     */
    public boolean triggerHighlight(JSONObject inData, String apiKey) {
        HttpURLConnection con = null;
        try {
            String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.live_source_trigger_highlight;
            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("ident", inData.getString("ident")));
            urlParams.add(new Pair<>("frames_buffered", inData.getString("frames_buffered")));
            urlParams.add(new Pair<>("frames_dropped", inData.getString("frames_dropped")));
            urlParams.add(new Pair<>("avg_frame_latency", inData.getString("avg_frame_latency")));
            urlParams.add(new Pair<>("highlight_tc", inData.getString("highlight_tc")));
            urlParams.add(new Pair<>("highlight_ts", inData.getString("highlight_ts")));
            urlParams.add(new Pair<>("first_frame_ts", inData.getString("first_frame_ts")));
            urlParams.add(new Pair<>("api_key", apiKey));
            URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
            Log.v(TAG, urlString);

            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(5000);

            InputStream is = con.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null && !line.equals("null")) {
                response.append(line);
                response.append('\r');
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if(con != null){
                con.disconnect();
            }
        }
        return true;
    }

    /**
     * Connects a livestream to this live source with a PUT and returns (200, body) on success,
     * using the same -1001, -1009 and 404 codes as getLivestreams for failures.
     */
    public Pair<Integer, String> setLivestream(String livestreamIdent, String livesourceIdent, String apiKey) {
        HttpURLConnection con = null;
        try {
            String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.live_source_connect_livestream;
            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("livestream_ident", livestreamIdent));
            urlParams.add(new Pair<>("ident", livesourceIdent));
            urlParams.add(new Pair<>("api_key", apiKey));
            URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
            Log.v(TAG, urlString);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            con.setConnectTimeout(5000);

            InputStream is = con.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null && !line.equals("null")) {
                response.append(line);
                response.append('\r');
            }

            // The reply must be a JSON object: it is parsed and pushed into the shared
            // AppConfig.LIVE_SOURCE before returning. If the body does not parse, the
            // JSONException is caught below, updateWithJSON is never called, and the caller gets
            // (404, message) even though the server answered.
            AppConfig.LIVE_SOURCE.updateWithJSON(new JSONObject(response.toString()));

            con.disconnect();
            return new Pair<>(200, response.toString());

        } catch (SocketTimeoutException e) {
            Log.v(TAG, "ERROR: Request timed out");
            return new Pair<>(-1001, "");
        } catch (UnknownHostException e) {
            Log.v(TAG, "ERROR: Unknown host");
            if (AppConfig.hasNoInternetConnection()) {
                Log.v(TAG, "NO INTERNET CONNECTION");
                return new Pair<>(-1009, "");
            } else {
                Log.v(TAG, "Has internet connection");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return new Pair<>(404, "Unknown error in SetLivestreamsTask");
    }

    /**
     * Sends the disconnect PUT on a new thread and blocks the calling thread until that thread
     * reports success or 60 s have passed since time was taken. It returns true as soon as the
     * worker sets online; a worker that fails leaves the flag false, so the caller waits out the
     * full window and gets false.
     */
    public boolean disconnectLivestream(String livestreamIdent, String livesourceIdent, String apiKey, String disconnectType) {
        final String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.live_source_disconnect_livestream;

        // An AtomicBoolean lets the anonymous Runnable set the flag, since locals captured by it
        // must be final, and makes the worker's write visible to the waiting loop.
        final AtomicBoolean online = new AtomicBoolean(false);

        final List<Pair<String, String>> urlParams = new ArrayList<>();
        urlParams.add(new Pair<>("livestream_ident", livestreamIdent));
        urlParams.add(new Pair<>("ident", livesourceIdent));
        urlParams.add(new Pair<>("disconnect_type", disconnectType));
        urlParams.add(new Pair<>("api_key", apiKey));

        // Start of the 60 s window, taken before the worker starts so thread start-up counts
        // against it.
        final long time = System.currentTimeMillis();

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
                    Log.v(TAG, urlString);
                    // Here the connection is used as a plain HttpURLConnection, with no cast to
                    // HttpsURLConnection.
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("PUT");
                    // The worker gives up with the caller's 60 s window. Success means only that
                    // getInputStream returned without throwing; the body is never read.
                    con.setConnectTimeout(1000 * 60);
                    con.setReadTimeout(1000 * 60);
                    con.connect();

                    // Reaching the next line means the server replied with a non-error status; an
                    // error status makes getInputStream throw, so online stays false.
                    InputStream is = con.getInputStream();
                    con.disconnect();
                    Log.v(TAG, "DisconnectLivestream request successful");
                    online.set(true);
                } catch (SocketTimeoutException e) {
                    Log.v(TAG, "ERROR: Request timed out");
                } catch (UnknownHostException e) {
                    Log.v(TAG, "ERROR: Unknown host");
                    if (AppConfig.hasNoInternetConnection()) {
                        Log.v(TAG, "NO INTERNET CONNECTION");
                    } else {
                        Log.v(TAG, "Has internet connection");
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
        th.start();

        // Wait up to one minute for the request thread to report success
        while (System.currentTimeMillis() - time <= 1000 * 60) {
            // The loop polls without sleeping; a success that arrives after the window has ended
            // does not change the value already returned.
            if (online.get()) {
                return online.get();
            }
        }

        return online.get();
    }

    /**
     * Asks the server to put the live source live on the given livestream with a PUT. It returns
     * true when getInputStream returns without throwing, without reading the body; timeouts,
     * unknown hosts, HTTP error statuses and any other exception give false. The livestream
     * parameter is sent under the key livestreamIdent here.
     */
    public boolean goLive(String livestreamIdent, String livesourceIdent, String apiKey) {
        HttpURLConnection con = null;
        try {
            String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.live_source_go_live;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("ident", livesourceIdent));
            urlParams.add(new Pair<>("livestreamIdent", livestreamIdent));
            urlParams.add(new Pair<>("api_key", apiKey));

            URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
            Log.v(TAG, urlString);

            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("PUT");
            con.setConnectTimeout(5000);

            InputStream is = con.getInputStream();
            con.disconnect();
            Log.v(TAG, "GoLive request successful");
            return true;
        } catch (SocketTimeoutException e) {
            Log.v(TAG, "ERROR: Request timed out");
        } catch (UnknownHostException e) {
            Log.v(TAG, "ERROR: Unknown host");
            if (AppConfig.hasNoInternetConnection()) {
                Log.v(TAG, "NO INTERNET CONNECTION");
            } else {
                Log.v(TAG, "Has internet connection");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }finally {
            if (con != null ) {
                con.disconnect();
            }
        }

        return false;
    }
}
