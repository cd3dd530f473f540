/*
 * Keeps the current live source's stream settings and its Livestream in memory and mirrors them to
 * a KeyValueDB. updateWithJSON merges a server JSON object into the fields, logs the result with
 * the license key removed, starts or hides scoreboard handling, and on success persists everything
 * through saveData. syncLiveSourceWithSavedData and setmLivestreamFromDB go the other way,
 * reloading the fields from the same stored keys. Scoreboard loading runs in GetScoreboardTask,
 * which works on the shared AppConfig.LIVE_SOURCE instance rather than on the object that started
 * it.
 */
package com.zaltaren.Broadcaster.models;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.KeyValueDB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LiveSource {
    private String TAG = LiveSource.class.getSimpleName();

    private String mIdent = null;
    private String mStreamName = null;
    private String mStreamHost = null;
    private String mStreamAppName = null;
    private String mRecording = null;
    private String mScoreboardBehavior = null;
    private String mDepartment = null;
    private String mGoCoderLicenseKey = null;

    private Livestream mLivestream = null;

    /**
     * Null until GetScoreboardTask finishes its first successful load; the task writes it on
     * AppConfig.LIVE_SOURCE.
     */
    public Scoreboard scoreboard = null;
    /**
     * Keys written in saveData must match the keys read in syncLiveSourceWithSavedData, or values
     * are lost on reload.
     */
    private KeyValueDB db = new KeyValueDB();

    /**
     * False when no livestream has been set or loaded.
     */
    public boolean scoreboardEnabled() {
        return (mLivestream != null && mLivestream.getmScoreboardEnabled());
    }

    /**
     * Returns true only when json is non-null and every step completed without an exception; the
     * fields are saved only in that case.
     */
    public boolean updateWithJSON(JSONObject json) {
        boolean success = false;

        if (json != null) {
            try {
                // Keys missing from the JSON keep their current value, so {"stream_host": "x"}
                // changes only mStreamHost.
                if (json.has("id")) mIdent = json.getString("id");
                if (json.has("stream_name")) mStreamName = json.getString("stream_name");
                if (json.has("stream_host")) mStreamHost = json.getString("stream_host");
                if (json.has("stream_app_name"))
                    mStreamAppName = json.getString("stream_app_name");
                if (json.has("recording")) mRecording = json.getString("recording");
                // The JSON key is spelled "scoreboard_behaviour", but saveData stores it under
                // "scoreboard_behavior".
                if (json.has("scoreboard_behaviour"))
                    mScoreboardBehavior = json.getString("scoreboard_behaviour");
                if (json.has("department")) mDepartment = json.getString("department");
                if (json.has("go_coder_license_key"))
                    mGoCoderLicenseKey = json.getString("go_coder_license_key");

                // The livestream is touched only when the nested object has a non-null
                // scoreboard_enabled; if "livestream" is not an object, getJSONObject throws and
                // the method returns false.
                if (json.has("livestream") && !json.getJSONObject("livestream").isNull("scoreboard_enabled")) {
                    JSONObject livestreamJSON = json.getJSONObject("livestream");
                    // The first time a Livestream is created, later updates change the existing
                    // object in place; a missing ident, title or timestamp key throws
                    // JSONException.
                    if (mLivestream == null)
                        mLivestream = new Livestream(
                                livestreamJSON.getString("ident"),
                                livestreamJSON.getString("title"),
                                livestreamJSON.getBoolean("scoreboard_enabled"),
                                livestreamJSON.getLong("live_start_at_timestamp"));
                    else {
                        mLivestream.setmIdent(livestreamJSON.getString("ident"));
                        mLivestream.setmTitle(livestreamJSON.getString("title"));
                        mLivestream.setmScoreboardEnabled(livestreamJSON.getBoolean("scoreboard_enabled"));
                        mLivestream.setmLiveStartAt(livestreamJSON.getLong("live_start_at_timestamp"));
                    }
                }

                Log.v(TAG, "Livesource data:");
                // Keep the license key out of the log
                JSONObject loggedJSON = new JSONObject(json.toString());
                loggedJSON.remove("go_coder_license_key");
                Log.v(TAG, loggedJSON.toString());

                // These log AppConfig.LIVE_SOURCE rather than this instance. Log.v throws
                // NullPointerException on a null message, so each field is logged with + "".
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmIdent() + "");
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmStreamName() + "");
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmStreamHost() + "");
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmStreamAppName() + "");
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmRecording() + "");
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmScoreboardBehavior() + "");
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmDepartment() + "");
                Log.v(TAG, AppConfig.LIVE_SOURCE.getmGoCoderLicenseKey() != null ? "go_coder_license_key: set" : "null");
                if (AppConfig.LIVE_SOURCE.getmLivestream() != null) {
                    Log.v(TAG, "\tLivestream:");
                    Log.v(TAG, "\t" + AppConfig.LIVE_SOURCE.getmLivestream().getmIdent());
                    Log.v(TAG, "\t" + AppConfig.LIVE_SOURCE.getmLivestream().getmTitle());
                    Log.v(TAG, "\t" + AppConfig.LIVE_SOURCE.getmLivestream().getmDescription());
                    Log.v(TAG, "\t" + AppConfig.LIVE_SOURCE.getmLivestream().getmLiveStartAt());
                    Log.v(TAG, "\t" + AppConfig.LIVE_SOURCE.getmLivestream().getmLiveEndAt());
                    Log.v(TAG, "\t" + AppConfig.LIVE_SOURCE.getmLivestream().getmScoreboardEnabled());

                    // Load the score board if enabled
                    if (mLivestream.getmScoreboardEnabled()) {
                        AppConfig.LIVE_SOURCE.loadScoreboard();

                        if (AppConfig.cameraActivity != null && !ZaltarenBroadcasterApp.isPortrait())
                            AppConfig.cameraActivity.showScoreboardControls();
                    }
                    // Hide controls if score board is disabled
                    else if (AppConfig.cameraActivity != null)
                        AppConfig.cameraActivity.hideScoreboardControls();
                }

                // An exception before this line leaves any fields already assigned changed in
                // memory but skips saveData, so the stored values keep their old state.
                success = true;
            } catch (Exception e) {
                // Log error
                FirebaseCrashlytics.getInstance().recordException(e);

                // Log exception
                e.printStackTrace();
            }
        }

        if (success) {
            // After saving, the livestream is read back from the db, so the in-memory object is
            // whatever the store returns.
            saveData();
            mLivestream = db.getLivestream();
        }

        return success;
    }

    /**
     * Writes every field, including nulls; "scoreboard_behavior" and "gocoder_license_key" differ
     * from the JSON key names.
     */
    private void saveData() {
        System.out.println("---> saveData()");
        db.setValueByKey("ident", mIdent);
        db.setValueByKey("stream_name", mStreamName);
        db.setValueByKey("stream_host", mStreamHost);
        db.setValueByKey("stream_app_name", mStreamAppName);
        db.setValueByKey("recording", mRecording);
        db.setValueByKey("scoreboard_behavior", mScoreboardBehavior);
        db.setValueByKey("department", mDepartment);
        db.setValueByKey("gocoder_license_key", mGoCoderLicenseKey);
        db.setLivestream(mLivestream);
    }

    /**
     * Clears the stored livestream first, then saveData writes the current in-memory fields and
     * livestream back to the db.
     */
    public void clearData() {
        db.clearLivestream();
        saveData();
    }

    /**
     * Each field is overwritten even when the db returns null for its key; the check only controls
     * printing, and the license key value is never printed. mLivestream is not touched here.
     */
    public void syncLiveSourceWithSavedData() {
        System.out.println("---> syncLiveSourceWithSavedData()");
        if ((mIdent = db.getValueByKey("ident")) != null)
            System.out.println(mIdent);

        if ((mStreamName = db.getValueByKey("stream_name")) != null)
            System.out.println(mStreamName);

        if ((mStreamHost = db.getValueByKey("stream_host")) != null)
            System.out.println(mStreamHost);

        if ((mStreamAppName = db.getValueByKey("stream_app_name")) != null)
            System.out.println(mStreamAppName);

        if ((mRecording = db.getValueByKey("recording")) != null)
            System.out.println(mRecording);

        if ((mScoreboardBehavior = db.getValueByKey("scoreboard_behavior")) != null)
            System.out.println(mScoreboardBehavior);

        if ((mDepartment = db.getValueByKey("department")) != null)
            System.out.println(mDepartment);

        if ((mGoCoderLicenseKey = db.getValueByKey("gocoder_license_key")) != null)
            System.out.println("gocoder_license_key: set");
    }

    public String getmIdent() {
        return this.mIdent;
    }

    public String getmStreamName() {
        return this.mStreamName;
    }

    public String getmStreamHost() {
        return this.mStreamHost;
    }

    public String getmStreamAppName() {
        return this.mStreamAppName;
    }

    public String getmRecording() {
        return this.mRecording;
    }

    public String getmScoreboardBehavior() {
        return this.mScoreboardBehavior;
    }

    public String getmDepartment() {
        return this.mDepartment;
    }

    public String getmGoCoderLicenseKey() {
        return this.mGoCoderLicenseKey;
    }

    public void setmIdent(String mIdent) {
        this.mIdent = mIdent;
    }

    public void setmStreamName(String mStreamName) {
        this.mStreamName = mStreamName;
    }

    public void setmStreamHost(String mStreamHost) {
        this.mStreamHost = mStreamHost;
    }

    public void setmStreamAppName(String mStreamAppName) {
        this.mStreamAppName = mStreamAppName;
    }

    public void setmRecording(String mRecording) {
        this.mRecording = mRecording;
    }

    public void setmScoreboardBehavior(String mScoreboardBehavior) {
        this.mScoreboardBehavior = mScoreboardBehavior;
    }

    public void setmDepartment(String mDepartment) {
        this.mDepartment = mDepartment;
    }

    public void setmGoCoderLicenseKey(String mGoCoderLicenseKey) {
        this.mGoCoderLicenseKey = mGoCoderLicenseKey;
    }

    public Livestream getmLivestream() {
        return mLivestream != null ? mLivestream : null;
    }

    /**
     * Unlike the string setters, which change only memory until saveData runs, this writes to the
     * db at once.
     */
    public void setmLivestream(Livestream mLivestream) {
        this.mLivestream = mLivestream;
        saveLivestreamToDB(mLivestream);
    }

    // Scoreboard Getter/Setter
    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    /**
     * Returns at once; the result is handled later in GetScoreboardTask.onPostExecute.
     */
    public void loadScoreboard() {
        new GetScoreboardTask().execute();
    }

    /**
     * Does nothing but print "Failure" when no scoreboard has been loaded.
     */
    public void closeSSEConnection() {
        Log.v(TAG, "Closing SSE-Connection... ");

        if (scoreboard != null) {
            System.out.print("Success");
            scoreboard.closeListener();
        } else System.out.print("Failure");
    }

    public void setmLivestreamFromDB() {
        this.mLivestream = db.getLivestream();
    }

    public Livestream getLivestreamFROMDB() {
        Log.v(TAG + ".DB", "Getting livestream from DB");
        return db.getLivestream();
    }

    public void clearLivestreamFromDB() {
        Log.v(TAG + ".DB", "Cleared livestream in DB");
        db.clearLivestream();
    }

    private void saveLivestreamToDB(Livestream ls) {
        Log.v(TAG + ".DB", "Saved livestream to livesource");
        db.setLivestream(ls);
    }

    /**
     * Takes Unix seconds and returns day/month and 24-hour time in the device's default time zone,
     * e.g. 90061 gives ("02/01", "01:01") when that zone is UTC.
     */
    public Pair<String, String> formatTStoDate(long ts) {
        Date date = new Date(ts * 1000);

        // Locale.ROOT fixes the digit style; it does not change the time zone.
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM", Locale.ROOT);
        SimpleDateFormat simpleTime = new SimpleDateFormat("HH:mm", Locale.ROOT);

        return new Pair<String, String>(simpleDate.format(date), simpleTime.format(date));
    }

    // Async class for acquiring a scoreboard
    private static class GetScoreboardTask extends AsyncTask<Void, Void, Pair<Integer, String>> {
        private String TAG = GetScoreboardTask.class.getSimpleName();
        /**
         * Holds the last parsed reply; only onPostExecute sets and reads it.
         */
        private JSONObject json;

        /**
         * Runs on a background thread, so the blocking endpoint call stays off the main thread.
         */
        @Override
        protected Pair<Integer, String> doInBackground(Void... params) {
            Log.v(TAG, "Getting scoreboard..");
            return AppConfig.API_ENDPOINT.scoreboardEndpoint.getScoreboard();
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            // Runs on the main thread with the pair returned by doInBackground; only the body in
            // result.second is used.
            Log.v(TAG, result.second);

            try {
                this.json = new JSONObject(result.second);

                // On the first load the scoreboard is created, filled from the reply and then
                // given its socket; on later loads the listener is reopened before the values are
                // updated.
                if (AppConfig.LIVE_SOURCE.scoreboard == null) {
                    AppConfig.LIVE_SOURCE.scoreboard = new Scoreboard();

                    // Find the values from the json-resobject
                    AppConfig.LIVE_SOURCE.scoreboard.updateWithJSON(json);

                    // Setup the event listener
                    AppConfig.LIVE_SOURCE.scoreboard.setupScoreboardSocket();
                } else {
                    AppConfig.LIVE_SOURCE.scoreboard.openListener();

                    // Set the scoreboard values from the json-resobject
                    AppConfig.LIVE_SOURCE.scoreboard.updateWithJSON(json);
                }
            } catch (Exception e) {
                // Log error
                FirebaseCrashlytics.getInstance().recordException(e);

                // Log error in console
                e.printStackTrace();
            }
        }
    }
}
