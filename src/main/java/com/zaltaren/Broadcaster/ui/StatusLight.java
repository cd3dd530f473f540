/*
 * A view that shows a status as a rounded rectangle lit with a radial gradient: green for on,
 * yellow for idle and grey for off. Each state method stores the center color and rebuilds the
 * background.
 */
package com.zaltaren.Broadcaster.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.zaltaren.Broadcaster.R;

public class StatusLight extends View {

    private int primaryColor = getResources().getColor(R.color.custom_grey);
    public StatusLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupStatusLight();
    }

    public void statusLightOn() {
        primaryColor = getResources().getColor(R.color.status_light_green);
        setupStatusLight();
    }

    public void statusLightIdle() {
        primaryColor = getResources().getColor(R.color.status_light_yellow);
        setupStatusLight();
    }

    public void statusLightOff() {
        primaryColor = getResources().getColor(R.color.custom_grey);
        setupStatusLight();
    }

    private void setupStatusLight() {
        // Posting to the main looper lets the state methods be called from any thread; the
        // background is set on the UI thread once the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setBackground(getDrawableBackground());
            }
        });
    }

    private GradientDrawable getDrawableBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(15);
        shape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        shape.setGradientRadius(100);
        // The gradient runs from primaryColor at the center to grey 100 px out, so the off state
        // is a flat grey.
        shape.setColors(new int[] {primaryColor, getResources().getColor(R.color.custom_grey)});
        return shape;

    }
}
