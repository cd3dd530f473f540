/*
 * A CameraUIButton whose label is either a lone star or a star followed by the localized highlight
 * text, so the button can be collapsed to its symbol.
 */
package com.zaltaren.Broadcaster.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;

import com.zaltaren.Broadcaster.R;

public class HighlightButton extends CameraUIButton {
    public HighlightButton(Context context) {
        super(context);
    }

    public HighlightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hideButtonText() {
        String s = "\u2606";
        setText(s);
    }

    public void showButtonText() {
        String s = "\u2606 " + getResources().getString(R.string.highlight);
        SpannableString ss1 = new SpannableString(s);
        // Span 0 to 1 covers only the star, enlarging it to 1.2 times the text size and making it
        // bold.
        ss1.setSpan(new RelativeSizeSpan(1.2f), 0, 1, 0);
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, 0);
        setText(ss1);
    }
}
