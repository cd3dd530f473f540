/*
 * Lets the user set a period number with a counter in a popup and then hands it to the camera
 * activity. openPopup(int) loads a value into the counter, the minus and plus buttons change it,
 * and the set button passes it to AppConfig.cameraActivity and closes the popup. initialize(View)
 * must run before openPopup, because the counter is created there.
 */
package com.zaltaren.Broadcaster.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.ui.CameraUIButton;
import com.zaltaren.Broadcaster.ui.CustomCounter;

/**
 * PeriodController
 *
 * Hanterar en vy där man ställer in period(t)
 */
public class PeriodController extends CustomPopup {

    private CameraUIButton mIncrementPeriodButton = null, mDecreasePeriodButton = null, mSetPeriodButton = null;
    private TextView mPeriodControllerLabel = null;
    private CustomCounter mPeriodCounter = null;

    public PeriodController(Context context) {
        super(context);
    }

    public PeriodController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeriodController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize(View v) {
        super.initialize();

        mIncrementPeriodButton = v.findViewById(R.id.increment_period_button);

        mDecreasePeriodButton = v.findViewById(R.id.decrease_period_button);

        mSetPeriodButton = v.findViewById(R.id.set_period_button);

        mPeriodControllerLabel = v.findViewById(R.id.period_controller_label);
        mPeriodCounter = new CustomCounter(mPeriodControllerLabel, false);

        mDecreasePeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The minus button does nothing at 1, so the period cannot drop below 1: from 2,
                // one press gives 1, and further presses keep it at 1. The plus button has no
                // upper limit here.
                if(mPeriodCounter.getTS() > 1L)
                    mPeriodCounter.decreaseTS(false);
            }
        });

        mIncrementPeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPeriodCounter.increaseTS(false);
            }
        });

        mSetPeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppConfig.cameraActivity != null)
                    AppConfig.cameraActivity.setPeriod((int)mPeriodCounter.getTS());

                closePopup();
            }
        });

        mSetPeriodButton.setPrimaryColor(getResources().getColor(android.R.color.holo_blue_light));
    }

    public void openPopup(int p) {
        super.openPopup();
        // The counter is set after the base popup opens, replacing any value left from an earlier
        // opening.
        mPeriodCounter.updateTS(p, false);

    }

    public void closePopup() { super.closePopup(); }
}
