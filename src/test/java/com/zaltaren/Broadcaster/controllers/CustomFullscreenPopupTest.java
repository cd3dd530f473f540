/*
 * Robolectric tests place a bare CustomFullscreenPopup subclass, hidden and sized 0 by 0, in a
 * RelativeLayout of a freshly set-up activity. They then check the layout params and visibility
 * that initialize, openPopup, closePopup and onConfigurationChanged leave behind. The display size
 * read in setup is the reference for every expected pixel value. animate() lets the open and close
 * animations finish before the checks that depend on them. mClosed counts how many times the close
 * runnable ran.
 */
package com.zaltaren.Broadcaster.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.zaltaren.Broadcaster.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** How the picker and the settings popup open, close and size themselves. */
@RunWith(RobolectricTestRunner.class)
public class CustomFullscreenPopupTest {

    /**
     * A plain subclass lets the tests build the popup from a Context alone.
     */
    static class Popup extends CustomFullscreenPopup {
        Popup(Context context) {
            super(context);
        }
    }

    private Popup mPopup;
    private final Point mScreen = new Point();
    /**
     * How often mOnClose has run; the tests check that closing runs it only when asked.
     */
    private final AtomicInteger mClosed = new AtomicInteger();
    private final Runnable mOnClose = mClosed::incrementAndGet;

    @Before
    public void popup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        mPopup = new Popup(activity);
        // It starts hidden and 0 by 0, so any size or visibility seen later was set by the popup
        // itself.
        mPopup.setVisibility(View.GONE);
        root.addView(mPopup, new RelativeLayout.LayoutParams(0, 0));
        // getSize fills mScreen in pixels; the expected margins and heights are fractions of it.
        activity.getWindowManager().getDefaultDisplay().getSize(mScreen);
    }

    private void animate() {
        // Advances the main looper by 500 ms of virtual time so the posted animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private RelativeLayout.LayoutParams params() {
        return (RelativeLayout.LayoutParams) mPopup.getLayoutParams();
    }

    @Test
    public void coverAndCornerAreSetOnlyBeforeInitialize() {
        // Before initialize, openPopup leaves the popup closed.
        mPopup.openPopup(mOnClose);
        assertFalse(mPopup.isOpen());
        mPopup.animFromCorner(CustomFullscreenPopup.Side.BOTTOM_RIGHT);
        mPopup.setScreenCoverPercentage(0.5f);
        mPopup.initialize();
        // Set after initialize, this must not change the layout, so the margins below still
        // reflect 0.5.
        mPopup.setScreenCoverPercentage(1f);
        // Covering half the width leaves half free, split over both sides: with a 480 px wide
        // screen each margin is 120 px, that is x / 4.
        assertEquals(mScreen.x / 4, params().leftMargin);
        assertEquals(mScreen.y / 4, params().topMargin);
        int[] rules = params().getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
        assertEquals(0, rules[RelativeLayout.CENTER_HORIZONTAL]);
    }

    @Test
    public void closeRunsTheRunnableOnlyWhenAskedAndHidesAfterTheAnimation() {
        mPopup.setScreenCoverPercentage(0.5f);
        mPopup.initialize();
        mPopup.openPopup(mOnClose);
        animate();
        assertTrue(mPopup.isOpen());
        assertEquals(View.VISIBLE, mPopup.getVisibility());
        // Half the screen height for a cover of 0.5.
        assertEquals(mScreen.y / 2, params().height);
        assertEquals(0, mClosed.get());

        // Passing false closes without running the runnable.
        mPopup.closePopup(false);
        assertFalse(mPopup.isOpen());
        animate();
        assertEquals(View.GONE, mPopup.getVisibility());
        assertEquals(0, mClosed.get());

        mPopup.openPopup(mOnClose);
        // The no-argument close runs the runnable at once, without waiting for an animation.
        mPopup.closePopup();
        assertEquals(1, mClosed.get());
    }

    @Test
    public void onlyAnOpenPopupFollowsTheTurnedScreen() {
        mPopup.setScreenCoverPercentage(0.5f);
        mPopup.initialize();
        Configuration landscape = new Configuration();
        landscape.screenWidthDp = 640;
        landscape.screenHeightDp = 360;
        mPopup.onConfigurationChanged(landscape);
        // While closed, a configuration change leaves the 0 by 0 params untouched.
        assertEquals(0, params().height);
        mPopup.openPopup(mOnClose);
        animate();
        mPopup.onConfigurationChanged(landscape);
        // 360 dp × 0.5 = 180 dp high and 640 dp × 0.5 = 320 dp wide, each converted to pixels.
        assertEquals(AppConfig.dpToPx(180), params().height);
        assertEquals(AppConfig.dpToPx(320), params().width);
    }
}
