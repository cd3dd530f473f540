// Stand-in for the GoCoder SDK's player view (WOWZPlayerView): a plain FrameLayout that renders
// nothing; it only knows whether it is playing.
package com.lanteza.gocoder.sdk.api.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WOWZPlayerView extends FrameLayout {

    private boolean mPlaying;

    public WOWZPlayerView(Context context) {
        this(context, null);
    }

    public WOWZPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void play() {
        mPlaying = true;
    }

    public void stop() {
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }
}
