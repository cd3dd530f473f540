/*
 * Drives the cloud transcoder API end to end: a stream code is exchanged for an access token, and
 * later calls on the same instance use it to read the target's config and state, start it, poll it
 * and stop it. Each call hands its answers to an Answers object. The call helper waits through
 * AppTest.waitFor until that object holds a result or an error, so each assertion reads answers
 * already delivered. The polling test also checks that a request to a plain http address fails
 * before any callback runs.
 */
package com.lanteza.gocoder.sdk.api.player.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zaltaren.Broadcaster.AppTest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The cloud stream target through AjaxRequest, against the backend stand-in's cloud API. */
public class WowzaCloudTranscoderAPITest extends AppTest {
    /**
     * The exact text the polling reports once it gives up, compared whole so that any change of
     * wording fails the test.
     */
    private static final String TIMEOUT = "A timeout occurred attempting to start the Wowza Cloud live stream.";

    @Test
    public void autoStartTakesAStoppedTargetThroughStartingToStarted() throws Exception {
        // Passing null starts the API with no token, so getAccessToken has to run first; the later
        // calls on this instance rely on the token that call leaves behind.
        WowzaCloudTranscoderAPI api = new WowzaCloudTranscoderAPI(null);
        // The token is accepted only as exactly 32 lowercase hex characters.
        assertTrue(((String) call(a -> api.getAccessToken("wsc-lions-1", a)).last()).matches("[0-9a-f]{32}"));
        JSONObject config = (JSONObject) call(api::getConfig).last();
        assertEquals("Lions FC cloud", config.getString("name"));
        assertEquals("rtmp://ingest.cloud.lanteza.com/app-lions", config.getString("primary_url"));
        assertEquals("stopped", config.getString("state"));
        assertEquals("stopped", call(api::getState).last());

        Answers start = new Answers();
        api.autoStartStream(start);
        // The auto start reports each poll as a separate success before the final one, so the wait
        // is for "started" or an error rather than for the first answer.
        waitFor(() -> "started".equals(start.last()) || start.mError != null);
        assertNull(start.mError);
        assertEquals("starting", start.mResults.get(0));  // the polls before the target runs
        assertEquals("started", start.last());
        assertEquals("started", backend.cloudState("wsc-lions-1"));
        // Stopping answers with the new state, and the backend then holds that same state.
        assertEquals("stopped", call(a -> api.control(WowzaCloudTranscoderAPI.CONTROL_STOP, a)).last());
        assertEquals("stopped", backend.cloudState("wsc-lions-1"));

        // an unknown stream code or access token answers an error
        assertNotNull(call(a -> new WowzaCloudTranscoderAPI(null).getAccessToken("wsc-nobody", a)).mError);
        assertNotNull(call(new WowzaCloudTranscoderAPI("0123abcd")::getConfig).mError);
    }

    @Test
    public void pollingGivesUpAfterThirtySecondsOrAtAnErrorAndRequestsAreHttpsOnly() throws Exception {
        // a target nobody starts stays stopped: after 30 s of polls every 2 s the polling times out
        WowzaCloudTranscoderAPI api = new WowzaCloudTranscoderAPI(null);
        call(a -> api.getAccessToken("wsc-lions-1", a));
        Answers poll = new Answers();
        long began = System.currentTimeMillis();
        api.pollUntilStreamStarted(poll);
        // At most 45 one-second steps, so the test ends even if the timeout never fires; the
        // timeout itself must come only after more than 30 s have passed.
        for (int i = 0; i < 45 && poll.mError == null; i++) host.waitSeconds(1);
        assertEquals(TIMEOUT, poll.mError);
        assertTrue(System.currentTimeMillis() - began > 30000);
        assertTrue(poll.mResults.size() >= 10 && poll.mResults.stream().allMatch("starting"::equals));

        // a failing state request ends the polling at once
        Answers unknown = new Answers();
        // A token the backend does not know makes the first state request fail, so the error
        // arrives with no "starting" answer before it.
        new WowzaCloudTranscoderAPI("0123abcd").pollUntilStreamStarted(unknown);
        waitFor(() -> unknown.mError != null);
        assertEquals("An error occurred attempting to start the Wowza Cloud live stream.", unknown.mError);
        assertTrue(unknown.mResults.isEmpty());

        // a plain http address fails in the request itself; no answer comes back
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Answers plain = new Answers();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new AjaxRequest("http://api.cloud.lanteza.com/api/v2/token/stream_targets/wsc-lions-1/validate", plain).post());
        assertTrue(e.getCause() instanceof ClassCastException);
        // Settling lets any queued work run before the check that no answer was ever delivered.
        host.settle();
        assertFalse(plain.done());
    }

    /**
     * Starts one request and waits up to 10 s for a result or an error, then returns the Answers
     * even if neither came, so callers then see null from last() or a null error.
     */
    private Answers call(Consumer<Answers> request) throws InterruptedException {
        Answers answers = new Answers();
        request.accept(answers);
        waitFor(answers::done);
        return answers;
    }

    /** What a call answers, in order. */
    private static class Answers implements StringResultCallback, JSONResultCallback {
        /**
         * Callbacks may write from another thread while the test thread reads, hence the
         * copy-on-write list and the volatile error.
         */
        final List<Object> mResults = new CopyOnWriteArrayList<>();
        volatile String mError;

        @Override
        public void onSuccess(String result) { mResults.add(result); }

        @Override
        public void onSuccess(JSONObject result) { mResults.add(result); }

        @Override
        public void onError(String errorMessage) { mError = errorMessage; }

        Object last() { return mResults.isEmpty() ? null : mResults.get(mResults.size() - 1); }

        /**
         * Done at the first result or the error; for the auto start the test waits on its own
         * condition instead.
         */
        boolean done() { return mError != null || !mResults.isEmpty(); }
    }
}
