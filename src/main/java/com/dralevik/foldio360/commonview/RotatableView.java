/*
 * A Button that multiplies a translucent black filter onto its background drawable while pressed
 * and clears it when released.
 */
package com.dralevik.foldio360.commonview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class RotatableView extends Button
{

	public RotatableView(Context context)
	{
		super(context);

	}

	public RotatableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RotatableView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Each press or release reported by the framework toggles the filter after the normal state
	 * update.
	 */
	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		if (pressed)
			setPressFilter();
		else
			clearPressFilter();
	}

	public void setPressFilter()
	{
		Drawable btnColor = getBackground();
		// No background drawable means no visual press feedback.
		if (btnColor != null)
		{
			btnColor.setColorFilter(0x4D000000, PorterDuff.Mode.MULTIPLY);
			setBackground(btnColor);
		}

	}

	/**
	 * Clears any filter on the drawable, not only the one added on press.
	 */
	public void clearPressFilter()
	{
		Drawable btnColor = getBackground();
		if (btnColor != null)
		{
			btnColor.clearColorFilter();
			setBackground(btnColor);
		}
	}


}
