/*
 * Sends account-related HTTPS POST requests and reduces each reply to a pair of status code and
 * message. auth, auth_facebook and login build form parameters, and writeFormBody encodes them
 * through parseUrlParams as the request body. Those three read the reply body only on status 201.
 * resetPassword instead puts the email in the query string of a fixed path on
 * AppConfig.getDomain(). None of the four methods throws to its caller: failures are recorded in
 * Crashlytics and the defaults 404 and "Something went wrong." come back. The exception is an
 * unresolved host with no connection, which gives -1009.
 */
package com.zaltaren.Broadcaster.api;

import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.config.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class AuthEndpoint {
    /**
     * Must run before getResponseCode, because reading the response code sends the request and
     * request properties and output can no longer be set.
     */
    private static void writeFormBody(HttpURLConnection con, List<Pair<String, String>> params) throws IOException {
        String query = AppConfig.API_ENDPOINT.parseUrlParams(params);
        // A null parameter list gives an empty body.
        if (query == null) {
            query = "";
        } else if (query.startsWith("?")) {
            query = query.substring(1);
        }
        byte[] body = query.getBytes("UTF-8");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The declared length is the count of UTF-8 bytes, not characters. It must match exactly
        // what is written, so it is taken from the encoded array.
        con.setFixedLengthStreamingMode(body.length);
        OutputStream os = con.getOutputStream();
        try {
            os.write(body);
        } finally {
            os.close();
        }
    }

    public Pair<Integer, String> auth(String domain, String email, String password) {

        // These defaults are returned unchanged when an exception other than UnknownHostException
        // occurs, or when the host fails to resolve while a connection exists.
        Integer responseCode    = 404;
        String responseMsg      = "Something went wrong.";

        System.out.println("Initiating auth request..");
        HttpURLConnection con = null;

        try {

            // The domain is a caller argument, not AppConfig.getDomain(). It becomes the host,
            // with the auth path appended.
            String urlString = "https://" + domain + AppConfig.paths.auth;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("email", email));
            urlParams.add(new Pair<>("password", password));

            URL url = new URL(urlString);
            // The URL always starts with https, so the cast matches the connection type returned
            // for it.
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            writeFormBody(con, urlParams);

            responseCode = con.getResponseCode();

            System.out.println("Status: " + responseCode);

            // Only 201 counts as success. Any other code is returned as is, keeping the default
            // message unless it is 401.
            if(responseCode == 201){

                // Sucessfull
                InputStream  is = con.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder response = new StringBuilder();
                // Reading stops at end of stream or at the first line that is exactly "null".
                // Lines are rejoined with '\r' after each, so a two-line reply "a","b" becomes
                // "a\rb\r".
                while ((line = rd.readLine()) != null && !line.equals("null")) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();

                responseMsg = response.toString();
            }else if(responseCode == 401){
                responseMsg = "Authentication Error";
            }

        } catch (UnknownHostException e) {
            // -1009 is reported only when AppConfig also finds no connection. Otherwise the
            // defaults 404 and "Something went wrong." are returned.
            if(AppConfig.hasNoInternetConnection()){
                responseCode = -1009;
                responseMsg = "No internet connection.";
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        finally
        {
            // disconnect runs on every path, including failures after the connection was opened.
            if(con != null){
                con.disconnect();
            }
        }

        return new Pair<>(responseCode, responseMsg);
    }

    /**
     * Works exactly like auth, but posts uid in place of password to the auth_facebook path.
     */
    public Pair<Integer, String> auth_facebook(String domain, String email, String uid) {

        Integer responseCode    = 404;
        String responseMsg      = "Something went wrong.";

        System.out.println("Initiating auth_facebook request..");

        HttpURLConnection con = null;


        try {

            String urlString = "https://" + domain + AppConfig.paths.auth_facebook;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("email", email));
            urlParams.add(new Pair<>("uid", uid));

            URL url = new URL(urlString);

            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            writeFormBody(con, urlParams);

            responseCode = con.getResponseCode();

            System.out.println("Status: " + responseCode);

            if(responseCode == 201){

                // Sucessfull
                InputStream  is = con.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = rd.readLine()) != null && !line.equals("null")) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                responseMsg = response.toString();

            }else if(responseCode == 401){
                responseMsg = "Authentication Error";
            }


        } catch (UnknownHostException e) {
            if(AppConfig.hasNoInternetConnection()){
                responseCode = -1009;
                responseMsg = "No internet connection.";
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }finally
        {
            if(con != null){
                con.disconnect();
            }
        }

        return new Pair<>(responseCode, responseMsg);
    }

    /**
     * Works like auth against the login path, posting app_token and user_id. The integer id is
     * sent as its decimal string, for example 42 as "42".
     */
    public Pair<Integer, String> login(String domain, String appToken, int userId) {

        Integer responseCode    = 404;
        String responseMsg      = "Something went wrong.";

        System.out.println("Initiating login request..");

        HttpURLConnection con = null;

        try {

            String urlString = "https://" + domain + AppConfig.paths.login;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("app_token", appToken));
            urlParams.add(new Pair<>("user_id", String.valueOf(userId)));

            URL url = new URL(urlString);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            writeFormBody(con, urlParams);

            responseCode = con.getResponseCode();

            System.out.println("Status: " + responseCode);

            if(responseCode == 201){

                // Sucessfull
                InputStream  is = con.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = rd.readLine()) != null && !line.equals("null")) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                responseMsg = response.toString();

            }else if(responseCode == 401){
                responseMsg = "Authentication Error";
            }

        } catch (UnknownHostException e) {
            if(AppConfig.hasNoInternetConnection()){
                responseCode = -1009;
                responseMsg = "No internet connection.";
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }finally
        {
            if(con != null){
                con.disconnect();
            }
        }

        return new Pair<>(responseCode, responseMsg);
    }

    /**
     * Unlike the methods above, this sends no body and uses AppConfig.getDomain() rather than a
     * domain argument.
     */
    public Pair<Integer, String> resetPassword(String email){
        HttpURLConnection con = null;
        String urlString = "https://" + AppConfig.getDomain() + "/password";
        Integer responseCode    = 404;
        String responseMsg      = "Something went wrong.";

        try {
            // The email goes in the query string under the key "user[email]". String.valueOf turns
            // a null email into the text "null" before encoding.
            URL url = new URL(urlString + "?user[email]=" + URLEncoder.encode(String.valueOf(email), "UTF-8"));
            System.out.println(url.toString());
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            con.setRequestProperty("User-Agent", "Acme Streamer Android");

            // connect() sends the request. The later getResponseCode calls reuse that one response
            // rather than sending again.
            con.connect();

            System.out.println(con.getResponseCode());
            System.out.println(con.getResponseMessage());
            System.out.println(con.getRequestMethod());

            responseCode = con.getResponseCode();
            // Success here is 200, not 201 as in the other methods. Any other code keeps
            // "Something went wrong." as its message.
            if (responseCode == 200) {
                responseMsg = "Success";
            }

        } catch (UnknownHostException e) {
            if(AppConfig.hasNoInternetConnection()){
                responseCode = -1009;
                responseMsg = "No internet connection.";
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }finally
        {
            if(con != null){
                con.disconnect();
            }
        }
        return new Pair<>(responseCode, responseMsg);
    }
}
