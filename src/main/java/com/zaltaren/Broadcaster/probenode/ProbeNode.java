/*
 * Measures network and device health on Android and reports it to a server on a fixed schedule.
 * start() launches two timers. Every two seconds doPing times a reachability probe to one address
 * and folds the result into running latency counters. Every sixty seconds phoneHome refreshes the
 * Wi-Fi/DHCP snapshot and the battery broadcast, packs memory, battery, ping and optional video
 * statistics into JSON, hands that to a background task for upload, and clears the counters. Both
 * timer callbacks are synchronized on the instance, so one report and its reset never interleave
 * with a ping.
 */
package com.zaltaren.Broadcaster.probenode;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.api.ProbeNodeEndpoint;
import com.zaltaren.Broadcaster.config.AppConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ProbeNode {
    /**
     * Static, so it is shared by every ProbeNode: only the first instance whose start() runs
     * schedules its timers.
     */
    private static boolean isActive = false;  // Set once the timers have been started

    private final int reportInterval = 60;             // seconds. Used to define the interval for the Phone Home timer
    private final int pingInterval = 2;                // seconds. Used to define the interval for the ping timer
    /**
     * Read from a JVM system property, with a fixed address as fallback when the property is
     * unset; it is also the key of the ping result in the report.
     */
    private final String pingIP = System.getProperty("probenode.ping_ip", "203.0.113.41");  // the setting points it elsewhere

    private IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    /**
     * Passing a null receiver returns the last sticky battery broadcast without subscribing;
     * phoneHome re-reads it so each report sees current values.
     */
    private Intent batteryStatus = ZaltarenBroadcasterApp.getContext().registerReceiver(null, ifilter);

    /**
     * Each Timer runs on its own thread, so pings and reports fire independently and rely on the
     * synchronized methods for shared counters.
     */
    private Timer probeTimer = new Timer();
    private Timer pingTimer = new Timer();
    private TimerTask probeTimerTask;
    private TimerTask pingTimerTask;

    /**
     * -1 marks "no successful ping yet"; doPing replaces it on the first response, and resetValues
     * restores it.
     */
    private float latencyLast, latencyMin, latencyMax;          // ms
    private int pingCount, responseCount;
    /**
     * Holds one entry per successful ping, in seconds, for avg and std.
     */
    private ArrayList<Float> pingHistory;

    private DHCPInfo dhcpInfo;

    public ProbeNode() {
        probeTimerTask = new TimerTask() {
            @Override
            public void run() {
                phoneHome();
            }
        };

        pingTimerTask = new TimerTask() {
            @Override
            public void run() {
                doPing();
            }
        };

        // Same starting state that resetValues restores after each report.
        latencyLast = -1;
        latencyMin = -1;
        latencyMax = -1;
        pingCount = 0;
        responseCount = 0;

        pingHistory = new ArrayList<Float>();
    }

    private String version() {
        return "Version: 1.2.41 Code: 1241";
    }

    public void start() {
        // Created on every call, even when the timers are already running; phoneHome fills it
        // before each report.
        dhcpInfo = new DHCPInfo();

        if (!isActive) {
            isActive = true;
            // Run phoneHome every X seconds
            probeTimer.scheduleAtFixedRate(probeTimerTask, reportInterval * 1000, reportInterval * 1000);
            pingTimer.scheduleAtFixedRate(pingTimerTask, pingInterval * 1000, pingInterval * 1000);
        }
    }

    /**
     *  Reset ping values after a phone home
     */
    private void resetValues() {
        latencyLast = -1;
        latencyMin = -1;
        latencyMax = -1;
        pingCount = 0;
        responseCount = 0;
        pingHistory.clear();
    }

    /**
     * Scales by 10^n, rounds to a whole number, then scales back, e.g. round(0.8666, 2) gives
     * 86.66, then 87, then 0.87.
     */
    private double round(double decimal, int numberOfDecimalPlaces) {
        int multipliedBy = (int) Math.pow(10, numberOfDecimalPlaces);
        return (double) Math.round(decimal * multipliedBy) / multipliedBy;
    }

    /**
     * Check the latency to pingIP and update relevant instance variables. doPing and phoneHome
     * run on the two timer threads and take turns, so a report and its reset see every ping.
     */
    private synchronized void doPing() {
        System.out.println("Ping: " + System.currentTimeMillis());

        try {
            // A name lookup or probe failure throws and lands in the catch, where pingCount is not
            // incremented, so such attempts count neither as sent nor as lost.
            InetAddress net = InetAddress.getByName(pingIP);
            long now = System.nanoTime();
            // Waits at most 1000 ms; a timeout returns false rather than throwing.
            boolean pingSuccess = net.isReachable(1000);
            // Elapsed nanoseconds become ms rounded to one decimal, e.g. 23,456,789 ns gives
            // 23.456789 ms, then 234.56789, rounded to 235, then 23.5.
            float latencyThis = (float) (Math.round(((double) System.nanoTime() - now)/1000000 * 10) / 10.0);  // In ms

            if (pingSuccess) {
                pingHistory.add(latencyThis/1000);   // Used for calculating stdev and avg, in seconds
                latencyLast = latencyThis;
                // The -1 sentinel forces the first response to set both max and min.
                latencyMax = (latencyMax==-1 || latencyThis>latencyMax) ? latencyThis : latencyMax;
                latencyMin = (latencyMin==-1 || latencyThis<latencyMin) ? latencyThis : latencyMin;
                responseCount ++;
            }
            // Counted for every completed probe, answered or not, so packloss compares it with
            // responseCount.
            pingCount ++;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private double packloss() {
        // Percentage of unanswered probes to one decimal, e.g. 30 sent and 27 answered gives 100 -
        // 90 = 10.0; with no probes sent the division is 0/0 and yields NaN.
        return round(100 - ((double) responseCount / (double) pingCount) * 100, 1);
    }

    /**
     * Return the average of the values in ArrayList list
     */
    private double avg(ArrayList<Float> list) {
        double total = 0;

        for (float elem : list) {
            // Entries are stored in seconds, so multiplying by 1000 turns them back into ms.
            total += (elem*1000);   // Display in ms
        }
        // E.g. entries 0.0235 and 0.0301 sum to 53.6 ms, giving 26.8; an empty list divides 0 by 0
        // and yields NaN.
        return (double) Math.round((total/list.size()) * 10) /10 ;  // one decimal, i.e. round(x*10)/10
    }

    /**
     * Return the standard deviation of the values in the ArrayList list
     */
    private double std(ArrayList<Float> list) {
        // Population deviation: squared distances from the rounded mean are divided by the count,
        // not by count minus one.
        double std = 0;
        double avg = avg(list);

        for (float elem : list) {
            std += Math.pow((elem*1000 - avg), 2);   // Display in ms
        }
        return (double) Math.round(Math.sqrt(std/list.size()) * 10) / 10;
    }

    /**
     * Collect health info and other stats and send them to the server
     */
    private synchronized void phoneHome() {

        System.out.println("PhoneHome: " + System.currentTimeMillis());

        // Refreshes the Wi-Fi snapshot first, because several fields below read it.
        dhcpInfo.updateInfo();
        batteryStatus = ZaltarenBroadcasterApp.getContext().registerReceiver(null, ifilter);

        // These are sent to the server
        JSONObject jsonParams       = new JSONObject();
        JSONObject jsonPingParams   = new JSONObject();
        JSONObject jsonPingResult   = new JSONObject();

        // Get memory stuff
        try {
            Runtime runtime = Runtime.getRuntime();
            // Heap in use is what the JVM has reserved minus its free part; available is the heap
            // ceiling minus that.
            long usedMemInBytes = runtime.totalMemory() - runtime.freeMemory();
            long maxHeapSizeInBytes = runtime.maxMemory();
            long availHeapSizeInBytes = maxHeapSizeInBytes - usedMemInBytes;
            jsonParams.put("memory_used", usedMemInBytes);
            jsonParams.put("max_memory", maxHeapSizeInBytes);
            jsonParams.put("available_memory", availHeapSizeInBytes);
        }  catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Build JSON phone home parameters
        try {
            jsonParams.put("serial",        AppConfig.android_id);
            jsonParams.put("connection_type", AppConfig.getNetworkType());
            // Drops the first and last characters of the SSID; a null SSID throws here, the outer
            // catch takes it, and every later key is left out of the report.
            jsonParams.put("current_ssid",  dhcpInfo.getSsid().substring(1, dhcpInfo.getSsid().length()-1));  // Used to remove quotes around SSID
            jsonParams.put("gateway",       dhcpInfo.getGateway());
            jsonParams.put("hardware",      "android");
            // Level is a 0–1 fraction rounded to two places, then scaled to a percentage, e.g. 87
            // of 100 gives 0.87, then 87.
            jsonParams.put("battery_level", round(batteryLevel(), 2) * 100);
            jsonParams.put("battery_state", batteryState());
            jsonParams.put("battery_health", batteryHealth());
            // The broadcast gives tenths of a degree, e.g. 312 becomes 31.2.
            jsonParams.put("battery_temp",  batteryTemp() / 10f);
            jsonParams.put("battery_technology", batteryTechnology());
            // Millivolts to volts at three decimals, e.g. 4123 becomes 4.123.
            jsonParams.put("battery_voltage",    round(batteryVoltage() / 1000.0, 3));
            jsonParams.put("ping_sent",     pingCount);
            jsonParams.put("ping_responses", responseCount);
            jsonParams.put("error_count",   pingCount-responseCount);
            jsonParams.put("live_source_ident", AppConfig.LIVE_SOURCE.getmIdent());
            jsonParams.put("internal_ip",    dhcpInfo.getIpAddress());
            jsonParams.put("version", version());
            jsonParams.put("manufacturer", Build.MANUFACTURER);
            jsonParams.put("linkspeed",     dhcpInfo.getLinkSpeed());
            jsonParams.put("signal_level",  dhcpInfo.getSignalLevel());
            // Own try block, so a failure while reading video statistics drops only video_stats
            // and the ping results are still added.
            try {
                if (AppConfig.cameraActivity != null) {
                    JSONObject videoStatPingData = new JSONObject();
                    for (Pair<String, String> s : AppConfig.cameraActivity.getWZBroadcastStatistics()) {
                        videoStatPingData.put(s.first, s.second);
                    }
                    jsonParams.put("video_stats",  videoStatPingData);
                }
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            // Build JSON ping parameters
            jsonPingResult.put("min",   Math.round(latencyMin * 10.0) / 10.0);
            jsonPingResult.put("avg",   avg(pingHistory));
            jsonPingResult.put("max",   Math.round(latencyMax * 10.0) / 10.0);
            jsonPingResult.put("stdev", std(pingHistory));
            jsonPingResult.put("packet_loss", packloss());
            jsonPingParams.put(pingIP, jsonPingResult);
            jsonParams.put("ping_result", jsonPingParams);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // The payload is complete before the task starts, so resetValues below does not change
        // what is uploaded.
        PhoneHomeTask phoneHomeTask = new PhoneHomeTask(jsonParams);
        phoneHomeTask.execute();

        // Runs while the lock is still held, so no ping can land between the report and the reset.
        resetValues();
    }

    /**
     * Static so it holds no reference to the ProbeNode; the upload runs on a background thread and
     * the result is logged on the main thread.
     */
    private static class PhoneHomeTask extends AsyncTask<Void, Void, Boolean> {

        JSONObject params;

        PhoneHomeTask(JSONObject params) {
            this.params = params;
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            return ProbeNodeEndpoint.phoneHome(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            System.out.println("PhoneHomeTask() exited " + ((result) ? "successfully" : "unsuccessfully"));
        }
    }

    private float batteryLevel() {
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (float) round((float)level / (float)scale, 2);
    }

    private int batteryState() {

        // Known charging states map to 1 (discharging or not charging), 2 (charging) and 3 (full);
        // any other value, including -1 when the extra is missing, is returned unchanged.
        int retVal = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        System.out.println("Battery status: " + retVal);
        switch (retVal) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                retVal = 2;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                retVal = 1;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                retVal = 3;
                break;
        }
        return retVal;
    }

    private String batteryHealth() {

        String retVal;

        // A missing extra reads as -1 and falls to "unknown", as do health codes not listed here.
        switch (batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                retVal = "cold";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                retVal = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                retVal = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                retVal = "overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                retVal = "over_voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                retVal = "unspecified";
                break;
            default:
                retVal = "unknown";
        }

        return retVal;
    }

    // Gets battery temperature in tenths of a degree C
    private int batteryTemp() {
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    }

    private String batteryTechnology() {
        return batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
    }

    private int batteryVoltage() {
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    }

    private boolean isPluggedInUSB() {
        // Compares the plug type from the last battery broadcast; a missing extra reads as -1 and
        // gives false.
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
    }

    private boolean isPluggedInAC() {
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
    }

/**
 * Inner class holding the latest Wi-Fi link and DHCP values, as strings and ints, for phoneHome to
 * read. Each field is null or 0 until updateInfo succeeds. When no WifiManager is returned, the
 * fields keep the values of the previous call.
 */
class DHCPInfo {
        private String  s_dns1, s_dns2, s_gateway, s_ipAddress,
                        s_leaseDuration, s_netmask, s_serverAddress, s_ssid;
        private int s_signalLevel, s_linkSpeed;
        private DhcpInfo dhcp;
        private WifiManager wifiManager;

        public void updateInfo() {

            wifiManager = (WifiManager) ZaltarenBroadcasterApp.getContext().
                    getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {

                WifiInfo connection = wifiManager.getConnectionInfo();

                // Maps RSSI into five buckets, 0 to 4.
                s_signalLevel = WifiManager.calculateSignalLevel(connection.getRssi(), 5);   // Five levels, 0-4 (incl)
                s_ssid = connection.getSSID();
                s_linkSpeed = connection.getLinkSpeed();
                dhcp = wifiManager.getDhcpInfo();

                try {
                    s_dns1 = intToIp(dhcp.dns1);
                    s_dns2 = intToIp(dhcp.dns2);
                    s_gateway = intToIp(dhcp.gateway);
                    s_ipAddress = intToIp(dhcp.ipAddress);
                    s_leaseDuration = String.valueOf(dhcp.leaseDuration);  // seconds
                    s_netmask = intToIp(dhcp.netmask);
                    s_serverAddress = intToIp(dhcp.serverAddress);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        }

        private String intToIp(int i) {

            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US,
                    "%d.%d.%d.%d",
                    (i & 0xFF),
                    (i >> 8 & 0xFF),
                    (i >> 16 & 0xFF),
                    (i >> 24 & 0xFF)
            );
        }

        public String getDns1() {
            return s_dns1;
        }

        public String getDns2() {
            return s_dns2;
        }

        public String getGateway() {
            return s_gateway;
        }

        public String getIpAddress() {
            return s_ipAddress;
        }

        public String getLeaseDuration() {
            return s_leaseDuration;
        }

        public String getNetmask() {
            return s_netmask;
        }

        public String getServerAddress() {
            return s_serverAddress;
        }

        public String getSsid() {
            return s_ssid;
        }

        public int getLinkSpeed() {
            return s_linkSpeed;
        }

        public int getSignalLevel() {
            return s_signalLevel;
        }
    }

}
