/*
 * The counter writes its value into a TextView through the main looper, so shown() idles the
 * looper before reading the text. The formatting test is synchronous. The other two run the
 * counter on real time, waiting with Thread.sleep and a latch, so their expected counts allow for
 * about one tick per second.
 */
package com.zaltaren.Broadcaster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The counter behind the clock, the countdown, the time button and the period popup. */
@RunWith(RobolectricTestRunner.class)
public class CustomCounterTest {

    private TextView mView;

    @Before
    public void view() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new TextView(activity);
        activity.setContentView(mView);
    }

    private String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return mView.getText().toString();
    }

    @Test
    public void formatsWithAndWithoutHoursOrRaw() {
        // Passed false here, the counter counts up, as the pause test shows; true counts down.
        CustomCounter counter = new CustomCounter(mView, false);
        counter.updateTS(3725);
        assertEquals("01:02:05", shown());
        counter.updateTS(360000);
        assertEquals("100:00:00", shown());
        // Without hours, minutes run past 59: 3725 s is 62 min 5 s.
        counter.noHours = true;
        counter.updateTS(3725);
        assertEquals("62:05", shown());
        // false writes the bare number; increaseTS(false) does the same, while decreaseTS goes
        // back to the formatted form.
        counter.updateTS(7, false);
        assertEquals("7", shown());
        counter.increaseTS(false);
        assertEquals("8", shown());
        counter.decreaseTS();
        assertEquals("00:07", shown());
    }

    @Test
    public void countdownShowsZeroStopsAndFinishes() throws Exception {
        CustomCounter counter = new CustomCounter(mView, true);
        final CountDownLatch finished = new CountDownLatch(1);
        // The latch opens when the countdown reaches zero; 4 s leaves room for a 2 s run.
        counter.onFinish(finished::countDown);
        counter.updateTS(2);
        counter.startCounter();
        assertTrue(finished.await(4, TimeUnit.SECONDS));
        assertFalse(counter.isRunning);
        assertEquals(0, counter.getTS());
        assertEquals("00:00:00", shown());
    }

    @Test
    public void pauseKeepsTheCountAndStartGoesOnFromIt() throws Exception {
        CustomCounter counter = new CustomCounter(mView, false);
        counter.updateTS(10);
        counter.startCounter();
        Thread.sleep(1500);
        counter.pause();
        long paused = counter.getTS();
        // After 1.5 s counting up from 10, at least one tick has passed.
        assertTrue(paused >= 11);
        Thread.sleep(1200);
        // While paused the count does not move.
        assertEquals(paused, counter.getTS());
        counter.startCounter();
        Thread.sleep(1200);
        counter.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, the display reads zero in the formatted form.
        assertEquals("00:00:00", shown());
    }
}
