/*
 * An image view that appears when didMove is called and then fades out to GONE, unless fading was
 * turned off with shouldFade(false). hide and hideWithDelay fade it out on request. Each fade sets
 * GONE only if its animation finished without being cancelled, so a newer didMove that cancels a
 * fade keeps the icon shown.
 */
package com.zaltaren.Broadcaster.ui;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class ControlsIcon extends AppCompatImageView {

    private boolean mShouldFade = true;
    /**
     * Length in milliseconds of the fade that didMove starts.
     */
    private final int delayForFade = 1500;
    public ControlsIcon(Context context) {
        super(context);
    }

    public ControlsIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlsIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void shouldFade(boolean fade) {
        mShouldFade = fade;
    }

    public boolean isHidden() {
        // Both conditions must hold, so an icon that is still fading, or has reached alpha 0 but
        // not yet been set GONE by the animation end, is not reported hidden.
        return getAlpha() == 0 && getVisibility() == GONE;
    }

    public void didMove() {
        // The icon is made fully visible at once, so each call restarts the fade from alpha 1.
        setVisibility(VISIBLE);
        setAlpha(1.0f);
        clearAnimation();
        // Cancelling the running fade makes its listener mark itself cancelled before the new fade
        // starts, so that old fade's end cannot set GONE.
        animate().cancel();
        if (mShouldFade){
            animate()
                    .alpha(0.0f)
                    .setDuration(delayForFade)
                    .setListener(new Animator.AnimatorListener() {

                        boolean mIsCanceled = false;
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // onAnimationEnd is also called after a cancel, so this check is what
                            // keeps an interrupted fade from hiding the icon.
                            if (mIsCanceled) {
                                return;
                            }
                            setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            mIsCanceled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }

    public void hide() {
        hideWithDelay(0);
    }
    public void hideWithDelay(int delay) {
        // The argument is the fade's duration, not a wait before it starts; hide passes 0, so the
        // icon goes to alpha 0 and GONE as soon as the animation runs.
        animate()
                .alpha(0.0f)
                .setDuration(delay)
                .setListener(new Animator.AnimatorListener() {

                    // As in didMove: a cancelled hide, such as one that didMove supersedes, must
                    // not set GONE when its end is called afterwards.
                    boolean mIsCanceled = false;
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mIsCanceled) {
                            return;
                        }
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsCanceled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }
}
