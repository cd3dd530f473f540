// Stand-in for the broadcast backend, pubsub, admin and cloud API servers that these machines can't reach:
// one HTTPS server on 127.0.0.1:443 that tells the hosts apart by the Host header and works on its own data file.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    private static final String[] ENVIRONMENTS = {"broadcast.example", "broadcast-dev.example", "broadcast-stage.example"};
    private static final String CLOUD_HOST = "api.cloud.lanteza.com";
    private static final String CLOUD_PATH = "/api/v2/token/stream_targets/";
    private static final String APP = "/api/broadcast_app/";
    // The data file's keys are the field names without their m, in snake case: mFacebookId is "facebook_id"
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(
            f -> f.getName().substring(1).replaceAll("(?<=.)([A-Z])", "_$1").toLowerCase(Locale.ROOT)).create();

    static class Data {
        List<Person> mPeople;
        List<Channel> mChannels;
        List<Stream> mLivestreams;
        List<Target> mCloudTargets;
        JsonObject mStreamSettings, mBitrateSettings;
        int mCloudPollsToStart;
    }
    static class Person {
        int mId;
        String mEmail, mPassword, mFacebookId, mEnvironment;
        boolean mBroadcastAccess;
        List<String> mChannels;
    }
    static class Channel {
        String mHostname, mName, mDisplayHostname, mDepartment, mStreamHost, mStreamAppName, mRecording,
                mScoreboardBehaviour, mGoCoderLicenseKey;
    }
    // A livestream; its times are minutes from the server's start
    static class Stream {
        String mIdent, mChannel, mTitle, mDescription;
        int mStartsInMinutes, mMinutes;
        Score mScoreboard;
    }
    static class Score {
        String mBackgroundChannel, mHomeTeam, mAwayTeam;
        int mPeriod, mHomeScore, mAwayScore;
        long mTimerStart, mPauseStart;
        boolean mVisible;
    }
    static class Target {
        String mStreamCode, mId, mName, mState, mPrimaryUrl, mStreamName;
        transient int mPolls;
    }
    // One live source per device and channel, made on the device's first call
    static class Source {
        String mIdent, mChannel, mDeviceId, mStreamName, mLivestream, mDisconnectType;
        boolean mLive;
    }
    static class Reply {
        final int mCode;
        final Object mBody;
        Reply(int code, Object body) { mCode = code; mBody = body; }
    }

    private final Data mData;
    private final long mStartedAt = System.currentTimeMillis() / 1000L;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final HttpsServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Person> mAppTokens = new HashMap<>();
    private final Map<String, String> mKeyOf = new HashMap<>();     // "person-id channel-host" -> api key
    private final Map<String, Channel> mApiKeys = new HashMap<>();   // api key -> its channel
    private final Map<String, Target> mCloudTokens = new HashMap<>();
    private final List<Source> mSources = new ArrayList<>();
    private final List<JsonObject> mHighlights = new ArrayList<>();
    private final List<JsonObject> mResetRequests = new ArrayList<>();
    private final List<JsonObject> mCheckins = new ArrayList<>();
    private final Map<String, List<BlockingQueue<String>>> mSubscribers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]));
        System.out.println("Backend stand-in listening on https://127.0.0.1:443 with " + args[0]);
    }

    public static Backend start(Path dataFile, Path keystoreP12) throws IOException, GeneralSecurityException {
        return new Backend(dataFile, keystoreP12);
    }

    private Backend(Path dataFile, Path keystoreP12) throws IOException, GeneralSecurityException {
        mData = GSON.fromJson(Files.readString(dataFile), Data.class);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystoreP12)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // What tests read: kept reports, highlights, reset requests, scoreboards, live sources, cloud states

    public synchronized List<JsonObject> checkins() { return new ArrayList<>(mCheckins); }

    public synchronized List<JsonObject> highlights() { return new ArrayList<>(mHighlights); }

    public synchronized List<JsonObject> resetRequests() { return new ArrayList<>(mResetRequests); }

    public synchronized JsonObject scoreboard(String livestreamIdent) {
        for (Stream s : mData.mLivestreams) {
            if (s.mIdent.equals(livestreamIdent) && s.mScoreboard != null) return tree(scoreboardJson(s.mScoreboard, null));
        }
        return null;
    }

    public synchronized List<JsonObject> liveSources() {
        List<JsonObject> list = new ArrayList<>();
        for (Source source : mSources) {
            Map<String, Object> json = sourceJson(source);
            json.putAll(obj("channel", source.mChannel, "device_id", source.mDeviceId, "live", source.mLive,
                    "disconnect_type", source.mDisconnectType));
            list.add(tree(json));
        }
        return list;
    }

    public synchronized String cloudState(String streamCode) {
        for (Target t : mData.mCloudTargets) if (t.mStreamCode.equals(streamCode)) return t.mState;
        return null;
    }

    /** Sends json, base64-encoded, to the subscribers of the channel on pubsub.environment; returns how many. */
    public int publish(String environment, String channel, String json) {
        String data = Base64.getEncoder().encodeToString(json.getBytes(UTF_8));
        List<BlockingQueue<String>> queues = mSubscribers.getOrDefault(environment + "/" + channel, List.of());
        for (BlockingQueue<String> queue : queues) queue.add(data);
        System.out.println("  published to " + queues.size() + " on pubsub." + environment + "/sub/" + channel + ": " + json);
        return queues.size();
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String line = method + " https://" + host + ex.getRequestURI();
        try {
            if (host.startsWith("pubsub.") && method.equals("GET") && path.startsWith("/sub/")) {
                System.out.println(line + " -> 200 event stream");
                subscribe(ex, host.substring(7) + "/" + path.substring(5));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Reply reply;
            try {
                Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parse(body));
                }
                synchronized (this) {
                    reply = answer(method, host, path, params, body);
                }
            } catch (JsonParseException | IllegalArgumentException | IllegalStateException e) {
                reply = error(400, "Bad request: " + e.getMessage());
            }
            System.out.println(line + " -> " + reply.mCode);
            byte[] out = GSON.toJson(reply.mBody).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.mCode, out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // Holds the connection open and writes each publish as "data: <base64>"; a comment every 15 s finds gone clients
    private void subscribe(HttpExchange ex, String key) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        mSubscribers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(queue);
        try {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            while (true) {
                String data = queue.poll(15, TimeUnit.SECONDS);
                out.write((data == null ? ":\n\n" : "data: " + data + "\n\n").getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the server stops
        } finally {
            mSubscribers.get(key).remove(queue);
        }
    }

    private Reply answer(String method, String host, String path, Map<String, String> p, String body) {
        if (host.equals(CLOUD_HOST) && path.startsWith(CLOUD_PATH)) {
            return cloud(method, path.substring(CLOUD_PATH.length()).split("/"));
        }
        String env = null;
        for (String e : ENVIRONMENTS) if (host.equals(e) || host.endsWith("." + e)) env = e;
        String route = method + " " + path;
        if (env == null) return error(404, "Unknown host " + host);
        if (host.equals("pubsub." + env) && route.startsWith("POST /pub/")) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return new Reply(200, obj("subscribers", publish(env, path.substring(5), json.toString())));
        }
        if (host.equals("admin." + env) && route.equals("POST /api/backend/probe_nodes/checkin.json")) {
            JsonObject report = JsonParser.parseString(body).getAsJsonObject();
            mCheckins.add(report);
            System.out.println("  probe node check-in: " + report);
            return new Reply(201, obj("status", "ok", "checkins", mCheckins.size()));
        }
        if (host.equals(env)) {
            switch (route) {
                case "POST /api/app_shared/auth": return auth(env, p.get("email"), p.get("password"), false);
                case "POST /api/app_shared/auth_facebook": return auth(env, p.get("email"), p.get("uid"), true);
                case "POST " + APP + "settings": return settings(env, null, p);
                case "POST /password": return resetPassword(env, p.get("user[email]"));
                default: return error(404, "No route " + route);
            }
        }
        Channel channel = channel(host);
        if (channel == null) return error(404, "Unknown host " + host);
        if (route.equals("POST " + APP + "settings")) return settings(env, channel, p);
        if (mApiKeys.get(p.get("api_key")) != channel) return error(401, "Unknown api key");
        if (route.equals("GET " + APP + "live_source")) return liveSource(channel, p);
        Source source = null;
        for (Source s : mSources) if (s.mIdent.equals(p.get("ident")) && s.mChannel.equals(channel.mHostname)) source = s;
        if (source == null) return error(404, "Unknown live source");
        Stream connected = stream(channel, source.mLivestream);
        switch (route) {
            case "GET " + APP + "live_source/livestreams": return livestreams(channel);
            case "PUT " + APP + "live_source/connect_livestream":
                Stream stream = stream(channel, p.get("livestream_ident"));
                if (stream == null) return error(404, "Unknown livestream");
                source.mLivestream = stream.mIdent;
                source.mLive = false;
                return new Reply(200, sourceJson(source));
            case "PUT " + APP + "live_source/disconnect_livestream":
                if (connected == null || !connected.mIdent.equals(p.get("livestream_ident"))) return error(404, "Livestream not connected");
                source.mLivestream = null;
                source.mLive = false;
                source.mDisconnectType = p.get("disconnect_type");
                return new Reply(200, sourceJson(source));
            case "PUT " + APP + "live_source/go_live":
                if (connected == null || !connected.mIdent.equals(p.get("livestreamIdent"))) return error(404, "Livestream not connected");
                source.mLive = true;
                return new Reply(200, obj("ident", source.mIdent, "livestream", connected.mIdent, "live", true));
            case "POST " + APP + "live_source/create_highlight":
                if (connected == null) return error(404, "No livestream connected");
                JsonObject highlight = tree(new LinkedHashMap<>(p));
                highlight.remove("api_key");
                highlight.addProperty("livestream", connected.mIdent);
                highlight.addProperty("received_at", System.currentTimeMillis() / 1000L);
                mHighlights.add(highlight);
                return new Reply(201, highlight);
            case "GET " + APP + "scoreboard":
            case "PUT " + APP + "scoreboard":
                if (connected == null || connected.mScoreboard == null) return error(404, "No scoreboard");
                Score score = connected.mScoreboard;
                if (method.equals("PUT")) {
                    updateScore(score, p);
                    publish(env, score.mBackgroundChannel, GSON.toJson(scoreboardJson(score, null)));
                }
                return new Reply(200, scoreboardJson(score, channel.mRecording));
            default:
                return error(404, "No route " + route);
        }
    }

    private Reply auth(String env, String email, String secret, boolean facebook) {
        for (Person person : mData.mPeople) {
            String known = facebook ? person.mFacebookId : person.mPassword;
            if (env.equals(person.mEnvironment) && person.mEmail.equalsIgnoreCase(String.valueOf(email))
                    && known != null && known.equals(secret)) {
                String token = newToken(16);
                mAppTokens.put(token, person);
                return new Reply(201, obj("api_key", token, "user_id", person.mId));
            }
        }
        return error(401, facebook ? "Unknown Facebook account" : "Invalid email or password");
    }

    // On the environment host the person's channels; on a channel host the person's key there and the settings
    private Reply settings(String env, Channel channel, Map<String, String> p) {
        Person person = mAppTokens.get(p.get("app_token"));
        if (person == null || !env.equals(person.mEnvironment) || !String.valueOf(person.mId).equals(p.get("user_id"))) {
            return error(401, "Invalid app token");
        }
        if (!person.mBroadcastAccess) return error(418, "No broadcast access");
        if (channel == null) {
            List<Object> channels = new ArrayList<>();
            for (String hostname : person.mChannels) {
                Channel c = channel(hostname);
                channels.add(obj("hostname", c.mHostname, "name", c.mName, "display_hostname", c.mDisplayHostname));
            }
            return new Reply(201, channels);
        }
        if (!person.mChannels.contains(channel.mHostname)) return error(401, "Not a member of " + channel.mName);
        String key = mKeyOf.computeIfAbsent(person.mId + " " + channel.mHostname, k -> newToken(16));
        mApiKeys.put(key, channel);
        return new Reply(201, obj("api_key", key, "stream_settings", mData.mStreamSettings,
                "bitrate_settings", mData.mBitrateSettings));
    }

    private Reply liveSource(Channel channel, Map<String, String> p) {
        String deviceId = p.get("device_id");
        if (deviceId == null || deviceId.isEmpty()) return error(400, "device_id missing");
        Source source = null;
        int count = 0;
        for (Source s : mSources) {
            if (!s.mChannel.equals(channel.mHostname)) continue;
            count++;
            if (s.mDeviceId.equals(deviceId)) source = s;
        }
        boolean created = source == null;
        if (created) {
            source = new Source();
            source.mIdent = newToken(6);
            source.mChannel = channel.mHostname;
            source.mDeviceId = deviceId;
            source.mStreamName = channel.mHostname.substring(0, channel.mHostname.indexOf('.')) + "_cam" + (count + 1);
            mSources.add(source);
        }
        return new Reply(created ? 201 : 200, sourceJson(source));
    }

    // The channel's livestreams that have not ended, soonest first; times as strings of epoch seconds
    private Reply livestreams(Channel channel) {
        long now = System.currentTimeMillis() / 1000L;
        List<Stream> streams = new ArrayList<>();
        for (Stream s : mData.mLivestreams) if (s.mChannel.equals(channel.mHostname) && endOf(s) > now) streams.add(s);
        streams.sort(Comparator.comparingLong(this::startOf));
        List<Object> list = new ArrayList<>();
        for (Stream s : streams) {
            list.add(obj("ident", s.mIdent, "title", s.mTitle, "description", s.mDescription,
                    "live_start_at_timestamp", String.valueOf(startOf(s)), "live_end_at_timestamp", String.valueOf(endOf(s)),
                    "scoreboard", s.mScoreboard != null));
        }
        return new Reply(200, list);
    }

    private Reply resetPassword(String env, String email) {
        if (email == null || email.isEmpty()) return error(422, "Email can't be blank");
        boolean known = false;
        for (Person person : mData.mPeople) known |= env.equals(person.mEnvironment) && person.mEmail.equalsIgnoreCase(String.valueOf(email));
        mResetRequests.add(tree(obj("email", email, "environment", env, "known", known)));
        return new Reply(200, obj("message", "If the address is registered, reset instructions are on their way."));
    }

    // The cloud stream-target API: validate gives a token; start moves stopped to starting, and the
    // mCloudPollsToStart-th state poll after it finds the target started
    private Reply cloud(String method, String[] parts) {
        if (parts.length == 2 && parts[1].equals("validate") && method.equals("POST")) {
            for (Target t : mData.mCloudTargets) {
                if (!t.mStreamCode.equals(parts[0])) continue;
                String token = newToken(16);
                mCloudTokens.put(token, t);
                return new Reply(200, obj("stream_target", obj("id", t.mId, "access_token", token)));
            }
            return error(404, "Unknown stream code");
        }
        Target t = mCloudTokens.get(parts[0]);
        if (t == null) return error(404, "Unknown access token");
        switch (parts.length > 2 ? "" : method + " " + (parts.length > 1 ? parts[1] : "")) {
            case "GET ":
                return new Reply(200, obj("stream_target", obj("id", t.mId, "name", t.mName, "state", t.mState,
                        "primary_url", t.mPrimaryUrl, "stream_name", t.mStreamName)));
            case "GET state":
                if ((t.mState.equals("starting") || t.mState.equals("resetting")) && ++t.mPolls >= mData.mCloudPollsToStart) {
                    t.mState = "started";
                }
                break;
            case "POST start":
                if (t.mState.equals("stopped")) {
                    t.mState = "starting";
                    t.mPolls = 0;
                }
                break;
            case "POST reset":
                if (t.mState.equals("started")) {
                    t.mState = "resetting";
                    t.mPolls = 0;
                }
                break;
            case "POST stop":
                t.mState = "stopped";
                break;
            default:
                return error(404, "Unknown operation");
        }
        return new Reply(200, obj("state", t.mState));
    }

    private Map<String, Object> sourceJson(Source source) {
        Channel c = channel(source.mChannel);
        Map<String, Object> json = obj("id", source.mIdent, "stream_name", source.mStreamName, "stream_host", c.mStreamHost,
                "stream_app_name", c.mStreamAppName, "recording", c.mRecording, "scoreboard_behaviour", c.mScoreboardBehaviour,
                "department", c.mDepartment, "go_coder_license_key", c.mGoCoderLicenseKey);
        Stream s = stream(c, source.mLivestream);
        if (s != null) {
            json.put("livestream", obj("ident", s.mIdent, "title", s.mTitle, "scoreboard_enabled", s.mScoreboard != null,
                    "live_start_at_timestamp", startOf(s)));
        }
        return json;
    }

    private static Map<String, Object> scoreboardJson(Score s, String recording) {
        Map<String, Object> json = obj("period", s.mPeriod, "home_team", s.mHomeTeam, "away_team", s.mAwayTeam,
                "home_score", s.mHomeScore, "away_score", s.mAwayScore, "timer_start", s.mTimerStart, "pause_start", s.mPauseStart,
                "background_channel", s.mBackgroundChannel, "is_started", s.mTimerStart != 0, "is_paused", s.mPauseStart != 0,
                "visible", s.mVisible);
        if (recording != null) json.put("live_source", obj("recording", recording));
        return json;
    }

    private static void updateScore(Score s, Map<String, String> p) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "period": s.mPeriod = Integer.parseInt(v); break;
                case "home_score": s.mHomeScore = Integer.parseInt(v); break;
                case "away_score": s.mAwayScore = Integer.parseInt(v); break;
                case "timer_start": s.mTimerStart = Long.parseLong(v); break;
                case "pause_start": s.mPauseStart = Long.parseLong(v); break;
                case "home_team": s.mHomeTeam = v; break;
                case "away_team": s.mAwayTeam = v; break;
                case "visible": s.mVisible = Boolean.parseBoolean(v); break;
                default: break;
            }
        }
    }

    private Channel channel(String hostname) {
        for (Channel c : mData.mChannels) if (c.mHostname.equals(hostname)) return c;
        return null;
    }

    private Stream stream(Channel channel, String ident) {
        for (Stream s : mData.mLivestreams) if (s.mChannel.equals(channel.mHostname) && s.mIdent.equals(ident)) return s;
        return null;
    }

    private long startOf(Stream s) { return mStartedAt + s.mStartsInMinutes * 60L; }

    private long endOf(Stream s) { return startOf(s) + s.mMinutes * 60L; }

    private String newToken(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static Reply error(int code, String message) { return new Reply(code, obj("error", message)); }

    private static JsonObject tree(Object json) { return GSON.toJsonTree(json).getAsJsonObject(); }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }
}
