/*
 * Exercises the rules the sign-in flow relies on, mostly without the UI: query-string encoding and
 * session persistence on the shared ApiEndpoint, the status-to-message mapping of AuthEndpoint,
 * partial JSON updates of the shared LiveSource, and the host names AppConfig derives for each
 * environment. Two tests drive the login screen through the host helper instead and read back what
 * the backend recorded. The tests change static state (AppConfig.API_ENDPOINT, LIVE_SOURCE, the
 * current environment and the key-value store), so within a test the order of steps decides what
 * each assertion sees.
 */
package com.zaltaren.Broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.zaltaren.Broadcaster.api.ApiEndpoint;
import com.zaltaren.Broadcaster.api.AuthEndpoint;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.AppConfig.ENVIRONMENT;
import com.zaltaren.Broadcaster.config.KeyValueDB;
import com.zaltaren.Broadcaster.config.SolidErrorHandler;
import com.zaltaren.Broadcaster.models.LiveSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths that the login screen rests on. */
public class LoginRulesTest extends AppTest {

    @Test
    public void urlParamsEncodeValuesNotKeys() {
        ApiEndpoint api = AppConfig.API_ENDPOINT;
        // Only values are percent-encoded: '@' becomes %40, a space becomes '+' and '|' becomes
        // %7C, while the brackets in the key user[email] stay literal. The pairs are joined with
        // '&' after a single leading '?'.
        assertEquals("?user[email]=a%40b.c&name=a+b&x=%7C",
                api.parseUrlParams(Arrays.asList(new Pair<>("user[email]", "a@b.c"), new Pair<>("name", "a b"), new Pair<>("x", "|"))));
        // An empty list gives an empty string with no '?', but null gives null, so a caller has to
        // handle the two cases apart.
        assertEquals("", api.parseUrlParams(Collections.<Pair<String, String>>emptyList()));
        assertNull(api.parseUrlParams(null));
    }

    @Test
    public void sessionSurvivesSaveAndSyncAndClearEndsIt() throws Exception {
        ApiEndpoint api = AppConfig.API_ENDPOINT;
        api.setApiKey("key-1");
        api.setDomain("owls.broadcast-stage.example");
        api.setChannelName("Owls (stage)");
        api.setmStreamSettings(new JSONObject("{\"high\":{\"videoWidth\":1920}}"));
        api.setBitrateSettings(new JSONObject("{\"adaptive\":true}"));
        api.setLoggedIn(true);
        // The environment is staging only while saveData runs and is switched to production right
        // after, so the STAGING assertion below can only pass if the environment is stored with
        // the session and restored from it.
        AppConfig.setEnvironment(ENVIRONMENT.STAGING);
        api.saveData();
        AppConfig.setEnvironment(ENVIRONMENT.PRODUCTION);

        // A second ApiEndpoint instance is used so every value asserted below has to come back
        // through syncWithSavedData.
        ApiEndpoint next = new ApiEndpoint();
        next.syncWithSavedData();
        assertEquals(ENVIRONMENT.STAGING, AppConfig.getEnvironment());
        assertTrue(next.isLoggedIn());
        assertEquals("key-1", next.getApikey());
        assertEquals("owls.broadcast-stage.example", next.getDomain());
        assertEquals("Owls (stage)", next.getChannelName());
        // Reading high.videoWidth shows the stream settings return as nested JSON objects, with
        // 1920 intact.
        assertEquals(1920, next.getmStreamSettings().getJSONObject("high").getInt("videoWidth"));
        assertTrue(next.getBitrateSettings().getBoolean("adaptive"));

        // clearing empties the settings objects that callers hold, and a new process finds no session
        JSONObject held = next.getmStreamSettings();
        next.clearData();
        assertEquals(0, held.length());
        ApiEndpoint after = new ApiEndpoint();
        after.syncWithSavedData();
        assertFalse(after.isLoggedIn());
        // After clearing, the API key reads back as an empty string rather than null, and the
        // bitrate settings as an empty object.
        assertEquals("", after.getApikey());
        assertEquals(0, after.getBitrateSettings().length());

        // an unknown saved environment is production; none saved keeps the current one
        new KeyValueDB().setValueByKey("environment", "MARS");
        after.syncWithSavedData();
        assertEquals(ENVIRONMENT.PRODUCTION, AppConfig.getEnvironment());
        // The environment is set to DEVELOPMENT only after the empty value is written, so the
        // assertion below shows that the sync left it unchanged.
        new KeyValueDB().setValueByKey("environment", "");
        AppConfig.setEnvironment(ENVIRONMENT.DEVELOPMENT);
        after.syncWithSavedData();
        assertEquals(ENVIRONMENT.DEVELOPMENT, AppConfig.getEnvironment());
    }

