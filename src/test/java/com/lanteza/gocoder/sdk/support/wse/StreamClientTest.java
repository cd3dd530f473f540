/*
 * Runs publisher and player sessions of the streaming client against each other to check data
 * events, ping replies, the JSON form of data maps and how the player loop handles redirects. Data
 * events sent by the publisher reach listeners registered on the player by name. Replies to the
 * publisher's requests reach their result callback on the main looper, which
 * ShadowLooper.idleMainLooper drains. Every entry either path delivers lands in mGot, so each
 * block asserts on the whole list.
 */
package com.lanteza.gocoder.sdk.support.wse;

import static com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastTest.config;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.lanteza.gocoder.sdk.api.data.WOWZDataEvent;
import com.lanteza.gocoder.sdk.api.data.WOWZDataItem;
import com.lanteza.gocoder.sdk.api.data.WOWZDataList;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamClientTest {

    private final List<String> mGot = new ArrayList<>();

    @Test
    public void dataEventsAndPingsTravelOverSessions() {
        StreamPublisher publisher = new StreamPublisher();
        StreamPlayer player = new StreamPlayer();
        publisher.getSessionConfig().set(config("events"));
        player.getSessionConfig().set(config("events"));
        WOWZDataEvent.EventListener listener = (name, params) -> mGot.add(name + " " + params);
        WOWZDataEvent.ResultCallback result = (params, isError) -> mGot.add("result " + params);
        WOWZDataMap score = new WOWZDataMap();
        score.put("score", "2:1");

        // an event sent before the session is active is dropped
        publisher.sendDataEvent(WOWZDataScope.STREAM, "score", score, null);
        assertNull(publisher.startPublishing());
        assertNull(player.startPlaying(null, null));
        player.registerDataEventListener("score", listener);
        // Only this send, made while the listener is registered on the active player, is recorded;
        // the one after unregistering is not.
        publisher.sendDataEvent(WOWZDataScope.STREAM, "score", score, null);
        player.unregisterDataEventListener("score", listener);
        publisher.sendDataEvent(WOWZDataScope.STREAM, "score", score, null);
        assertEquals(asList("score {score=\"2:1\"}"), mGot);

        // replies reach the result callback only while a listener holds the reply's name
        mGot.clear();
        WOWZDataMap args = new WOWZDataMap();
        args.put("period", 2);
        // Sent while no listener holds "ping", so its reply never reaches the result callback.
        publisher.sendPingRequest(result);
        ShadowLooper.idleMainLooper();
        publisher.registerDataEventListener("getClock", listener);
        publisher.registerDataEventListener("ping", listener);
        // Both this request and the ping after it are answered, giving the two recorded results in
        // that order.
        publisher.sendDataEvent(WOWZDataScope.MODULE, "getClock", args, result);
        publisher.sendPingRequest(result);
        ShadowLooper.idleMainLooper();
        // clearing drops the callbacks of replies still on their way
        publisher.sendPingRequest(result);
        // Clearing before the looper runs drops the pending callback, even though a ping listener
        // is registered again before the reply is handled.
        publisher.clearDataEventListeners();
        publisher.registerDataEventListener("ping", listener);
        ShadowLooper.idleMainLooper();
        assertEquals(asList("result {getClock={period=2}}", "result {ping=2}"), mGot);
        publisher.stopPublishing();
        player.stopPlaying();
    }

    @Test
    public void dataMapsConvertToJsonAndBack() throws Exception {
        WOWZClient2 client = new WOWZClient2();
        WOWZDataMap map = new WOWZDataMap();
        map.put("team", "Home");
        map.put("score", 3);
        map.put("live", true);
        map.put("clock", 12.5);
        map.put("at", new WOWZDataItem(new Date(0)));
        map.put("big", new WOWZDataItem(5000000000L));
        WOWZDataList list = new WOWZDataList();
        list.add(1);
        list.add("two");
        list.add(new WOWZDataList());
        map.put("list", list);
        WOWZDataMap period = new WOWZDataMap();
        period.put("period", 2);
        map.put("inner", period);

        JSONObject json = client.dataToJson(map);
        // The date goes out as the text of Date.toString, not as a number.
        assertEquals(new Date(0).toString(), json.getString("at"));
        // Three items go into the list but two come out, and index 1 still reads "two" after the
        // round trip, so the empty nested list is the one left out.
        assertEquals(2, json.getJSONArray("list").length());

        // longs are not read back
        WOWZDataMap back = client.jsonToData(json.toString());
        // Keys come back in insertion order, with the long under "big" absent.
        assertEquals(asList("team", "score", "live", "clock", "at", "list", "inner"), asList(back.keys()));
        assertEquals(3, ((WOWZDataItem) back.get("score")).intValue());
        assertEquals(12.5, ((WOWZDataItem) back.get("clock")).doubleValue(), 0);
        assertEquals("two", ((WOWZDataItem) ((WOWZDataList) back.get("list")).get(1)).stringValue());
        assertEquals(2, ((WOWZDataItem) ((WOWZDataMap) back.get("inner")).get("period")).intValue());
        // Text that is not JSON yields an empty map rather than an exception.
        assertEquals(0, client.jsonToData("not json").keys().length);
    }

    @Test
    public void playerLoopReconnectsTwiceThenFails() throws Exception {
        StreamPublisher publisher = new StreamPublisher();
        publisher.getSessionConfig().set(config("reconnect"));
        assertNull(publisher.startPublishing());
        final WOWZClient2 client = new WOWZClient2(WOWZClient2.SESSION_TYPE_PLAYER);
        client.setSessionConfig(config("reconnect"));
        assertEquals(WOWZClient2.RESULT_OK, client.openSession(WOWZClient2.SESSION_TYPE_PLAYER, 0, null, null));

        int[] results = new int[3];
        for (int i = 0; i < results.length; i++) {
            // the server redirects while the loop waits
            Thread redirect = new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                client.onMessage(3, 0, "");
            });
            redirect.start();
            results[i] = client.playerLoop(null, null);
            redirect.join();
        }
        // The first two redirects end the loop with RESULT_OK and the third with RESULT_FAILURE,
        // while the stream state stays STREAMSTATE_PLAY.
        assertArrayEquals(new int[]{WOWZClient2.RESULT_OK, WOWZClient2.RESULT_OK, WOWZClient2.RESULT_FAILURE}, results);
        assertEquals(WOWZClient2.STREAMSTATE_PLAY, client.getStreamState());
        // a request still pending when the loop is entered goes back to the caller
        assertEquals(WOWZClient2.RESULT_NEED_RECONNECT, client.playerLoop(null, null));
        client.disconnect();
        publisher.stopPublishing();

        // a publisher that opens again replaces its session, which no longer holds the stream
        WOWZClient2 again = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
        again.setSessionConfig(config("reconnect"));
        for (int i = 0; i < 2; i++) {
            // Opening a second time succeeds and leaves the new session in the publish state
            // again.
            assertEquals(WOWZClient2.RESULT_OK, again.openSession(WOWZClient2.SESSION_TYPE_PUBLISHER));
            assertEquals(WOWZClient2.STREAMSTATE_PUBLISH, again.getStreamState());
        }
        again.disconnect();
    }
}
