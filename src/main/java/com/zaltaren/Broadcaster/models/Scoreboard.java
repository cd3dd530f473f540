/*
 * Keeps a scoreboard's state on the device and syncs it with a backend both ways. Local edits
 * change wrapped values, mark them dirty and call valuesWereModified, which starts at most one
 * countdown thread; when the countdown ends, updateEndpoint turns the dirty values into key/string
 * pairs and sends them from a background task. Incoming server-sent events are decoded from base64
 * to JSON and passed to updateWithJSON, which copies the fields, rebuilds a JSON snapshot and
 * hands it to the camera activity on the UI thread. setupScoreboardSocket needs
 * mBackgroundChannel, which only updateWithJSON sets, and it is the only place that fills mVars;
 * until it runs, updateEndpoint has no variables to send.
 */
package com.zaltaren.Broadcaster.models;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.launchdarkly.eventsource.EventHandler;
import com.launchdarkly.eventsource.EventSource;
import com.launchdarkly.eventsource.MessageEvent;
import com.zaltaren.Broadcaster.config.AppConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Scoreboard {
    private String TAG = Scoreboard.class.getSimpleName();

    /**
     * The wrapper key is the name used for the value in uploads. Team names and the three flags
     * are plain fields that only incoming JSON sets, and they are never uploaded.
     */
    private DynamicScoreboardInt mPeriod = new DynamicScoreboardInt("period", 0);
    private String mHomeTeam = "HOM";
    private String mAwayTeam = "AWA";
    private DynamicScoreboardInt mHomeScore = new DynamicScoreboardInt("home_score", 0);
    private DynamicScoreboardInt mAwayScore = new DynamicScoreboardInt("away_score", 0);
    private DynamicScoreboardLong mTimerStart = new DynamicScoreboardLong("timer_start", 0L);
    private DynamicScoreboardLong mPauseStart = new DynamicScoreboardLong("pause_start", 0L);
    private boolean mIsStarted = false;
    private boolean mIsPaused = false;
    private boolean mIsVisible = false;
    private String mRecording = "never";

    /**
     * updateEndpoint only looks at variables in this list, and setupScoreboardSocket is the only
     * place that adds to it.
     */
    private ArrayList<DynamicScoreboardVariable> mVars = new ArrayList<>();              // Holds all DynamicScoreboardVariables

    /**
     * Empty until updateWithJSON reads "background_channel". While it is empty,
     * setupScoreboardSocket only logs.
     */
    private String mBackgroundChannel = "";  // Hint: Used for SSE
    private JSONObject mScoreboardJSON = null;

    /**
     * True while a countdown thread exists. It is volatile because updateEndpoint clears it on
     * that thread and valuesWereModified reads it.
     */
    private volatile boolean mTimerIsRunning = false;    // If the timer is running this will be true

    public Scoreboard() {}

    // Call this when the channel-key is recieved from backend.
    // This will setup the scoreboard and connect to the SSE channel
    public void setupScoreboardSocket() {

        if(!mBackgroundChannel.equals("")) {
            // Opening the scoreboard channel
            openListener(mBackgroundChannel);

            // Adding all variables to the scoreboard
            mVars.add(mPeriod);
            mVars.add(mHomeScore);
            mVars.add(mAwayScore);
            mVars.add(mTimerStart);
            mVars.add(mPauseStart);

        } else {
            Log.v(TAG,"Background channel needs to be set");
        }
    }

    /**
     * Adds a signed change, so a home score of 2 with modifyHomeScore(-1) becomes 1. The value is
     * then marked dirty and an upload is scheduled.
     */
    public void modifyHomeScore(int value) {
        mHomeScore.value = mHomeScore.value + value;
        mHomeScore.shouldUpdate();
        valuesWereModified(1);
    }
    public void modifyAwayScore(int value) {
        mAwayScore.value = mAwayScore.value + value;
        mAwayScore.shouldUpdate();
        valuesWereModified(1);
    }
    /**
     * Times are epoch seconds, and the elapsed time is now minus timer_start. Subtracting value
     * moves the start earlier, so the clock gains value seconds, and a negative value takes
     * seconds away.
     */
    public void modifyTimerStart(long value) {

        // If there is no start-time we will base it on the current time
        if(mTimerStart.value == 0L) {

            // With no clock yet, both fields are set to now, so the clock reads as paused at zero
            // before the shift. For example, now 1000 and value 30 give start 970 and pause 1000,
            // a paused clock showing 30 s.
            mTimerStart.value = System.currentTimeMillis()/1000L; // seconds
            mPauseStart.value = System.currentTimeMillis()/1000L; // seconds
        }

        // This both forwards and backwards since the value is decremented
        mTimerStart.value = mTimerStart.value - value;
        mTimerStart.shouldUpdate();
        mPauseStart.shouldUpdate();
        valuesWereModified(1);
    }

    /**
     * When resuming, the frozen elapsed time is pause minus start. For example, start 100 paused
     * at 160 is 60 s; resuming at 500 sets start to 440 so the clock continues from 60. Setting
     * pause back to 0 marks the clock as running.
     */
    public void startTimer() {

        // If we just want to start a new clock
        if(mTimerStart.value == 0L) {
            mTimerStart.value = System.currentTimeMillis()/1000L;
        } else {
            // Continue from previous value
            mTimerStart.value = (System.currentTimeMillis()/1000L) - (mPauseStart.value - mTimerStart.value);
        }
        mPauseStart.value = 0L;

        mTimerStart.shouldUpdate();
        mPauseStart.shouldUpdate();
        valuesWereModified(1);
    }

    public void pauseTimer() {

        // Only the pause moment is stored; the start stays, so pause minus start keeps the elapsed
        // time while the clock is stopped.
        mPauseStart.value = System.currentTimeMillis()/1000L;   // seconds
        mPauseStart.shouldUpdate();
        valuesWereModified(1);
    }

    public void resetTimer() {

        // With both at zero, isTimerRunning is false and the next startTimer begins a new clock at
        // now.
        mPauseStart.value = 0L;
        mTimerStart.value = 0L;

        mPauseStart.shouldUpdate();
        mTimerStart.shouldUpdate();
        valuesWereModified(1);
    }

    public void setPeriod(int val) {
        mPeriod.value = val;
        mPeriod.shouldUpdate();
        valuesWereModified(1);
    }

    public boolean isTimerRunning() {
        // The clock is running when it has a start and no pause is recorded.
        return (mPauseStart.value == 0 && mTimerStart.value != 0);
    }

    /** -- Updating data -- */

    private volatile int mTimerIterator; // Used for postponing update. 0: Do send, >0: Wait...
    // Synchronized with updateEndpoint and the countdown, so no change and no flag reset is lost
    private synchronized void valuesWereModified(int delaySeconds) {
        Log.v(TAG, "Values modified");

        // The counter only grows while it is below 3. One edit gives a 1 s wait, and three fast
        // edits give 3 s; later edits only add again once the countdown drops below 3.
        if(mTimerIterator < 3) {
            mTimerIterator += delaySeconds;
        }
        // Only one countdown thread runs at a time; later edits only raise the shared counter,
        // which stretches the wait.
        if(!mTimerIsRunning) {
            mTimerIsRunning = true;
            Thread timerThread = new Thread(new Runnable() {
                public void run() {
                    // The counter is checked once a second, so an edit during a sleep pushes the
                    // send back.
                    while (mTimerIterator > 0) {
                        System.out.println("Updating endpoint in: " + mTimerIterator);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        // The decrement locks the same monitor as valuesWereModified, so an
                        // increment and a decrement cannot interleave and lose a change.
                        synchronized (Scoreboard.this) {
                            mTimerIterator--;
                        }
                    }
                    // Runs on the countdown thread once the counter reaches zero.
                    updateEndpoint();
                }
            });
            timerThread.start();
        }
    }

    public synchronized void updateEndpoint() {
        // Clearing the flag first means the next edit after this point starts a new countdown.
        // Each dirty variable has its flag cleared and its value turned into a string keyed by
        // getKey.
        mTimerIsRunning = false;
        ArrayList<Pair<String,String>> mValuesToUpdate = new ArrayList<Pair<String,String>>();
        for(DynamicScoreboardVariable var : mVars) {
            if(var.needsUpdate()) {
                var.needsUpdate = false;
                // The type is taken from the class name with the prefix removed, so
                // DynamicScoreboardLong gives "Long". A subclass named any other way falls to
                // default and is not sent.
                String varType =  var.getClass().getSimpleName().replace("DynamicScoreboard",""); // Int, String, Long
                switch(varType) {
                    case "Int":
                        mValuesToUpdate.add(new Pair<>(var.getKey(), String.valueOf(((DynamicScoreboardInt)var).value)));
                        break;
                    case "String":
                        mValuesToUpdate.add(new Pair<>(var.getKey(), ((DynamicScoreboardString)var).value));
                        break;
                    case "Long":
                        mValuesToUpdate.add(new Pair<>(var.getKey(), String.valueOf(((DynamicScoreboardLong)var).value)));
                        break;
                    default:
                        break;
                }
            }
        }

        System.out.println("Values to update: ");
        for(Pair<String,String> pair : mValuesToUpdate) {
            System.out.println("\tFirst: " + pair.first);
            System.out.println("\tSecond: " + pair.second);
        }

        // A new list is built for each call and handed to the task, which makes the endpoint call
        // off the calling thread.
        new UpdateScoreboardTask(mValuesToUpdate).execute();
    }

    /**
     * A period or score from the server only replaces the local value when no local change is
     * waiting, so an unsent edit is not overwritten. Timer fields are always replaced and marked
     * dirty again, but this does not schedule an upload.
     */
    public synchronized void updateWithJSON(JSONObject json) throws JSONException {

        Log.v(TAG, json.toString());

        if(json.has("message")) {
            Log.v(TAG, "Scoreboard message recieved: " + json.getString("message"));
        }
        if(json.has("period")) {
            if(!mPeriod.needsUpdate())
                mPeriod.value = json.getInt("period");
        }
        if(json.has("home_team"))
            mHomeTeam = json.getString("home_team");
        if(json.has("away_team"))
            mAwayTeam = json.getString("away_team");
        if(json.has("home_score")) {
            if(!mHomeScore.needsUpdate())
                mHomeScore.value = json.getInt("home_score");
        }
        if(json.has("away_score")) {
            if(!mAwayScore.needsUpdate())
                mAwayScore.value = json.getInt("away_score");
        }
        if(json.has("timer_start")) {
            mTimerStart.value = json.getLong("timer_start");
            mTimerStart.shouldUpdate();
        }
        if(json.has("pause_start")) {
            mPauseStart.value = json.getLong("pause_start");
            mPauseStart.shouldUpdate();

        }
        if(json.has("background_channel")) {
            mBackgroundChannel = json.getString("background_channel");
        }

        if(json.has("is_started")) {
            mIsStarted = json.getBoolean("is_started");
        }
        if(json.has("is_paused")) {
            mIsPaused = json.getBoolean("is_paused");
        }
        if(json.has("visible")) {
            mIsVisible = json.getBoolean("visible");
        }
        // recording is nested under live_source. When it is absent, the previous value stays,
        // starting as "never".
        if(json.has("live_source")) {
            if(json.getJSONObject("live_source").has("recording")) {
                mRecording = json.getJSONObject("live_source").getString("recording");
            }
        }

        // The snapshot must be rebuilt before updateUIFromMembers, because the UI reads
        // mScoreboardJSON.
        createJSONFromMembers();
        Log.v(TAG, "Updated JSON data");
        Log.v(TAG, "New data: ");
        Log.v(TAG, String.valueOf(mPeriod.value));
        Log.v(TAG, mHomeTeam);
        Log.v(TAG, mAwayTeam);
        Log.v(TAG, String.valueOf(mHomeScore.value));
        Log.v(TAG, String.valueOf(mAwayScore.value));
        Log.v(TAG, String.valueOf(mTimerStart.value));
        Log.v(TAG, String.valueOf(mPauseStart.value));
        Log.v(TAG, mBackgroundChannel);

        updateUIFromMembers();
    }

    /**
     * Does nothing while there is no camera activity. The runnable reads mScoreboardJSON when it
     * runs on the UI thread, so it sees whatever snapshot is current then. Exceptions from the UI
     * update are recorded instead of thrown.
     */
    private void updateUIFromMembers() {
        if(AppConfig.cameraActivity != null) {
            AppConfig.cameraActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loads this scorebaord and adds it to the UI
                    try {
                        AppConfig.cameraActivity.updateUIWithJSON(mScoreboardJSON);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Unlike uploads, the snapshot includes team names, flags and a flat "recording" key. If a put
     * fails, mScoreboardJSON keeps the previous snapshot.
     */
    private void createJSONFromMembers() {
        try {
            JSONObject json = new JSONObject();
            json.put("period",mPeriod.value);
            json.put("home_team",mHomeTeam);
            json.put("away_team",mAwayTeam);
            json.put("home_score",mHomeScore.value);
            json.put("away_score",mAwayScore.value);
            json.put("timer_start",mTimerStart.value);
            json.put("pause_start",mPauseStart.value);
            json.put("is_started", mIsStarted);
            json.put("is_paused", mIsPaused);
            json.put("visible", mIsVisible);
            json.put("recording", mRecording);

            mScoreboardJSON = json;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /** -- SSE Subscription method -- */

    private EventSource source;
    /**
     * One handler serves the whole object. source is built on the first openListener call.
     */
    private SSEHandler sseHandler = new SSEHandler();

    void openListener() {
        openListener(mBackgroundChannel);
    }

    /**
     * The URI is the pubsub domain plus "/sub/" plus the channel, and reconnects wait 300 ms.
     * Because source is built only once, a later call with a different channel starts the existing
     * source on its first URI.
     */
    synchronized void openListener(String channel) {
        Log.v(TAG,"Opening SSE-listener");
        URI uri = null;
        try {
            uri = new URI(AppConfig.pubsubDomain() + "/sub/" + channel);
        }  catch (URISyntaxException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (source == null) {
            source = new EventSource.Builder(sseHandler, uri).build();
            source.setReconnectionTimeMs(300);
        }
        source.start();
    }

    /**
     * Closing runs on a new thread, off the caller's thread. source is not cleared, so a later
     * openListener reuses the same object.
     */
    void closeListener(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (source != null) {
                    source.close();
                }
            }
        });
        thread.start();
    }

    private class SSEHandler implements EventHandler {
        private String TAG = SSEHandler.class.getSimpleName();
        @Override
        public void onOpen() {
            Log.v(TAG+".Open","Connected");
            Log.v(TAG+".Open",source.getState().toString());
            Log.v(TAG+".Open",source.getUri().toString());
        }

        @Override
        public void onMessage(String event, MessageEvent messageEvent) {
            // Event data is base64 text of a JSON object.
            String m = messageEvent.getData();
            Log.v(TAG+".Message",event);
            Log.v(TAG+".Message",messageEvent.getLastEventId());
            Log.v(TAG+".Message",m);

            // m is base64 encoded string
            String strData = new String(Base64.decode(m, Base64.DEFAULT), StandardCharsets.UTF_8);

            try {
                JSONObject json = new JSONObject(strData);
                // A JSON object with a "message" key shows a popup when the text is not empty, and
                // its other keys are not applied to the scoreboard.
                if(json.has("message")) {
                    if(AppConfig.cameraActivity != null) {
                        if(!json.getString("message").equals(""))
                            AppConfig.cameraActivity.displayInfoPopup(json.getString("message"));
                    }
                    return; // Since the message won't be part of ScoreboardJSON
                }

                // This will update all local values
                updateWithJSON(json);

            } catch (JSONException e) {
                // Not valid JSON: just check the message for "ajaxHelper"
                if(strData.contains("ajaxHelper")) {
                    // For text with "ajaxHelper" that is not JSON, only the part between the first
                    // two single quotes is kept, so "ajaxHelper('abc')" becomes "abc".
                    strData = strData.substring(strData.indexOf("\'")+1);
                    strData = strData.substring(0,strData.indexOf("\'"));
                    System.out.println(strData);
                }
            }
            Log.v(TAG+".Message",strData);
        }

        @Override
        public void onComment(String comment) {
            Log.v(TAG+".Comment",comment);
        }

        @Override
        public void onError(Throwable t) {
            Log.v(TAG+".Error",t.getMessage() + "");
        }

        @Override
        public void onClosed() {
            Log.v(TAG+".Closed","Closed SSE");
        }
    }

    /** -- Scoreboard Variable types -- */
    private class DynamicScoreboardVariable {
        /**
         * Dirty flag: shouldUpdate sets it and only updateEndpoint clears it. While it is set,
         * updateWithJSON leaves period and score values alone.
         */
        private boolean needsUpdate;
        private String mKey;

        boolean needsUpdate() {
            return needsUpdate;
        }
        /** Indicates that this variable wants to be updated to the endpoint.
         *  Often linked to the variable being modified */
        void shouldUpdate() {
            needsUpdate = true;
        }
        DynamicScoreboardVariable(String key) {
            mKey = key;
        }

        String getKey() {
            return mKey;
        }
    }
    private class DynamicScoreboardInt extends DynamicScoreboardVariable {
        protected int value;
        DynamicScoreboardInt(String key, int value) {
            super(key);
            this.value = value;
        }
    }
    private class DynamicScoreboardLong extends DynamicScoreboardVariable {
        protected long value;
        DynamicScoreboardLong(String key ,long value) {
            super(key);
            this.value = value;
        }
    }
    private class DynamicScoreboardString extends DynamicScoreboardVariable {
        protected String value;
        DynamicScoreboardString(String key ,String value) {
            super(key);
            this.value = value;
        }
    }


    /**
     * Static, so the task holds no reference to the Scoreboard. Its payload is fixed when it is
     * created and sent once from the AsyncTask background thread.
     */
    private static class UpdateScoreboardTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Pair<String,String>> data; // data to send
        /**
         *
         * @param data the values to send with setScoreboard
         */
        UpdateScoreboardTask(ArrayList<Pair<String,String>> data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AppConfig.API_ENDPOINT.scoreboardEndpoint.setScoreboard(data);
            return null;
        }
    }
}
