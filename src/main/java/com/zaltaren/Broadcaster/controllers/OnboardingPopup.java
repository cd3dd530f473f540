/*
 * Shows the onboarding text as an Activity, setting in bold every occurrence of each configured
 * term, and closes when the exit button is pressed. On screens shorter than 400 dp, the scroll
 * view is given a fixed width of 450 dp.
 */
package com.zaltaren.Broadcaster.controllers;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.ui.CameraUIButton;

public class OnboardingPopup extends Activity {

    ScrollView mMainView;
    TextView mMainText;
    Button mButton;
    CameraUIButton mTriggerHighlightButton;
    static int POPUP_VERSION = 3;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_layout);

        mMainView = findViewById(R.id.onboarding_layout);
        mMainText = findViewById(R.id.text_field);
        mTriggerHighlightButton = findViewById(R.id.highlight_trigger_example);

        /* Build the description text with the listed substrings in bold. */
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String popupDesc = getResources().getString(R.string.onboarding_popup_desc);
        sb.append(popupDesc);

        // The bold terms come as one resource string separated by |, which is escaped because
        // split takes a regex; for example, "Go live|Stop" gives two terms, and each occurrence of
        // each term is styled.
        String[] boldStrings = getResources().getString(R.string.onboarding_popup_desc_bold).split("\\|");
        for(String s : boldStrings) {
            // Indexes are found in the plain description string, and they match positions in the
            // builder because the builder holds that text alone.
            for(Integer index : AppConfig.findAllSubstringIndex(popupDesc, s)) {
                /* index är startpositionen för sökordet; flaggan 18 är SPAN_INCLUSIVE_INCLUSIVE. */
                sb.setSpan(new StyleSpan(Typeface.BOLD), index, index + s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        mMainText.setText(sb);

        // On short screens, give the window a fixed width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // pxToDp turns the pixel height into dp before the comparison, and dpToPx turns 450 dp
        // back into pixels for the layout params.
        if(AppConfig.pxToDp(displayMetrics.heightPixels) < 400) {
            mMainView.getLayoutParams().width = AppConfig.dpToPx(450);
        }

        mButton = findViewById(R.id.exitButton);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes only this Activity.
                finish();
            }
        });
    }
}
