/*
 * Checks the check-in report that a ProbeNode sends to the admin host, calling its private doPing
 * and phoneHome through reflection instead of waiting for its timers. The reflection helpers read
 * and write private fields by name, on an instance or, with a null instance, on the class, which
 * is how the static isActive is cleared before sign-in and forced on for each node built by
 * startedNode. report phones home and then searches the backend's recorded check-ins for the one
 * whose ping_sent matches, because reports sent by the timers may be recorded as well.
 */
package com.zaltaren.Broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.gson.JsonObject;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.probenode.ProbeNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The probe node's timers are private and run every 60 s, so these tests call its
 * doPing and phoneHome themselves. ProbeNode.isActive is static and outlives a test.
 */
public class ProbeNodeTest extends AppTest {
    @Test
    public void cameraScreenStartsTheProbeNodeAndTheAdminHostKeepsItsReport() throws Exception {
        assertEquals("127.0.0.1", System.getProperty("probenode.ping_ip"));  // pom.xml's setting: never the fixed address
        set(null, "isActive", false);
        // isActive was cleared just before launching, so reading true after sign-in shows the
        // camera screen set it.
        host.launch();
        host.settle();
        host.type("email_field", "anna@example.com");
        host.type("password_field", "lions2024");
        host.click("email_sign_in_button");
        waitFor(() -> AppConfig.cameraActivity != null);
        assertNotNull(AppConfig.cameraActivity);
        assertEquals(true, get(null, "isActive"));  // the camera screen scheduled the timers

        // A new node starts with no pings counted, so three doPing calls give ping_sent 3, which
        // is how report finds this check-in.
        ProbeNode node = startedNode();
        for (int i = 0; i < 3; i++) call(node, "doPing");
        JsonObject report = report(node, 3);

        // The memory fields are tied: available_memory must equal max_memory minus memory_used
        // exactly.
        long max = report.get("max_memory").getAsLong(), used = report.get("memory_used").getAsLong();
        assertTrue(used > 0 && used < max);
        assertEquals(max - used, report.get("available_memory").getAsLong());
        assertEquals(AppConfig.android_id, report.get("serial").getAsString());
        assertEquals("WIFI", report.get("connection_type").getAsString());
        assertEquals("Arena-WiFi", report.get("current_ssid").getAsString());
        assertEquals("192.168.1.1", report.get("gateway").getAsString());
        assertEquals("192.168.1.42", report.get("internal_ip").getAsString());
        assertEquals("android", report.get("hardware").getAsString());
        // Battery level and voltage are compared with zero tolerance, so any rounding of them in
        // the report fails the test.
        assertEquals(87.0, report.get("battery_level").getAsDouble(), 0);
        assertEquals(1, report.get("battery_state").getAsInt());
        assertEquals("good", report.get("battery_health").getAsString());
        assertTrue(report.has("battery_temp"));
        assertEquals("Li-ion", report.get("battery_technology").getAsString());
        assertEquals(4.012, report.get("battery_voltage").getAsDouble(), 0);
        assertEquals(3, report.get("ping_responses").getAsInt());
        assertEquals(0, report.get("error_count").getAsInt());
        assertEquals(backend.liveSources().get(0).get("id").getAsString(), report.get("live_source_ident").getAsString());
        assertEquals("Version: 1.2.41 Code: 1241", report.get("version").getAsString());
        assertEquals(Build.MANUFACTURER, report.get("manufacturer").getAsString());
        assertEquals(144, report.get("linkspeed").getAsInt());
        // signal_level is the platform's five-level bucket for an RSSI of -58, not the raw value.
        assertEquals(WifiManager.calculateSignalLevel(-58, 5), report.get("signal_level").getAsInt());
        // no broadcast runs behind the licence, so getWZBroadcastStatistics has no pairs
        assertEquals(new JsonObject(), report.getAsJsonObject("video_stats"));
        JsonObject ping = report.getAsJsonObject("ping_result").getAsJsonObject("127.0.0.1");
        double min = ping.get("min").getAsDouble(), avg = ping.get("avg").getAsDouble(), top = ping.get("max").getAsDouble();
        // Real pings give unknown times, so only the order min, avg, max and a non-negative stdev
        // are checked.
        assertTrue(min >= 0 && min <= avg && avg <= top && ping.get("stdev").getAsDouble() >= 0);
        assertEquals(0.0, ping.get("packet_loss").getAsDouble(), 0);
    }

