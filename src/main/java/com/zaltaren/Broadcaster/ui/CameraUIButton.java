/*
 * A button with a rounded grey fill and a ripple tinted by its primary color; the same primary
 * color also tints its text and start icon. Every constructor runs initButton, and setPrimaryColor
 * rebuilds the background so the ripple follows the new color. mPrimaryColor and mBgColor are the
 * state that setButtonIcon, setPrimaryColor and getDrawableBackground all read.
 */
package com.zaltaren.Broadcaster.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zaltaren.Broadcaster.R;

public class CameraUIButton extends AppCompatButton {

    /**
     * Field initializers run after the super constructor returns and before initButton, so both
     * colors are set when the first background is built.
     */
    private int mPrimaryColor = getResources().getColor(android.R.color.white);
    private int mBgColor = getResources().getColor(R.color.custom_grey);
    private Configuration mConfig = null;

    public CameraUIButton(Context context) {
        super(context);
        initButton();
    }
    public CameraUIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButton();
    }
    public CameraUIButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initButton();
    }

    private void initButton() {
        setBackground(getResources().getDrawable(R.drawable.video_ui_button));
        // The layered background built from the current colors replaces the resource drawable set
        // on the line above.
        setBackground(getDrawableBackground());
    }

    public void setButtonIcon(int drawableId) {
        // Left, Top, Right, Bottom
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawableId, 0, 0, 0);
        Drawable drawable = getCompoundDrawables()[0];
        if (drawable != null) {
            // MULTIPLY scales each icon channel by the primary color, so the default white leaves
            // the icon as drawn and any other color darkens it toward that color.
            drawable.setColorFilter(mPrimaryColor, PorterDuff.Mode.MULTIPLY);
            // Left, Top, Right, Bottom
            setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void setPrimaryColor(int color) {
        System.out.println("Setting primary color: "+color+" to button: "+this);
        mPrimaryColor = color;
        setTextColor(mPrimaryColor);
        Drawable drawable = getCompoundDrawables()[0];
        if (drawable != null) {
            drawable.setColorFilter(mPrimaryColor, PorterDuff.Mode.MULTIPLY);
            // Left, Top, Right, Bottom
            setCompoundDrawables(drawable, null, null, null);
        }
        // The background is rebuilt rather than changed in place, because the ripple color is
        // fixed when getDrawableBackground creates the RippleDrawable.
        setBackground(getDrawableBackground());
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    /**
     * The fill and the ripple mask are copies of one shape. The fill is inset 8 px on each side but
     * the mask is not, so the ripple spans the full width.
     */
    private LayerDrawable getDrawableBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(10);
        shape.setColor(mBgColor);
        // Null content means the ripple draws only its wave, clipped to the mask; the mask is a
        // separate copy made from the shape's constant state, so the fill and the mask are
        // distinct drawables.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(mPrimaryColor), null, shape.getConstantState().newDrawable());

        return new LayerDrawable(new Drawable[]{new InsetDrawable(shape, 8, 0, 8, 0), ripple});
    }
}
