/*
 * Reads and writes the scoreboard of the current live source over https. Both methods address the
 * live source by AppConfig.LIVE_SOURCE.getmIdent() and authenticate with the configured API key,
 * both in the query string, and each call reads that shared state when it runs. Each returns a
 * (status, body) Pair: (200, raw text) on success, (-1001, "") on a connect timeout, (-1009, "")
 * for an unknown host when AppConfig reports no connection, and (404, message) for everything
 * else.
 */
package com.zaltaren.Broadcaster.api;

import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.config.AppConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ScoreboardEndpoint {

    /**
     * GETs the scoreboard and returns its text unparsed; an HTTP error status throws from
     * getInputStream and ends as the 404 fallback.
     */
    public Pair<Integer, String> getScoreboard() {
        HttpURLConnection con = null;
        try {
            String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.scoreboard;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("ident", AppConfig.LIVE_SOURCE.getmIdent()));
            urlParams.add(new Pair<>("api_key", AppConfig.API_ENDPOINT.getApikey()));

            URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
            System.out.println(urlString);
            con = (HttpsURLConnection) url.openConnection();

            con.setRequestMethod("GET");
            // Only connecting is limited to 5000 ms, so a SocketTimeoutException here comes from
            // the connect step; no read timeout is set.
            con.setConnectTimeout(5000);

            InputStream is = con.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder response = new StringBuilder();
            String line;
            // Stops at end of stream or at a line that is exactly "null"; each kept line gets a
            // trailing carriage return.
            while ((line = rd.readLine()) != null && !line.equals("null")) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            con.disconnect();

            return new Pair<>(200, response.toString());
        } catch (SocketTimeoutException e) {
            System.out.println("ERROR: Request timed out");
            return new Pair<>(-1001, "");
        } catch (UnknownHostException e) {
            System.out.println("ERROR: Unknown host");
            if (AppConfig.hasNoInternetConnection()) {
                System.out.println("NO INTERNET CONNECTION");
                return new Pair<>(-1009, "");
            } else {
                System.out.println("Has internet connection");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Reached after the generic catch or an unknown host with a working connection.
        return new Pair<>(404, "Unknown error in GetLivestreamsTask");
    }

    /**
     * PUTs scoreboard fields: the caller's pairs are appended after ident and api_key in the given
     * order, with no check for repeated keys, and all go in the query string. A null data list
     * throws from addAll, which the generic catch turns into the 404 fallback.
     */
    public Pair<Integer, String> setScoreboard(ArrayList<Pair<String, String>> data) {
        HttpURLConnection con = null;
        try {
            String urlString = "https://" + AppConfig.API_ENDPOINT.getDomain() + AppConfig.paths.scoreboard;

            List<Pair<String, String>> urlParams = new ArrayList<>();
            urlParams.add(new Pair<>("ident", AppConfig.LIVE_SOURCE.getmIdent()));
            urlParams.add(new Pair<>("api_key", AppConfig.API_ENDPOINT.getApikey()));
            urlParams.addAll(data);

            URL url = new URL(urlString + AppConfig.API_ENDPOINT.parseUrlParams(urlParams));
            System.out.println(urlString);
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
            rd.close();
            con.disconnect();

            return new Pair<>(200, response.toString());
        } catch (SocketTimeoutException e) {
            System.out.println("ERROR: Request timed out");
            return new Pair<>(-1001, "");
        } catch (UnknownHostException e) {
            System.out.println("ERROR: Unknown host");
            if (AppConfig.hasNoInternetConnection()) {
                System.out.println("NO INTERNET CONNECTION");
                return new Pair<>(-1009, "");
            } else {
                System.out.println("Has internet connection");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return new Pair<>(404, "Unknown error in GetLivestreamsTask");
    }
}
