/*
 * Reads and writes one private SharedPreferences file for this app. It stores plain strings by
 * key, plus one Livestream serialised with Gson under the key "livestream". Writes use apply(), so
 * they are visible to reads at once while the disk write finishes in the background.
 */
package com.zaltaren.Broadcaster.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.models.Livestream;

public class KeyValueDB {

    private static String PREF_NAME = "zaltaren_broadcaster_prefs";
    /**
     * Captured when the instance is built, so the application context must already exist at that
     * point.
     */
    private Context context = ZaltarenBroadcasterApp.getContext();

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getValueByKey(String key) {
        // A missing key returns an empty string, not null.
        return getPrefs().getString(key, "");
    }

    public void setValueByKey(String key, String input) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key,input);
        editor.apply();
    }

    public Livestream getLivestream() {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        String json =  getPrefs().getString("livestream", "");
        // When nothing is stored, the empty default is parsed, and Gson returns null for empty
        // input.
        return gson.fromJson(json,Livestream.class);
    }

    public void clearLivestream() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("livestream");
        editor.apply();
    }

    public void setLivestream(Livestream ls) {
        // A null argument is ignored and leaves any stored livestream in place, so clearLivestream
        // is the way to remove it.
        if (ls != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            Gson gson = new Gson();
            ls.printLivestream();
            String json = gson.toJson(ls);
            System.out.println(json);
            editor.putString("livestream", json);
            editor.apply();
        }
    }
}
