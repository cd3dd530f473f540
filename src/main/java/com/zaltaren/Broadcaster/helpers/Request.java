/*
 * Sends HTTP requests built from a method, a URL and either a JSON body or a list of URL parameter
 * pairs, and packs the outcome into a RequestResponse. run() picks the path by method, and for PUT
 * and POST, writeBytesRequest opens the connection, writes the JSON body and reads the reply line
 * by line. Any exception thrown while connecting, writing or reading is caught, sent to
 * Crashlytics and turned into a RequestError by generateRequestError, so callers inspect
 * getError() instead of catching. Each call opens a fresh connection from the stored settings.
 */
package com.zaltaren.Broadcaster.helpers;

import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.models.RequestError;
import com.zaltaren.Broadcaster.models.RequestResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

/**
 * @class Request: A class to make requests to the application server and handle possible errors (connection failures, timeouts, etc.)
 */
public class Request {
    public enum Method { POST, PUT, GET }

    private Method mMethod = null;
    private String mUrl = null;
    /**
     * The constructors set at most one of mJSONData and mListData; the other stays null.
     */
    private JSONObject mJSONData = null;
    private List<Pair<String, String>> mListData = null;

    /**
     * @dev Constructor: A request with URL parameters, used to execute a GET request
     */
    public Request(Method method, String url, List<Pair<String, String>> data) {
        mMethod = method;
        mUrl = url;
        mListData = data;
    }

    /**
     * The JSON object becomes the PUT or POST body, written as UTF-8 text.
     */
    public Request(Method method, String url, JSONObject data) {
        mMethod = method;
        mUrl = url;
        mJSONData = data;
    }

    /**
     * The cast selects the JSONObject overload, because a bare null would match both
     * three-argument constructors and fail to compile.
     */
    public Request(Method method, String url){
        this(method, url, (JSONObject) null);
    }

    /**
     * Blocks the calling thread until the reply has been read or the request has failed.
     */
    public RequestResponse run() {
        System.out.println("Running request with URL: \"" + mUrl + "\" as " + mMethod);
        RequestResponse response = null;

        switch (mMethod) {
            case PUT:
            case POST:
                response = writeBytesRequest();
                break;

            case GET:
                break;

            // All three enum constants have cases, so this only fires if a constant is added
            // without one.
            default:
                throw new IllegalArgumentException("Unsupported method supplied to Request");

        }

        return response;
    }

    /**
     * Maps an exception to a code and message: a timeout gives -1001, an unknown host gives -1009
     * or -1008 depending on connectivity, and anything else gives -1011.
     */
    private RequestError generateRequestError(Exception e) {
        int errorCode = -1011;
        String errorMessage = "An unknown error occurred";

        if (e instanceof SocketTimeoutException) {
            errorCode = -1001;
            errorMessage = "Request timed out";
        } else if (e instanceof UnknownHostException) {
            // An unknown host can occur with or without a connection, so the connectivity check
            // decides which of the two codes applies.
            if (AppConfig.hasNoInternetConnection()) {
                errorCode = -1009;
                errorMessage = "No internet connection";
            } else {
                errorCode = -1008;
                errorMessage = "Unknown host, user has internet connection ?";
            }
        }

        return new RequestError(errorCode, errorMessage);
    }

    private RequestResponse writeBytesRequest() {
        // Set default values
        HttpURLConnection con = null;
        RequestError err = null;
        String responseMsg = null;
        int responseCode = 0;

        // Perform request and handle response/error
        try {
            // Create and configure request
            URL url = new URL(mUrl);
            con = (HttpURLConnection) url.openConnection();
            // Only PUT and POST reach this method, so any method other than POST is sent as PUT.
            con.setRequestMethod(mMethod == Method.POST ? "POST" : "PUT");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // setDoOutput(true) must come before getOutputStream, which otherwise throws.
            con.setDoOutput(true);
            con.setDoInput(true);

            // Write data to server
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            // Encoded as UTF-8 to match the charset declared in the Content-Type header.
            byte[] input = mJSONData.toString().getBytes("utf-8");
            os.write(input, 0, input.length);
            os.flush();
            os.close();

            // Get response stream from server
            InputStream is = con.getInputStream();
            // HttpURLConnection.getInputStream throws for status 400 and above, so an error reply
            // goes to the catch with code 0 and no body.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            // Read response from server (if any)
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                // Reading stops at a line that is exactly "null", and each kept line ends with
                // '\r', so a body "a\nb" becomes "a\rb\r".
                if (line.equals("null")) break;
                response.append(line);
                response.append('\r');
            }

            rd.close();
            // Reached only when nothing threw, so after any exception the response has code 0 and
            // null data.
            responseCode = con.getResponseCode();
            responseMsg = response.toString();
        } catch (Exception e) {
            err = generateRequestError(e);

            // Log error
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Disconnect to close the web stream
        if (con != null) {
            // con is non-null once openConnection succeeded, so the connection is released on
            // failures after that point too.
            con.disconnect();
        }

        // Respond with the result
        return new RequestResponse(responseCode, responseMsg, err);
    }

    /**
     * Appends the parameter pairs to the URL and reads the reply without writing a body, using the
     * same line handling and error mapping as writeBytesRequest.
     */
    private RequestResponse getRequest() {
        // Set default values
        RequestError err = null;
        String responseMsg = null;
        int responseCode = 0;

        // Append the url parameters to the url
        String _url = mUrl;
        if (mListData != null) _url += AppConfig.API_ENDPOINT.parseUrlParams(mListData);

        // Perform request and handle response/error
        try {
            // Create and configure request
            URL url = new URL(_url);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(mMethod == Method.POST ? "POST" : "PUT");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.setDoInput(true);

            // Get response stream from server
            InputStream is = con.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            // Read response from server (if any)
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                if (line.equals("null")) break;
                response.append(line);
                response.append('\r');
            }

            rd.close();
            responseCode = con.getResponseCode();
            responseMsg = response.toString();
        } catch (Exception e) {
            err = generateRequestError(e);

            // Log error
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Respond with the result
        return new RequestResponse(responseCode, responseMsg, err);
    }
}
