/*
 * Sends a JSON payload by POST to AppConfig.probeNodeReportHost() through the Request helper and
 * reports success as a boolean.
 */
package com.zaltaren.Broadcaster.api;

import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.helpers.Request;
import com.zaltaren.Broadcaster.models.RequestResponse;

import org.json.JSONObject;

public class ProbeNodeEndpoint {
    public static boolean phoneHome(JSONObject payload) {
        Request request = new Request(Request.Method.POST, AppConfig.probeNodeReportHost(), payload);
        RequestResponse response = request.run();

        // Any error object on the response means failure; its code and message go to standard
        // output.
        if (response.getError() != null) {
            System.out.println("phoneHome ERROR, " + response.getError().code + ": " + response.getError().message);
            return false;
        }

        return true;
    }
}