    @Test
    public void authEndpointAnswersByStatus() throws Exception {
        AuthEndpoint auth = AppConfig.API_ENDPOINT.authEndpoint;
        // auth returns a Pair of HTTP status and body; on 201 the body is the JSON token whose
        // user_id and api_key are used by the login call further down.
        Pair<Integer, String> ok = auth.auth("broadcast.example", "carl@example.com", "viewer123");
        assertEquals(201, (int) ok.first);
        JSONObject token = new JSONObject(ok.second);
        assertEquals(3, token.getInt("user_id"));
        // With a wrong password the 401 carries the fixed text Authentication Error rather than
        // the response body.
        assertEquals(Pair.create(401, "Authentication Error"), auth.auth("broadcast.example", "carl@example.com", "viewer124"));
        // the person is known in production only
        assertEquals(401, (int) auth.auth("broadcast-dev.example", "carl@example.com", "viewer123").first);
        // auth_facebook follows the same 201 and 401 rule, keyed by an id string instead of a
        // password.
        assertEquals(201, (int) auth.auth_facebook("broadcast.example", "fiona@example.com", "10001").first);
        assertEquals(401, (int) auth.auth_facebook("broadcast.example", "fiona@example.com", "10002").first);
        // other codes keep the default message
        assertEquals(Pair.create(418, "Something went wrong."), auth.login("broadcast.example", token.getString("api_key"), 3));
        // An unknown domain returns 404, which also falls through to the default message.
        assertEquals(Pair.create(404, "Something went wrong."), auth.auth("nowhere.invalid", "carl@example.com", "viewer123"));
        // a refused password reset is no success
        assertEquals(Pair.create(200, "Success"), auth.resetPassword("anna@example.com"));
        // An empty email is refused with 422; only the status is checked here.
        assertEquals(422, (int) auth.resetPassword("").first);
        // Taking away the active network makes the same nowhere.invalid domain return -1009
        // instead of the 404 above, so the connectivity check decides before any request is made.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Pair.create(-1009, "No internet connection."), auth.login("nowhere.invalid", "t", 1));
    }

    @Test
    public void liveSourceUpdatesOnlyWhatItGetsAndSavesOnlyWhole() throws Exception {
        LiveSource source = AppConfig.LIVE_SOURCE;
        // null input is turned down with false rather than an exception.
        assertFalse(source.updateWithJSON(null));
        // This first update sets every field, so the partial updates that follow can be checked
        // against known values.
        assertTrue(source.updateWithJSON(new JSONObject("{\"id\":\"src1\",\"stream_name\":\"cam1\",\"stream_host\":\"live.example\","
                + "\"stream_app_name\":\"live\",\"recording\":\"always\",\"scoreboard_behaviour\":\"overlay\",\"department\":\"Football\","
                + "\"go_coder_license_key\":\"key1\",\"livestream\":{\"ident\":\"ls1\",\"title\":\"Match\",\"scoreboard_enabled\":false,"
                + "\"live_start_at_timestamp\":1700000000}}")));
        assertEquals("ls1", source.getmLivestream().getmIdent());
        // absent keys keep their values; a livestream without scoreboard_enabled is not read
        assertTrue(source.updateWithJSON(new JSONObject("{\"stream_name\":\"cam2\",\"livestream\":{\"ident\":\"ls9\",\"scoreboard_enabled\":null}}")));
        // id is absent from the second update, so src1 from the first one stays.
        assertEquals("src1", source.getmIdent());
        assertEquals("ls1", source.getmLivestream().getmIdent());
        // a livestream without title fails the whole update, and nothing of it is saved
        assertFalse(source.updateWithJSON(new JSONObject("{\"stream_name\":\"cam3\",\"livestream\":{\"ident\":\"ls2\",\"scoreboard_enabled\":false}}")));

        // A new LiveSource reads storage in two steps, its own fields and then the livestream, and
        // the assertions below need both.
        LiveSource next = new LiveSource();
        next.syncLiveSourceWithSavedData();
        next.setmLivestreamFromDB();
        // cam2 is the stream name from the second, accepted update; the refused third update with
        // cam3 wrote nothing, while fields only the first update set were still stored.
        assertEquals("cam2", next.getmStreamName());
        assertEquals("overlay", next.getmScoreboardBehavior());
        assertEquals("key1", next.getmGoCoderLicenseKey());
        assertEquals("Match", next.getmLivestream().getmTitle());
        // The livestream start time 1700000000 from the first update comes back as a long.
        assertEquals(1700000000L, (long) next.getmLivestream().getmLiveStartAt());
    }