    @Test
    public void pingStatisticsAreInMillisecondsAndResetAfterEachReport() throws Exception {
        ProbeNode node = startedNode();
        // three answers of 12.3, 20.1 and 15.0 ms (kept in seconds) out of four pings
        set(node, "pingHistory", new ArrayList<>(Arrays.asList(0.0123f, 0.0201f, 0.0150f)));
        set(node, "latencyMin", 12.3f);
        set(node, "latencyMax", 20.1f);
        set(node, "pingCount", 4);
        set(node, "responseCount", 3);
        // Four pings with three answers give error_count 4 - 3 = 1 and packet loss 1/4 = 25.0
        // percent. latencyMin and latencyMax are set in milliseconds while pingHistory holds
        // seconds, and the expected 12.3 and 20.1 show min and max are reported as set.
        JsonObject report = report(node, 4);
        assertEquals(3, report.get("ping_responses").getAsInt());
        assertEquals(1, report.get("error_count").getAsInt());
        // The history in ms averages (12.3 + 20.1 + 15.0) / 3 = 15.8; the deviations -3.5, 4.3 and
        // -0.8 square to 31.38 in total, and sqrt(31.38 / 3) is about 3.23, reported as 3.2.
        assertPing(report, 12.3, 15.8, 20.1, 3.2, 25.0);  // population stdev, one decimal

        // nothing since the report: no answer to average, and no loss out of no pings
        report = report(node, 0);
        assertEquals(0, report.get("ping_responses").getAsInt());
        assertEquals(0, report.get("error_count").getAsInt());
        // The reset shows up as -1.0 for min and max, marking no answer, with avg, stdev and loss
        // at 0.0.
        assertPing(report, -1.0, 0.0, -1.0, 0.0, 0.0);
        assertFalse(report.has("video_stats"));  // no camera screen
    }

    private static void assertPing(JsonObject report, double min, double avg, double max, double stdev, double loss) {
        JsonObject ping = report.getAsJsonObject("ping_result").getAsJsonObject("127.0.0.1");
        double[] got = {ping.get("min").getAsDouble(), ping.get("avg").getAsDouble(), ping.get("max").getAsDouble(),
                ping.get("stdev").getAsDouble(), ping.get("packet_loss").getAsDouble()};
        // Comparing the Arrays.toString forms checks each value as printed, and a mismatch shows
        // all five side by side.
        assertEquals(Arrays.toString(new double[] {min, avg, max, stdev, loss}), Arrays.toString(got));
    }

    /** A probe node whose start() only reads the device (the timers count as started). */
    private static ProbeNode startedNode() throws Exception {
        set(null, "isActive", true);
        ProbeNode node = new ProbeNode();
        node.start();
        return node;
    }

    /** Phones home and returns the report the admin host kept, told apart from the timers' by ping_sent. */
    private JsonObject report(ProbeNode node, int pingSent) throws Exception {
        call(node, "phoneHome");
        // A one-element array lets the lambda record its match, since a local captured by a lambda
        // must be effectively final.
        JsonObject[] kept = new JsonObject[1];
        waitFor(() -> {
            // If several check-ins share the same ping_sent, the one listed last is kept.
            for (JsonObject r : backend.checkins()) if (r.get("ping_sent").getAsInt() == pingSent) kept[0] = r;
            return kept[0] != null;
        });
        // This assertion turns a wait that found nothing into a failure that names the expected
        // ping_sent.
        assertNotNull("no report with ping_sent " + pingSent, kept[0]);
        return kept[0];
    }

    /**
     * Calls a no-argument private method by name; an exception it throws reaches the caller
     * wrapped in InvocationTargetException.
     */
    private static void call(ProbeNode node, String method) throws Exception {
        Method m = ProbeNode.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(node);
    }

    /**
     * getDeclaredField finds only fields declared on ProbeNode itself, not inherited ones.
     */
    private static Field field(String name) throws Exception {
        Field f = ProbeNode.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * With a null node, get and set act on a static field, as done for isActive.
     */
    private static Object get(Object node, String name) throws Exception {
        return field(name).get(node);
    }

    private static void set(Object node, String name, Object value) throws Exception {
        field(name).set(node, value);
    }
}
