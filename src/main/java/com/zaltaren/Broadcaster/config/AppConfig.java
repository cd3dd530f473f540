/*
 * Central static configuration and helper methods shared across the app. The stored environment,
 * which defaults to PRODUCTION and changes only through setEnvironment, decides which hosts
 * pubsubDomain, getDomain and probeNodeReportHost return. Each of these reads the stored
 * environment on every call, so a change applies to the next call. The network, device-name and
 * dp/px helpers all go through the application context, and so do the field initialisers. The two
 * nested classes hold relative API paths and plain string constants.
 */
package com.zaltaren.Broadcaster.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.api.ApiEndpoint;
import com.zaltaren.Broadcaster.controllers.CameraActivity;
import com.zaltaren.Broadcaster.models.LiveSource;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {
    /**
     * Starts null, and nothing in this class assigns it.
     */
    public static CameraActivity cameraActivity = null;
    private static ENVIRONMENT mEnvironment = ENVIRONMENT.PRODUCTION;
    /**
     * Read once, when the class is first loaded, so ZaltarenBroadcasterApp.getContext() must
     * already return a context by then.
     */
    public static String android_id = Settings.Secure.getString(ZaltarenBroadcasterApp.getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
    /**
     * These shared instances are created at class load and can be reassigned by any caller,
     * because the fields are public and not final.
     */
    public static LiveSource LIVE_SOURCE = new LiveSource();
    public static ApiEndpoint API_ENDPOINT = new ApiEndpoint();

    /**
     * Returns a full https base URL for the pubsub service. A null environment or an unmatched
     * value falls back to the production host.
     */
    public static String pubsubDomain() {
        String url;
        if (mEnvironment != null) {
            switch (mEnvironment) {
                case DEVELOPMENT:
                    url = "https://pubsub.broadcast-dev.example";
                    break;
                case STAGING:
                    url = "https://pubsub.broadcast-stage.example";
                    break;
                case PRODUCTION:
                    url = "https://pubsub.broadcast.example";
                    break;
                default:
                    url = "https://pubsub.broadcast.example";
                    break;
            }
        } else {
            url = "https://pubsub.broadcast.example";
        }
        return url;
    }

    public enum ENVIRONMENT {
        DEVELOPMENT, STAGING, PRODUCTION
    }

    /**
     * Any argument other than DEVELOPMENT or STAGING, including PRODUCTION itself, stores
     * PRODUCTION.
     */
    public static void setEnvironment(ENVIRONMENT env) {
        switch (env) {
            case DEVELOPMENT:
                mEnvironment = ENVIRONMENT.DEVELOPMENT;
                break;
            case STAGING:
                mEnvironment = ENVIRONMENT.STAGING;
                break;
            default:
                mEnvironment = ENVIRONMENT.PRODUCTION;
                break;
        }
    }

    public static ENVIRONMENT getEnvironment() {
        return mEnvironment;
    }

    /**
     * Same environment mapping as pubsubDomain, but returns a bare host name with no scheme or
     * path.
     */
    public static String getDomain() {
        String domain;
        if (mEnvironment != null) {
            switch (mEnvironment) {
                case DEVELOPMENT:
                    domain = "broadcast-dev.example";
                    break;
                case STAGING:
                    domain = "broadcast-stage.example";
                    break;
                case PRODUCTION:
                    domain = "broadcast.example";
                    break;
                default:
                    domain = "broadcast.example";
                    break;
            }
        } else {
            domain = "broadcast.example";
        }

        return domain;
    }

    /**
     * Answers true when the connectivity service is missing, when there is no active network, or
     * when the active network is not connected. It also prints the network details to standard
     * output.
     */
    public static boolean hasNoInternetConnection() {

        NetworkInfo activeNetwork = null;
        ConnectivityManager cm =
                (ConnectivityManager) ZaltarenBroadcasterApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                System.out.println(activeNetwork.toString());
                System.out.println("isConnected: " + activeNetwork.isConnected());
            }
        }

        // For example, with no active network this returns true, and with a connected active
        // network it returns false.
        return activeNetwork == null || !activeNetwork.isConnected();
    }

    /**
     * Each of the three environments gets its own admin host, with the same check-in path appended
     * to it.
     */
    public static String probeNodeReportHost() {
        String url = "";
        String path = "/api/backend/probe_nodes/checkin.json";
        switch (getEnvironment()) {

            case DEVELOPMENT:
                url = "https://admin.broadcast-dev.example" + path;
                break;
            case STAGING:
                url = "https://admin.broadcast-stage.example" + path;
                break;
            case PRODUCTION:
                url = "https://admin.broadcast.example" + path;
                break;

        }

        return url;
    }

    /**
     * Collects every start index of findStr in str, scanning left to right with indexOf.
     */
    public static List<Integer> findAllSubstringIndex(String str, String findStr) {
        int lastIndex = 0;
        List<Integer> result = new ArrayList<>();

        while (lastIndex != -1) {

            lastIndex = str.indexOf(findStr, lastIndex);

            if (lastIndex != -1) {
                result.add(lastIndex);
                // Stepping by one instead of by the length of findStr keeps overlapping matches:
                // "aaaa" searched for "aa" gives [0, 1, 2].
                lastIndex += 1;
            }
        }
        return result;
    }

    /**
     * Tries the settings in a fixed order: the secure bluetooth name, then the system bluetooth
     * name, then the system device name, then the secure lock-screen owner info. It falls back to
     * Build.MODEL when all of them are null.
     */
    public static String getDeviceName() {
        Context context = ZaltarenBroadcasterApp.getContext();
        String deviceName;
        if (Settings.Secure.getString(context.getContentResolver(), "bluetooth_name") != null) {
            deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
        } else if (Settings.System.getString(context.getContentResolver(), "bluetooth_name") != null) {
            deviceName = Settings.System.getString(context.getContentResolver(), "bluetooth_name");
        } else if (Settings.System.getString(context.getContentResolver(), "device_name") != null) {
            deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
        } else if (Settings.Secure.getString(context.getContentResolver(), "lock_screen_owner_info") != null) {
            deviceName = Settings.Secure.getString(context.getContentResolver(), "lock_screen_owner_info");
        } else {
            deviceName = Build.MODEL;
        }
        return deviceName;
    }

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or null when there is no
     * active network.
     */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager)
                ZaltarenBroadcasterApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getTypeName();
        }

        return null;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28.
     */
    public static int dpToPx(float dps) {
        float scale = ZaltarenBroadcasterApp.getContext().getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * The inverse of dpToPx, rounded the same way: 100 px at density 3.0 gives 33.33 + 0.5, which
     * truncates to 33.
     */
    public static int pxToDp(float px) {
        float scale = ZaltarenBroadcasterApp.getContext().getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }


    /**
     * Relative API paths with no host; the caller supplies the host.
     */
    public static class paths {
        public static String auth = "/api/app_shared/auth";
        public static String auth_facebook = "/api/app_shared/auth_facebook";
        public static String login = "/api/broadcast_app/settings";

        public static String live_source = "/api/broadcast_app/live_source";

        public static String live_source_livestreams = "/api/broadcast_app/live_source/livestreams";

        public static String live_source_connect_livestream = "/api/broadcast_app/live_source/connect_livestream";

        public static String live_source_disconnect_livestream = "/api/broadcast_app/live_source/disconnect_livestream";

        public static String live_source_trigger_highlight = "/api/broadcast_app/live_source/create_highlight";

        public static String live_source_go_live = "/api/broadcast_app/live_source/go_live";

        public static String scoreboard = "/api/broadcast_app/scoreboard";

    }

    public static class applicationStrings {
        public static String high = "high";
        public static String medium = "medium";
        public static String low = "low";
    }

}
