/*
 * Runs one HTTPS GET or POST on an AsyncTask and passes either the response text or an error
 * message to a StringResultCallback. Callers add headers with setHeader, then call get or one of
 * the post overloads. Each of those records the method and body, then starts a new HttpAsyncTask.
 * The task's background step calls GET or POST, which copy every header onto a
 * Firebase-instrumented connection and read the reply line by line. onPostExecute then chooses
 * onSuccess or onError by whether a body came back.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AjaxRequest {
    private StringResultCallback callback;

    private Map<String, String> headers;
    private static final int METHOD_GET = 0;
    private static final int METHOD_POST = 1;
    /**
     * Read by the background task when it runs, not when execute is called, so a later get or post
     * on the same object before then changes what an earlier task sends; postData works the same
     * way.
     */
    private int method;
    private String postData = null;
    private String url;

    AjaxRequest(String url, StringResultCallback cb){
        this.url = url;
        this.callback = cb;
        this.headers = new HashMap<>();
        this.method = METHOD_GET;
    }

    public void get() {
        method = METHOD_GET;
        new HttpAsyncTask().execute(url);
    }

    public void post(String postData) {
        method = METHOD_POST;
        this.postData = postData;
        new HttpAsyncTask().execute(url);
    }

    /**
     * Builds a form-encoded body: each key and value is URL-encoded as UTF-8 and the pairs are
     * joined with '&' in the map's key order, so {"a": "1 2"} gives a=1+2. Every value must be a
     * String, or the cast throws ClassCastException before any request starts. An empty map leaves
     * the body null, so an empty POST is sent.
     */
    public void post(Map<String, Object> postData) throws IOException {
        method = METHOD_POST;
        this.postData = null;
        ArrayList<String> postParams = new ArrayList<>();
        for(String str : postData.keySet()){
            String value = (String) postData.get(str);
            postParams.add(URLEncoder.encode(str, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
        }
        if( postParams.size() > 0 ) this.postData = TextUtils.join("&", postParams);
        new HttpAsyncTask().execute(url);
    }

    /**
     * Sends a POST with no body; headers set earlier are still applied.
     */
    public void post() {
        method = METHOD_POST;
        this.postData = null;
        new HttpAsyncTask().execute(url);
    }

    public void setHeader(String key, String value){
        headers.put(key, value);
    }

    private String GET(String url) throws IOException {
        URL obj = new URL(url);
        // The cast works only for https URLs, because an http URL does not open an
        // HttpsURLConnection. Firebase Performance wraps the connection so that its timing is
        // recorded.
        HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());

        // set headers
        Map<String, String> allHeaders = headers;

        for(String key : allHeaders.keySet()){
            String value = allHeaders.get(key);
            con.setRequestProperty(key, value);
        }

        con.setUseCaches(false);
        con.setAllowUserInteraction(false);

        int responseCode = con.getResponseCode();

        // getInputStream throws IOException for an error status, so a 4xx or 5xx reply reaches
        // onError rather than onSuccess.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();

        try {
            while ((inputLine = in.readLine()) != null) {
                // readLine strips line endings and this adds one back after every line, so a body
                // of {} comes back as "{}\n".
                response.append(inputLine).append("\n");
            }
        } finally {
            in.close();
        }

        return response.toString();
    }

    private String POST(String url, String postData) throws IOException {
        URL obj = new URL(url);
        HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());

        con.setRequestMethod("POST");

        // set headers
        Map<String, String> allHeaders = headers;

        for(String key : allHeaders.keySet()){
            String value = allHeaders.get(key);
            con.setRequestProperty(key, value);
        }

        con.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
        // A null or empty body still opens and closes the output stream, so the POST is sent with
        // no content.
        if (postData != null && postData.length() > 0) {
            writer.write(this.postData);
        }
        writer.close();

        int responseCode = con.getResponseCode();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();

        try {
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine).append("\n");
            }
        } finally {
            in.close();
        }

        return response.toString();
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        private String errorMessage = null;

        @Override
        protected String doInBackground(String... urls) {
            // data stays null when an IOException occurs, which is how onPostExecute tells failure
            // from success.
            String data = null;
            try {
                if( method == METHOD_GET ) {
                    data = GET(urls[0]);
                } else {
                    data = POST(urls[0], postData);
                }
            } catch (IOException e) {
                errorMessage = "An IO exception occurred during the HTTP request: " + e.getMessage();
                return data;
            }

            return data;
        }
        // Hands the response or the error message to the callback.
        @Override
        protected void onPostExecute(String result) {
            // A successful but empty body is a non-null "" and still goes to onSuccess.
            if( result == null ) {
                callback.onError(errorMessage);
            } else {
                callback.onSuccess(result);
            }

        }
    }
}
