/*
 * Livestreams are built with a start a given number of seconds from now, in epoch seconds, or with
 * no start. The tests then check the seconds left until that start and how a number of seconds is
 * formatted.
 */
package com.zaltaren.Broadcaster.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time rules the countdown to a livestream's start rests on. */
@RunWith(RobolectricTestRunner.class)
public class LivestreamTest {

    private static Livestream startingIn(Long seconds) {
        // A null offset gives a livestream with no start time.
        return new Livestream("ls-1", "Match", false, seconds == null ? null : System.currentTimeMillis() / 1000L + seconds);
    }

    @Test
    public void timeUntilStartAndItsFormat() {
        // The delta of 1 covers a second that ticks over between building and reading.
        assertEquals(3725, startingIn(3725L).timeUntilLiveStart(), 1);
        assertEquals(-60, startingIn(-60L).timeUntilLiveStart(), 1);
        // With no start time the result is -1.
        assertEquals(-1, startingIn(null).timeUntilLiveStart());
        Livestream livestream = startingIn(0L);
        assertEquals("01:02:05", livestream.formatTime(3725));
        // Hours are not capped at two digits.
        assertEquals("100:00:00", livestream.formatTime(360000));
        assertEquals("00:00:59", livestream.formatTime(59));
        // Zero seconds formats as null, which is why a livestream starting now shows nothing.
        assertNull(livestream.formatTime(0));
        assertNull(livestream.formattedTimeUntilLiveStart());  // started: nothing left to count
    }
}
