package com.zaltaren.Broadcaster.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * List row that a single-choice ListView can check; the injected image is the check mark, shown
 * only while the row is checked.
 */
public class CheckableListItem extends RelativeLayout implements Checkable {

    private boolean mChecked = false;
    private ImageView mCheckMark = null;

    public CheckableListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void injectImage(ImageView checkMark) {
        mCheckMark = checkMark;
        setChecked(mChecked);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        if (mCheckMark != null) {
            mCheckMark.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
