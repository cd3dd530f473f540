/*
 * A popup for setting the game clock with a minute picker (0–99) and a second picker (0–59).
 * initialize must run before openPopup, which seeds both pickers, since the pickers are null until
 * then. Reset zeroes the pickers and hands the reset to the camera activity. Continue turns the
 * picked time into a timer start timestamp, pushes it to the live scoreboard and its endpoint, and
 * switches the timer button to a pause icon.
 */
package com.zaltaren.Broadcaster.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.ui.CameraUIButton;
import com.zaltaren.Broadcaster.ui.CustomNumberPicker;

import org.json.JSONObject;

public class TimeDisplayController extends CustomPopup {
    private CustomNumberPicker nmp = null;
    private CustomNumberPicker nsp = null;

    public TimeDisplayController(Context context) {
        super(context);
    }

    public TimeDisplayController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeDisplayController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(View v) {
        super.initialize();
        nmp = v.findViewById(R.id.minute_number_picker);
        nmp.setMinValue(0);
        nmp.setMaxValue(99);
        // Minutes stop at 0 and 99, while seconds wrap, so scrolling past 59 returns to 0.
        nmp.setWrapSelectorWheel(false);
        nsp = v.findViewById(R.id.second_number_picker);
        nsp.setMinValue(0);
        nsp.setMaxValue(59);
        nsp.setWrapSelectorWheel(true);

        final CameraUIButton resetButton = v.findViewById(R.id.reset_timer_button);
        resetButton.setPrimaryColor(getResources().getColor(R.color.colorZaltaRenRed));
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nmp.setValue(0);
                nsp.setValue(0);
                AppConfig.cameraActivity.resetTimer();
                closePopup();
            }
        });

        final CameraUIButton continueButton = v.findViewById(R.id.continue_timer_button);
        continueButton.setPrimaryColor(getResources().getColor(android.R.color.holo_orange_light));
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final JSONObject json = new JSONObject();
                try {
                    json.put("pause_start", 0);
                    // timer_start is now minus the picked time in seconds; e.g. at 1,000,000 s
                    // with 12:30 picked, 750 s are subtracted, giving 999,250, so now minus
                    // timer_start equals the picked 12:30.
                    json.put("timer_start", (System.currentTimeMillis() / 1000) - ((nmp.getValue() * 60) + nsp.getValue()));
                    AppConfig.LIVE_SOURCE.scoreboard.updateWithJSON(json);
                    AppConfig.LIVE_SOURCE.scoreboard.updateEndpoint();
                    // Any exception while building or sending the update is recorded, and the
                    // popup still closes.
                    AppConfig.cameraActivity.mTimeDisplayButton.setButtonIcon(android.R.drawable.ic_media_pause);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                closePopup();
            }
        });


    }

    /**
     * m and s are applied after the superclass opens the popup, so the pickers show the caller's
     * time instead of the last values.
     */
    public void openPopup(int m, int s) {
        super.openPopup();
        nmp.setValue(m);
        nsp.setValue(s);
    }

    @Override
    public void closePopup() {
        super.closePopup();
    }
}
