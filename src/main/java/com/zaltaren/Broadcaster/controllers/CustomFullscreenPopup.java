/*
 * Base for a RelativeLayout popup that covers a fraction of the screen and grows in with a resize
 * and fade animation. Subclasses configure it with animFromCorner and setScreenCoverPercentage,
 * then call initialize, which turns the chosen Side into alignment rules and unlocks openPopup.
 * openPopup stores a close callback and marks the popup open. closePopup animates the popup away,
 * hides it when the animation ends and runs that callback. While the popup is open, a
 * configuration change resizes it to the same fraction of the new screen.
 */
package com.zaltaren.Broadcaster.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.config.AppConfig;

/**
 * This is a simple style of popup view that has an option to fill a portion of the screen
 *
 * It has functionality to grow out over time from one of the screens sides or corners
 */

public abstract class CustomFullscreenPopup extends RelativeLayout {

    /**
     * Each constant is read through its lowercased name in initialize, so a name holding "top",
     * "bottom", "left" or "right" adds the matching parent alignment, and TOP and BOTTOM keep
     * horizontal centering.
     */
    public enum Side {
        TOP_LEFT, TOP, TOP_RIGHT, RIGHT, BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT, LEFT
    }

    /**
     * Set by initialize; openPopup does nothing until it is true, and setScreenCoverPercentage
     * does nothing once it is.
     */
    protected boolean initialized = false;
    protected View mMainView;
    /**
     * Fraction of each screen dimension the popup fills; the default 1 gives zero margins and the
     * full screen size.
     */
    private float mScreenCoverPercentage = 1;
    private Side mAnimFromSide = Side.TOP_LEFT;
    private Runnable mRunnable = null;
    private boolean mOpen = false;

    public CustomFullscreenPopup(Context context){
        super(context);
    }

    public CustomFullscreenPopup(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CustomFullscreenPopup(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * The layout params must already be RelativeLayout.LayoutParams, and animFromCorner must be
     * called before this to have any effect. For TOP_LEFT the name "top_left" matches "left" and
     * "top", giving start and top alignment with centering removed; LEFT gets only start alignment
     * and no vertical rule.
     */
    protected void initialize(){
        String side = mAnimFromSide.toString().toLowerCase();
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if(side.contains("left")){
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if(side.contains("top")){
            layoutParams.addRule(ALIGN_PARENT_TOP);
        }
        if(side.contains("right")){
            layoutParams.addRule(ALIGN_PARENT_END);
            layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if(side.contains("bottom")){
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        }
        setLayoutParams(layoutParams);
        initialized = true;
    }

    protected void animFromCorner(Side side){
        mAnimFromSide = side;
    }

    /**
     * The margins split the uncovered space evenly between opposite sides: on a screen 1080 pixels
     * wide with 0.8, (1080 - 864) / 2 = 108 pixels go left and right. Calls made after initialize
     * change neither the stored fraction nor the margins.
     */
    protected void setScreenCoverPercentage(float percent){

        if(!initialized) {
            mScreenCoverPercentage = percent;
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                RelativeLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
                System.out.println(layoutParams.bottomMargin);
                layoutParams.setMargins(
                        (int)((size.x - size.x * mScreenCoverPercentage) / 2),
                        (int)((size.y - size.y * mScreenCoverPercentage) / 2),
                        (int)((size.x - size.x * mScreenCoverPercentage) / 2),
                        (int)((size.y - size.y * mScreenCoverPercentage) / 2));
                System.out.println(layoutParams.bottomMargin);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an open popup is resized; the new size is the fraction applied to the new screen
        // size in dp, passed through AppConfig.dpToPx.
        if(isOpen()) {
            getLayoutParams().height = AppConfig.dpToPx(newConfig.screenHeightDp * mScreenCoverPercentage);
            getLayoutParams().width = AppConfig.dpToPx(newConfig.screenWidthDp * mScreenCoverPercentage);
            requestLayout();
        }
    }

    public boolean isOpen(){
        return mOpen;
    }

    protected void openPopup(final Runnable onCloseRunnable){
        System.out.println("Opening popup!");
        // Without a prior initialize the call only prints, and the callback is not stored and the
        // popup is not marked open.
        if(initialized){
            System.out.println("Popup is init");
            mRunnable = onCloseRunnable;
            mOpen = true;

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Passing true makes the resize and the fade share the set's interpolator.
                AnimationSet as = new AnimationSet(true);
                Animation resizeAnim = new CameraActivityBase.ResizeAnimation(this,
                        new Point((int)(size.x * mScreenCoverPercentage), (int)(size.y * mScreenCoverPercentage)),
                        new Point(0, 0));
                // Visibility is posted to the main looper instead of being set directly, so the
                // change runs from the main thread's queue.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(VISIBLE);
                    }
                });

                resizeAnim.setDuration(200);
                Animation fadeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                as.addAnimation(resizeAnim);
                as.addAnimation(fadeAnim);
                startAnimation(as);
            }
        }
    }

    protected void closePopup(){
        closePopup(true);
    }

    /**
     * mOpen is cleared even when no window manager is available, and in that case nothing animates
     * and the callback is not run.
     */
    protected void closePopup(boolean shouldRunRunnable){
        mOpen = false;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            AnimationSet as = new AnimationSet(true);
            Animation resizeAnim = new CameraActivityBase.ResizeAnimation(this,
                    new Point((int)(-1 * size.x * mScreenCoverPercentage), (int)(-1 * size.y * mScreenCoverPercentage)),
                    new Point((int)(size.x * mScreenCoverPercentage), (int)(size.y * mScreenCoverPercentage)));
            resizeAnim.setDuration(200);

            as.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding waits for the end of the animation so that the closing animation
                    // stays on screen.
                    setVisibility(GONE);
                }
            });
            Animation fadeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            as.addAnimation(resizeAnim);
            as.addAnimation(fadeAnim);
            startAnimation(as);
            // The callback runs right after the animation starts rather than when it ends, so at
            // that point the popup is still visible.
            if(mRunnable != null && shouldRunRunnable) {
                mRunnable.run();
            }
        }
    }
}
