/*
 * Holds the API session state: login flag, key, domain, channel name, stream and bitrate settings
 * JSON, and a domain list. It also owns one instance of each endpoint helper. saveData writes the
 * fields as strings into KeyValueDB, syncWithSavedData reads them back and restores the AppConfig
 * environment, and clearData blanks the fields and then saves. The domain list lives only in
 * memory and is never saved. parseUrlParams builds the parameter string that AuthEndpoint turns
 * into request bodies.
 */
package com.zaltaren.Broadcaster.api;

import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.KeyValueDB;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiEndpoint {

    /**
     * Each ApiEndpoint creates its own endpoint helpers. These fields are public, so callers reach
     * the helpers directly through this object.
     */
    public AuthEndpoint authEndpoint        = new AuthEndpoint();
    public LiveSourceEndpoint liveSourceEndpoint        = new LiveSourceEndpoint();
    public ScoreboardEndpoint scoreboardEndpoint        = new ScoreboardEndpoint();

    private KeyValueDB db                   = new KeyValueDB();

    /**
     * Boxed Boolean that stays null until setLoggedIn or syncWithSavedData assigns it. saveData
     * calls toString on it, so it must be set before saving.
     */
    private Boolean mLoggedIn;
    private String mApiKey;
    private String mDomain;
    private String mChannelName;
    /**
     * Both settings objects start empty so saveData can serialize them. clearData empties them in
     * place instead of replacing them.
     */
    private JSONObject mStreamSettings      = new JSONObject();
    private JSONObject mBitrateSettings      = new JSONObject();
    private JSONArray mDomainList;


    public void setDomainList(JSONArray jsonArray){
        this.mDomainList = jsonArray;
    }

    public JSONArray getDomainList(){
        return this.mDomainList;
    }

    public void setDomain(String domain) { this.mDomain = domain; }

    public String getDomain() { return this.mDomain; }

    public void setApiKey(String apiKey) { this.mApiKey = apiKey; }

    public String getApikey() { return this.mApiKey; }

    public void setChannelName(String channelName) { this.mChannelName = channelName; }

    public String getChannelName() { return this.mChannelName; }


    public void setLoggedIn(Boolean loggedIn) { this.mLoggedIn = loggedIn; }

    public Boolean isLoggedIn() { return this.mLoggedIn; }

    public void setmStreamSettings(JSONObject streamSettings) { this.mStreamSettings = streamSettings; }

    public void setBitrateSettings(JSONObject bitrateSettings) { this.mBitrateSettings = bitrateSettings; }

    public JSONObject getBitrateSettings() { return this.mBitrateSettings; }

    public JSONObject getmStreamSettings() { return this.mStreamSettings; }

    // PUBLIC METHODS

    public String parseUrlParams(List<Pair<String, String>> UrlParams){
        // A null list returns null, which writeFormBody turns into an empty body.
        String output = null;

        if(UrlParams != null) {

            StringBuilder sb = new StringBuilder();
            sb.append("?");

            try {
                for (Pair<String, String> pair : UrlParams) {
                    // Only the value is URL-encoded; keys are appended as given. For [("email","a
                    // b"),("uid","7")], the builder holds "?email=a+b&uid=7&".
                    sb.append(pair.first.concat("=").concat(URLEncoder.encode(pair.second,"UTF-8")).concat("&"));
                }

            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

            // Drops the last character. That is the trailing '&' (giving "?email=a+b&uid=7"), or
            // for an empty list the lone '?', which leaves "".
            output = sb.toString().substring(0, sb.length() - 1);

        }
        return output;
    }

    public void saveData(){
        System.out.println("---> saveData()");

        db.setValueByKey("api_key", this.mApiKey);
        db.setValueByKey("domain", this.mDomain);
        // The environment is stored by its enum name, which syncWithSavedData maps back through
        // its switch.
        db.setValueByKey("environment", AppConfig.getEnvironment().toString());

        db.setValueByKey("channel_name", this.mChannelName);

        db.setValueByKey("stream_settings", this.mStreamSettings.toString());
        db.setValueByKey("bitrate_settings", this.mBitrateSettings.toString());


        // After clearData this stores "false". Settings cleared by clearData are stored as "{}",
        // not "".
        db.setValueByKey("logged_in", this.mLoggedIn.toString());
    }

    public void syncWithSavedData(){
        System.out.println("---> syncWithSavedData()");

        // The assignment happens even when the stored value is null, so a missing key overwrites
        // the field with null. The null check only controls the log line.
        if((mApiKey = db.getValueByKey("api_key")) != null){
            System.out.println(this.mApiKey);
        }
        if((mDomain = db.getValueByKey("domain")) != null){
            System.out.println(this.mDomain);
        }

        // A stored empty string leaves AppConfig's current environment unchanged.
        if(!db.getValueByKey("environment").equals("")) {

            switch(db.getValueByKey("environment")){
                case "DEVELOPMENT":
                    AppConfig.setEnvironment(AppConfig.ENVIRONMENT.DEVELOPMENT);
                    break;
                case "STAGING":
                    AppConfig.setEnvironment(AppConfig.ENVIRONMENT.STAGING);
                    break;
                // Any stored name other than DEVELOPMENT or STAGING, including "PRODUCTION",
                // selects PRODUCTION.
                default:
                    AppConfig.setEnvironment(AppConfig.ENVIRONMENT.PRODUCTION);
                    break;
            }
            System.out.println(AppConfig.getEnvironment());
        }

        if((mChannelName = db.getValueByKey("channel_name")) != null){
            System.out.println(this.mChannelName);
        }

        if(!db.getValueByKey("stream_settings").equals("")) {
            try {
                // If parsing fails, the previous settings object is kept and the error is
                // recorded. Stored "{}" parses to an empty object.
                mStreamSettings = new JSONObject(db.getValueByKey("stream_settings"));
            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            System.out.println(mStreamSettings.toString());
        }

        if(!db.getValueByKey("bitrate_settings").equals("")) {
            try {
                mBitrateSettings = new JSONObject(db.getValueByKey("bitrate_settings"));
            }catch(Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }


        if(db.getValueByKey("logged_in") != null) {
            // Boolean.valueOf is true only for "true", ignoring case; any other stored text gives
            // false.
            mLoggedIn = Boolean.valueOf(db.getValueByKey("logged_in"));
            System.out.println(mLoggedIn);
        }else{
            // With no stored value, the user is treated as logged out.
            mLoggedIn = false;
        }
    }

    public void clearData(){
        System.out.println("---> clearData()");
        this.mLoggedIn = false;
        this.mApiKey = "";
        this.mDomain = "";
        this.mChannelName = "";

        // Removes the first key repeatedly until the object is empty. Because the same object is
        // kept, anyone holding the result of getmStreamSettings or getBitrateSettings sees it
        // emptied too.
        while(mStreamSettings.length() > 0) {
            mStreamSettings.remove(mStreamSettings.keys().next());
        }
        while(mBitrateSettings.length() > 0) {
            mBitrateSettings.remove(mBitrateSettings.keys().next());
        }

        // Persists the blanked fields so that a later syncWithSavedData restores the logged-out
        // state.
        this.saveData();
    }


}