    @Test
    public void leavingTheScreenWhileSigningInOpensNothing() throws Exception {
        host.launch();
        host.settle();
        host.type("email_field", "anna@example.com");
        host.type("password_field", "lions2024");
        // back is pressed right after the sign-in tap, before the reply can arrive; the
        // three-second wait lets any late reply land, and the null top screen plus the empty
        // live-source list show that nothing opened and no live source was created.
        host.click("email_sign_in_button");
        host.back();
        host.waitSeconds(3);
        assertNull(host.top());
        assertTrue(backend.liveSources().isEmpty());
    }

    @Test
    public void eachEnvironmentNamesItsOwnHosts() {
        // The array is indexed by ordinal, so it assumes ENVIRONMENT declares development, staging
        // and production in that order.
        String[] domains = {"broadcast-dev.example", "broadcast-stage.example", "broadcast.example"};
        for (ENVIRONMENT env : ENVIRONMENT.values()) {
            AppConfig.setEnvironment(env);
            String domain = domains[env.ordinal()];
            assertEquals(domain, AppConfig.getDomain());
            // Both derived hosts are prefixes on the same domain: pubsub. over https, and admin.
            // followed by the probe-node check-in path.
            assertEquals("https://pubsub." + domain, AppConfig.pubsubDomain());
            assertEquals("https://admin." + domain + "/api/backend/probe_nodes/checkin.json", AppConfig.probeNodeReportHost());
        }
    }

    @Test
    public void emailPrefixPicksTheEnvironmentAndAnythingElseIsProduction() throws Exception {
        host.launch();
        host.settle();
        // The text before '|' is removed from the address the backend receives and chooses the
        // environment, here broadcast-dev.example.
        assertEquals("{\"email\":\"dora@example.com\",\"environment\":\"broadcast-dev.example\",\"known\":true}",
                reset("stdev|dora@example.com").toString());
        // Without a prefix the request goes to production, where this address is not known.
        assertEquals("{\"email\":\"dora@example.com\",\"environment\":\"broadcast.example\",\"known\":false}",
                reset("dora@example.com").toString());
        // Staging is made current first, so the production domain below shows the stprod| prefix
        // overrides the current environment.
        AppConfig.setEnvironment(ENVIRONMENT.STAGING);
        assertEquals("{\"email\":\"anna@example.com\",\"environment\":\"broadcast.example\",\"known\":true}",
                reset("stprod|anna@example.com").toString());
    }

    /** Sends the forgot-password form, closes the window, and gives what the backend kept. */
    private JsonObject reset(String typed) throws InterruptedException {
        host.click("forgot_password_button");
        host.type("forgot_password_email_field", typed);
        host.click("submit_forgot_password_button");
        // The forgot-password reply opens a SolidErrorHandler window; waiting for it marks the
        // request as finished, and exitButton closes it so the next call starts from the login
        // screen.
        waitFor(() -> host.top() instanceof SolidErrorHandler);
        host.click("exitButton");
        List<JsonObject> kept = backend.resetRequests();
        // reset can be called several times in one test, so the newest recorded request is the one
        // just sent.
        return kept.get(kept.size() - 1);
    }
}
