/*
 * An ImageView that tints its background drawable, not the image it shows, with translucent black
 * while pressed and clears the tint on release.
 */
package com.dralevik.foldio360.commonview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorFilterImageView extends ImageView {
    public ColorFilterImageView(Context context) {
        super(context );
    }
    public ColorFilterImageView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public ColorFilterImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs,defStyle);
    }

    /**
     * Called by the framework on each press and release, so the tint follows the touch; super runs
     * first to keep normal state handling.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed )
            setPressFilter();
        else
            clearPressFilter();
    }

    public void setPressFilter() {
        Drawable btnColor = getBackground();
        // A view without a background gets no press feedback.
        if(btnColor!=null){
            btnColor.setColorFilter(0x4D000000, PorterDuff.Mode.MULTIPLY);
            setBackground(btnColor);
        }
    }

    public void clearPressFilter(){
        Drawable btnColor = getBackground();
        if(btnColor!=null){
            btnColor.clearColorFilter();
            setBackground(btnColor);
        }
    }
}
