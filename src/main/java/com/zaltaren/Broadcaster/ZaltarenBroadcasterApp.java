/*
 * Keeps static references to the Application object and its application context so that static
 * helpers can reach resources without being handed a Context. Both references are assigned in
 * onCreate, and a tablet flag is stored for whatever code calls setIsTablet.
 */
package com.zaltaren.Broadcaster;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ZaltarenBroadcasterApp extends Application {
    @SuppressLint("StaticFieldLeak")
    private static ZaltarenBroadcasterApp instance;
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static boolean isTablet=false;

    @Override
    public void onCreate() {
        // Init App reference
        instance = this;

        // Init App Context
        context = getApplicationContext();

        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any RuntimeException from the framework's configuration handling is recorded in
        // Crashlytics and swallowed rather than crashing the app.
        try {
            super.onConfigurationChanged(newConfig);
        }catch(RuntimeException e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Returns the Application Context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Returns the Application instance
     */
    public static ZaltarenBroadcasterApp getInstance() {
        return instance;
    }

    public static boolean deviceIsTablet(){
        return isTablet;
    }

    public static boolean isPortrait(){
        // Goes by the current width in dp, not the reported orientation. For example, 411 dp gives
        // true and 800 dp gives false.
        return (context.getResources().getConfiguration().screenWidthDp < 500);
    }

    public static void setIsTablet(boolean tablet){
        isTablet = tablet;
    }
}
