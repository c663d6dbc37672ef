/*
 * A Button that darkens its background drawable while pressed and restores it on release, by
 * hooking the framework's pressed-state callback.
 */
package com.dralevik.foldio360.commonview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ColorFilterButton extends Button{
    public ColorFilterButton(Context context) {
        super(context );
    }
    public ColorFilterButton(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public ColorFilterButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs,defStyle);
    }

    /**
     * Every pressed-state change goes through here, so the filter tracks touch down and release;
     * the super call keeps the normal state handling.
     */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if(pressed)
            setPressFilter();
        else
            clearPressFilter();
    }

    public void setPressFilter() {
        Drawable btnColor = getBackground();
        // With no background drawable nothing is tinted.
        if(btnColor!=null){
            btnColor.setColorFilter(0x4D000000, PorterDuff.Mode.MULTIPLY);
            setBackground(btnColor);
        }

    }

    /**
     * Removes any color filter on the drawable, not only the one added on press.
     */
    public void clearPressFilter(){
        Drawable btnColor = getBackground();
        if(btnColor!=null){
            btnColor.clearColorFilter();
            setBackground(btnColor);
        }
    }
}
