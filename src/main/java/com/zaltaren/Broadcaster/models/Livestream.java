/*
 * Holds one livestream's identity, title, optional description, scoreboard flag and start and end
 * times in Unix seconds, and turns time differences into HH:MM:SS countdown strings. Boxed field
 * types let each value be null, and the four-argument constructor leaves description and end time
 * unset. The countdown helpers subtract the current time in seconds from a target timestamp and
 * pass the difference to formatTime.
 */
package com.zaltaren.Broadcaster.models;

import android.util.Log;

public class Livestream {
    private String TAG = Livestream.class.getSimpleName();

    private String mIdent;
    private String mTitle;
    private String mDescription;
    private Boolean mScoreboardEnabled;
    /**
     * Unix seconds, compared against System.currentTimeMillis() / 1000.
     */
    private Long mLiveStartAt;
    private Long mLiveEndAt;

    /**
     * Leaves mDescription and mLiveEndAt null.
     */
    public Livestream(String ident, String title, Boolean scoreboardEnabled, Long liveStartAt) {
        this.mIdent = ident;
        this.mTitle = title;
        this.mScoreboardEnabled = scoreboardEnabled;
        this.mLiveStartAt = liveStartAt;
    }

    public Livestream(String ident, String title, String description, Long liveStartAt, Long liveEndAt, Boolean scoreboardEnabled) {
        this.mIdent = ident;
        this.mTitle = title;
        this.mDescription = description;
        this.mLiveStartAt = liveStartAt;
        this.mLiveEndAt = liveEndAt;
        this.mScoreboardEnabled = scoreboardEnabled;
    }

    // Setters
    public void setmIdent(String mIdent) {
        this.mIdent = mIdent;
    }

    public void setmLiveStartAt(Long mLiveStartAt) {
        this.mLiveStartAt = mLiveStartAt;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmLiveEndAt(Long mLiveEndAt) {
        this.mLiveEndAt = mLiveEndAt;
    }

    public void setmScoreboardEnabled(Boolean mScoreboardEnabled) {
        this.mScoreboardEnabled = mScoreboardEnabled;
    }

    // Getters
    public String getmIdent() {
        return mIdent;
    }

    public String getmDescription() {
        return mDescription;
    }

    public Boolean getmScoreboardEnabled() {
        return mScoreboardEnabled;
    }


    public Long getmLiveStartAt() {
        return mLiveStartAt;
    }

    public Long getmLiveEndAt() {
        return mLiveEndAt;
    }

    public String getmTitle() {
        return mTitle;
    }

    /**
     * The difference is cast to int before formatting; an end 90 seconds ahead gives "00:01:30",
     * and an end in the past gives null.
     */
    public String getTimeUntil(Long endTimestamp) {
        long currentTimestamp = this.getCurrentTimeInSeconds();
        return formatTime((int) (endTimestamp - currentTimestamp));
    }

    public String formattedTimeUntilLiveStart() {
        long startTimestamp = getmLiveStartAt();
        long currTimestamp = this.getCurrentTimeInSeconds();
        return formatTime((int) (startTimestamp - currTimestamp));
    }

    /**
     * Raw seconds until the start, negative once the start has passed, and -1 when no start time
     * is set.
     */
    public long timeUntilLiveStart() {
        long currTimestamp = this.getCurrentTimeInSeconds();

        if (getmLiveStartAt() != null) return getmLiveStartAt() - currTimestamp;
        return -1;
    }

    public void printLivestream() {
        Log.v(TAG, "+=+=+=+=+ LIVESTREAM +=+=+=+=+");
        Log.v(TAG, "Ident:              \t\t" + this.getmIdent());
        Log.v(TAG, "Title:              \t\t" + this.getmTitle());
        Log.v(TAG, "Description:        \t\t" + this.getmDescription());
        Log.v(TAG, "Scoreboard enabled: \t\t" + this.getmScoreboardEnabled());
        Log.v(TAG, "LiveStart at:       \t\t" + this.getmLiveStartAt());
        Log.v(TAG, "LiveEnd at:         \t\t" + this.getmLiveEndAt());
        Log.v(TAG, "+=+=+=+=+ LIVESTREAM +=+=+=+=+");
    }

    /* Helper functions */
    private long getCurrentTimeInSeconds() {
        return (System.currentTimeMillis() / 1000L);
    }

    /**
     * Returns null for zero or negative input; 3725 gives 1 hour, then 125 - 120 leaves 2 minutes
     * and 5 seconds, so "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
     */
    public String formatTime(int seconds) {
        if (seconds <= 0) return null;

        String formattedTime = "";
        int hours = seconds / 3600;
        seconds = seconds - (hours * 3600);
        int minutes = seconds / 60;
        seconds = seconds - (minutes * 60);

        // Each part is padded to two digits with a leading zero, but hours of 100 or more show
        // three digits.
        if (hours < 10) formattedTime += "0";
        formattedTime += hours + ":";

        if (minutes < 10) formattedTime += "0";
        formattedTime += minutes + ":";

        if (seconds < 10) formattedTime += "0";
        formattedTime += seconds;

        return formattedTime;
    }
}
