/*
 * Base for a RelativeLayout popup that slides in from the bottom when opened, then slides out
 * while fading and leaves the layout when closed. Subclasses call initialize before openPopup;
 * closePopup has no such check.
 */
package com.zaltaren.Broadcaster.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zaltaren.Broadcaster.R;

abstract class CustomPopup extends RelativeLayout {

    protected boolean initialized = false;

    public CustomPopup(Context context){
        super(context);
    }

    public CustomPopup(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CustomPopup(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    protected void initialize(){
        initialized = true;
    }

    protected void openPopup(){
        // Until initialize has run, opening does nothing.
        if(initialized){
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.in_from_bottom);
            setVisibility(VISIBLE);
            startAnimation(anim);
        }
    }

    protected void closePopup(){
        // Passing true makes the slide and the fade share one interpolator.
        AnimationSet as = new AnimationSet(true);
        Animation slideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.out_to_bottom);
        Animation fadeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        as.addAnimation(slideAnim);
        as.addAnimation(fadeAnim);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only when the combined animation ends, so the view stays visible and
                // keeps its space while it slides out.
                setVisibility(GONE);
            }
        });
        startAnimation(as);

    }
}
