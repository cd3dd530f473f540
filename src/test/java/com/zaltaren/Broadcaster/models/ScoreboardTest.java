/*
 * The scoreboard is tested against a Screen activity that records the last JSON the scoreboard
 * hands it for display. shown() forces a redraw and returns that JSON, so the tests check
 * scoreboard state only through what would be drawn. Times are epoch seconds. One test checks
 * which incoming values may overwrite unsent local edits; the other checks the timer's arithmetic
 * through pause, resume, reset and adjustment.
 */
package com.zaltaren.Broadcaster.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltaren.Broadcaster.AppTest;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.controllers.CameraActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The scoreboard's rules: which values an update may replace, and the clock's arithmetic. */
public class ScoreboardTest extends AppTest {

    /** The camera screen as the scoreboard draws on it: it keeps what it was given. */
    public static class Screen extends CameraActivity {
        /**
         * The last JSON handed over for display, or null before any.
         */
        JSONObject mShown;

        @Override
        public void updateUIWithJSON(JSONObject json) {
            mShown = json;
        }
    }

    private Screen mScreen;
    private final Scoreboard mScoreboard = new Scoreboard();

    @Before
    public void screen() {
        // Only constructed: no lifecycle callbacks run, so the activity's own setup stays out of
        // the way.
        mScreen = Robolectric.buildActivity(Screen.class).get();
        // The test relies on the scoreboard drawing through this static.
        AppConfig.cameraActivity = mScreen;
    }

    @After
    public void close() {
        // Closes the listener that setupScoreboardSocket opens, so no test leaves one behind.
        mScoreboard.closeListener();
    }

    private JSONObject shown() throws Exception {
        // An empty update changes no value but still pushes the current state to the screen, and
        // idling the main looper runs that posted update.
        mScoreboard.updateWithJSON(new JSONObject());
        shadowOf(Looper.getMainLooper()).idle();
        return mScreen.mShown;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    @Test
    public void unsentLocalChangesKeepTheirValueButIncomingTimesAlwaysWin() throws Exception {
        mScoreboard.updateWithJSON(new JSONObject("{\"period\":1,\"home_score\":0,\"away_score\":0,"
                + "\"background_channel\":\"sb-lions-eagles\"}"));
        mScoreboard.setupScoreboardSocket();
        mScoreboard.modifyHomeScore(2);
        mScoreboard.setPeriod(3);
        mScoreboard.startTimer();
        // Local edits to home score and period survive, untouched away score takes 4, and the
        // incoming timer_start of 0 overrides the local startTimer.
        mScoreboard.updateWithJSON(new JSONObject("{\"period\":2,\"home_score\":5,\"away_score\":4,\"timer_start\":0}"));
        JSONObject shown = shown();
        assertEquals(2, shown.getInt("home_score"));
        assertEquals(3, shown.getInt("period"));
        assertEquals(4, shown.getInt("away_score"));
        assertEquals(0, shown.getLong("timer_start"));

        // Once sent, the local edits no longer shield the fields, so the next update's 5 and 2 are
        // shown.
        mScoreboard.updateEndpoint();  // sent: the server's values count again
        mScoreboard.updateWithJSON(new JSONObject("{\"period\":2,\"home_score\":5}"));
        assertEquals(5, shown().getInt("home_score"));
        assertEquals(2, shown().getInt("period"));
    }

    @Test
    public void clockKeepsItsElapsedTimeThroughPausesAndChanges() throws Exception {
        // Started 100 s ago and paused 40 s ago gives 60 s elapsed on a paused clock.
        mScoreboard.updateWithJSON(new JSONObject().put("timer_start", now() - 100).put("pause_start", now() - 40));
        assertFalse(mScoreboard.isTimerRunning());
        mScoreboard.startTimer();  // paused at 60 s: resumes there
        assertTrue(mScoreboard.isTimerRunning());
        // Resuming moves the start so that elapsed time stays 60 s: now − 60, with pause_start
        // cleared to 0.
        assertEquals(now() - 60, shown().getLong("timer_start"), 1);
        assertEquals(0, shown().getLong("pause_start"));

        mScoreboard.pauseTimer();
        assertFalse(mScoreboard.isTimerRunning());
        assertEquals(now(), shown().getLong("pause_start"), 1);

        mScoreboard.resetTimer();
        assertEquals(0, shown().getLong("timer_start"));
        assertEquals(0, shown().getLong("pause_start"));
        assertFalse(mScoreboard.isTimerRunning());

        // With both times at 0, adding 30 s makes a paused clock: pause_start = now and
        // timer_start = now − 30; then −10 leaves 20 s.
        mScoreboard.modifyTimerStart(30);  // no clock yet: a paused clock at 30 s
        mScoreboard.modifyTimerStart(-10);
        JSONObject shown = shown();
        assertEquals(20, shown.getLong("pause_start") - shown.getLong("timer_start"));
        assertEquals(now(), shown.getLong("pause_start"), 1);
        assertFalse(mScoreboard.isTimerRunning());
    }
}
