/*
 * Shows a count of seconds in a TextView, counting either up or, as a countdown, down to zero,
 * after which it runs an optional finish callback. A java.util.Timer thread ticks once a second.
 * Ticks and the public methods share mTimeInSeconds, mFormattedTime and isRunning under the
 * counter's own lock, and text changes are posted to the view. startCounter begins ticking, pause
 * keeps the count, stop resets it to zero, and updateTS, increaseTS and decreaseTS set it
 * directly.
 */
package com.zaltaren.Broadcaster.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class CustomCounter {
    private TextView mTextView;
    private Timer mClockTimer = null;
    private String mFormattedTime = "";
    private boolean mIsCountdown;
    private long mTimeInSeconds = 0;
    /**
     * Volatile and public so other threads can read it without the lock; it is written only inside
     * synchronized methods.
     */
    public volatile boolean isRunning = false;
    public boolean noHours = false;

    private Runnable mOnFinishRunnable = null;

    public CustomCounter (TextView textView, boolean isCountdown) {
        mTextView = textView;
        mIsCountdown = isCountdown;
    }

    public synchronized void startCounter() {
        // A second start while running is ignored, so only one Timer ticks at a time; each start
        // makes a new Timer because a cancelled one cannot be scheduled again.
        if (!isRunning) {
            isRunning = true;
            System.out.println("Starting Timer");
            mClockTimer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Ticks and the counter's methods take turns, so no change is lost and a
                    // tick that waited for pause or stop does not count on.
                    synchronized (CustomCounter.this) {
                        if (!isRunning) {
                            return;
                        }
                        // The value shown is the one before this tick's change, so a countdown
                        // from 3 shows 3, 2 and 1, then reaches 0 and stops.
                        mFormattedTime = formatTime(mTimeInSeconds);
                        mTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The field is read when the post runs, so the view shows the
                                // latest formatted time rather than the one from the tick that
                                // posted.
                                mTextView.setText(mFormattedTime);
                            }
                        });
                        if (mIsCountdown) {
                            mTimeInSeconds--;
                            if (mTimeInSeconds <= 0) {
                                // stop sets the count to 0 and cancels the timer; the finish
                                // callback then runs on the timer thread while the lock is still
                                // held.
                                stop();
                                if (mOnFinishRunnable != null) {
                                    mOnFinishRunnable.run();
                                }
                            }
                        } else {
                            mTimeInSeconds++;
                        }

                    }
                }
            };
            // First tick aligned to the next full second
            mClockTimer.scheduleAtFixedRate(tt, 1000 - System.currentTimeMillis() % 1000, 1000);
        }
    }

    public synchronized void pause() {
        if (isRunning) {
            System.out.println("Paused timer");
            // Clearing the flag first stops any tick that is waiting for the lock; mTimeInSeconds
            // is kept, so a later startCounter continues from it.
            isRunning = false;
            mTextView.post(new Runnable() {
                @Override
                public void run() {
                    mTextView.setText(mFormattedTime);
                }
            });
            mClockTimer.cancel();
        }
    }

    public synchronized void stop() {
        System.out.println("Stopped timer");
        mTimeInSeconds = 0;
        mFormattedTime = formatTime(mTimeInSeconds);
        mTextView.post(new Runnable() {
            @Override
            public void run() {
                mTextView.setText(mFormattedTime);
            }
        });
        if (isRunning) {
            isRunning = false;
            mClockTimer.cancel();
        }
    }

    public void updateTS(long ts) {
        updateTS(ts, true);
    }

    public synchronized void updateTS(long ts, boolean format) {
        mTimeInSeconds = ts;
        // temp is captured now, so the view shows this value even if a tick changes the fields
        // before the post runs; format false shows the raw number, such as 3725.
        final String temp = format ? formatTime(mTimeInSeconds) : String.valueOf(mTimeInSeconds);
        mTextView.post(new Runnable() {
            @Override
            public void run() {
                mTextView.setText(temp);
            }
        });
    }

    public synchronized long getTS() {
        return mTimeInSeconds;
    }

    public void increaseTS() {
        increaseTS(true);
    }
    public void decreaseTS() {
        decreaseTS(true);
    }


    public synchronized void increaseTS(boolean format) {
        mTimeInSeconds++;
        String temp = String.valueOf(mTimeInSeconds);
        if (format) {
            temp = formatTime(mTimeInSeconds);
        }
        // Unlike updateTS, this sets the text directly, so it must be called on the thread that
        // owns the view.
        mTextView.setText(temp);
    }

    public synchronized void decreaseTS(boolean format) {
        mTimeInSeconds--;
        String temp = String.valueOf(mTimeInSeconds);
        if (format) {
            temp = formatTime(mTimeInSeconds);
        }
        mTextView.setText(temp);
    }

    private String formatTime(long seconds) {
        if (seconds < 0) {
            return null;
        }
        long HH, MM, SS;
        String formattedTime = "";

        if (!noHours) {
            // For 3725 seconds this gives HH 1, MM 2 and SS 5, shown as 01:02:05; padding adds
            // only one zero, so 100 hours or more show three or more digits.
            HH = seconds / 3600;
            MM = (seconds - (HH * 3600)) / 60;
            SS = (seconds - (HH * 3600)) - (MM * 60);
            if (HH < 10) {
                formattedTime += "0";
            }
            formattedTime += HH + ":";

            if (MM < 10) {
                formattedTime += "0";
            }
            formattedTime += MM + ":";

            if (SS < 10) {
                formattedTime += "0";
            }
            formattedTime += SS;
        } else {
            // Minutes are not capped at 59 here, so 3725 seconds shows as 62:05.
            MM = seconds / 60;
            SS = seconds % 60;
            if (MM < 10) {
                formattedTime += "0";
            }
            formattedTime += MM + ":";

            if (SS < 10) {
                formattedTime += "0";
            }
            formattedTime += SS;
        }

        return formattedTime;
    }

    public void onFinish(Runnable runnable) {
        mOnFinishRunnable = runnable;
    }

    public void bootlegRunOnUiThread(Runnable runnable) {
        // Posts to the main looper, so the runnable runs later on the UI thread, even when this is
        // called from that thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
