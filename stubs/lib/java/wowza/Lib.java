// Stand-in for the GoCoder native transport library (wowza.Lib) and the media server behind it.
// Sessions are kept by key in this JVM; a publisher's stream is identified by host, port,
// application and stream name. Messages go to Lib.callback on the calling thread, before the call
// returns: connect (1), start (9) then published (20) or play (10), publish denied (-101) when
// another connected publisher holds the stream, play failed (12) when no one publishes it,
// unpublished (21) / play stop (11) and disconnected (2). Media and data sent by a publisher go to
// the players of its stream; server-module calls and pings are answered with their request id,
// posted to the main looper so that the reply comes after the call has returned its id.
package wowza;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Lib {

    public interface Callback {
        void onMessage(String sessionKey, int code, int state, String value);

        void onBuffer(String sessionKey, int type, long pts, byte[] buffer);
    }

    public static Callback callback;

    private static final int MAX_SESSIONS = 16;

    private static final class Session {
        final boolean publish;
        final String streamName;
        String stream;
        boolean connected;
        boolean started;
        String username;
        int videoWidth, videoHeight, videoFramerate, videoBitrate;
        int audioChannels, audioSampleRate, audioBitrate;
        long videoFrames, videoBytes, audioFrames, audioBytes, dataEvents, dataBytes;
        int serverCalls, pings;

        Session(boolean publish, String streamName) {
            this.publish = publish;
            this.streamName = streamName;
        }
    }

    private static final Map<String, Session> sSessions = new LinkedHashMap<>();
    private static int sLastRequestId = 0;
    private static int sLogLevel = 0;
    private static int sConsolePort = 0;

    private Lib() {
    }

    public static synchronized void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static synchronized void setConsolePort(int port) {
        sConsolePort = port;
    }

    public static synchronized boolean create(String key, boolean publish, String userAgent, String streamName) {
        if (key == null || sSessions.containsKey(key) || sSessions.size() >= MAX_SESSIONS) {
            return false;
        }
        sSessions.put(key, new Session(publish, streamName));
        return true;
    }

    public static synchronized void destroy(String key) {
        sSessions.remove(key);
    }

    public static synchronized void setAuthCredentials(String key, String username, String password) {
        Session s = sSessions.get(key);
        if (s != null) {
            s.username = username;
        }
    }

    public static synchronized boolean connectWOWZ(String key, String host, int port, String path) {
        Session s = sSessions.get(key);
        if (s == null || host == null || host.isEmpty() || port <= 0) {
            return false;
        }
        s.stream = host + ":" + port + "/" + path + "/" + s.streamName;
        s.connected = true;
        message(key, 1, 0, "");
        return true;
    }

    public static synchronized void setVideoConfig(String key, int width, int height, int framerate, int bitrate) {
        Session s = sSessions.get(key);
        if (s != null) {
            s.videoWidth = width;
            s.videoHeight = height;
            s.videoFramerate = framerate;
            s.videoBitrate = bitrate;
        }
    }

    public static synchronized void setAudioConfig(String key, int channels, int sampleRate, int bitrate) {
        Session s = sSessions.get(key);
        if (s != null) {
            s.audioChannels = channels;
            s.audioSampleRate = sampleRate;
            s.audioBitrate = bitrate;
        }
    }

    public static synchronized void sessionStart(String key) {
        Session s = sSessions.get(key);
        if (s == null || !s.connected) {
            return;
        }
        boolean published = publisherOf(s.stream) != null;
        if (s.publish && published) {
            message(key, -101, 0, "stream already published: " + s.stream);
        } else if (s.publish) {
            s.started = true;
            message(key, 9, 0, "");
            message(key, 20, 0, s.stream);
        } else if (published) {
            s.started = true;
            message(key, 9, 0, "");
            message(key, 10, 0, s.stream);
        } else {
            message(key, 12, 0, "stream not found: " + s.stream);
        }
    }

    public static synchronized void disconnect(String key) {
        Session s = sSessions.get(key);
        if (s == null || !s.connected) {
            return;
        }
        if (s.started && s.publish) {
            for (String player : playersOf(s.stream)) {
                sSessions.get(player).started = false;
                message(player, 11, 0, s.stream);
            }
            message(key, 21, 0, s.stream);
        } else if (s.started) {
            message(key, 11, 0, s.stream);
        }
        s.started = false;
        s.connected = false;
        message(key, 2, 0, "");
    }

    public static synchronized String getStats(String key) {
        Session s = sSessions.get(key);
        JSONObject stats = new JSONObject();
        if (s == null) {
            return stats.toString();
        }
        try {
            stats.put("stream", s.stream);
            stats.put("publish", s.publish);
            stats.put("connected", s.connected);
            stats.put("videoFrames", s.videoFrames);
            stats.put("videoBytes", s.videoBytes);
            stats.put("audioFrames", s.audioFrames);
            stats.put("audioBytes", s.audioBytes);
            stats.put("dataEvents", s.dataEvents);
            stats.put("dataBytes", s.dataBytes);
            stats.put("serverCalls", s.serverCalls);
            stats.put("pings", s.pings);
            stats.put("user", s.username);
            stats.put("logLevel", sLogLevel);
            stats.put("consolePort", sConsolePort);
            stats.put("video", s.videoWidth + "x" + s.videoHeight + "@" + s.videoFramerate + " " + s.videoBitrate + "bps");
            stats.put("audio", s.audioChannels + "ch " + s.audioSampleRate + "Hz " + s.audioBitrate + "bps");
        } catch (JSONException e) {
            // keys and values are plain, put does not fail
        }
        return stats.toString();
    }

    public static synchronized void sendVideo(String key, long timeUs, int length, byte[] buffer) {
        Session s = publishing(key);
        if (s != null) {
            s.videoFrames++;
            s.videoBytes += length;
            relay(s, 2, timeUs, buffer, length);
        }
    }

    public static synchronized void sendAudio(String key, long timeUs, int length, byte[] buffer) {
        Session s = publishing(key);
        if (s != null) {
            s.audioFrames++;
            s.audioBytes += length;
            relay(s, 1, timeUs, buffer, length);
        }
    }

    public static synchronized void sendData(String key, long timeUs, String json) {
        Session s = publishing(key);
        if (s != null) {
            s.dataEvents++;
            s.dataBytes += json.length();
            for (String player : playersOf(s.stream)) {
                message(player, 202, 0, json);
            }
        }
    }

    /**
     * The server module answers a call with {name: params}; the reply carries the request id.
     */
    public static synchronized int callServerModule(String key, String name, String json) {
        Session s = sSessions.get(key);
        if (s == null || !s.connected) {
            return 0;
        }
        s.serverCalls++;
        int id = ++sLastRequestId;
        try {
            reply(key, 201, id, new JSONObject().put(name, new JSONObject(json)).toString());
        } catch (JSONException e) {
            reply(key, 201, id, "{}");
        }
        return id;
    }

    /**
     * A ping is answered with {"ping": count of pings on this session}; the reply carries the id.
     */
    public static synchronized int sendPing(String key) {
        Session s = sSessions.get(key);
        if (s == null || !s.connected) {
            return 0;
        }
        s.pings++;
        int id = ++sLastRequestId;
        reply(key, 200, id, "{\"ping\":" + s.pings + "}");
        return id;
    }

    private static Session publishing(String key) {
        Session s = sSessions.get(key);
        return s != null && s.publish && s.started ? s : null;
    }

    private static String publisherOf(String stream) {
        for (Map.Entry<String, Session> e : sSessions.entrySet()) {
            Session s = e.getValue();
            if (s.publish && s.started && s.connected && stream.equals(s.stream)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static List<String> playersOf(String stream) {
        List<String> players = new ArrayList<>();
        for (Map.Entry<String, Session> e : sSessions.entrySet()) {
            Session s = e.getValue();
            if (!s.publish && s.started && stream.equals(s.stream)) {
                players.add(e.getKey());
            }
        }
        return players;
    }

    private static void relay(Session publisher, int type, long pts, byte[] buffer, int length) {
        List<String> players = playersOf(publisher.stream);
        if (!players.isEmpty() && callback != null) {
            byte[] copy = new byte[length];
            System.arraycopy(buffer, 0, copy, 0, length);
            for (String player : players) {
                callback.onBuffer(player, type, pts, copy);
            }
        }
    }

    private static void reply(final String key, final int code, final int id, final String value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                message(key, code, id, value);
            }
        });
    }

    private static void message(String key, int code, int state, String value) {
        if (callback != null) {
            callback.onMessage(key, code, state, value);
        }
    }
}
