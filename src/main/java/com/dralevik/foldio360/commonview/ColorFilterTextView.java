/*
 * A TextView that applies a multiply color filter to its background drawable while pressed and
 * removes it on release.
 */
package com.dralevik.foldio360.commonview;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dralevik.foldio360.R;

public class ColorFilterTextView extends TextView
{
	public ColorFilterTextView(Context context)
	{
		super(context);
	}

	public ColorFilterTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ColorFilterTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private static String TAG = "ColorFilterTextView";

	/**
	 * Driven by the framework's pressed-state changes, so the filter appears on touch down and
	 * clears when the press ends.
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
		if (btnColor != null)
		{
			// The view with id selectDevice gets an opaque gray filter; every other instance gets
			// translucent black.
			if(getId()==R.id.selectDevice)
				btnColor.setColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);
			else
				btnColor.setColorFilter(0x4D000000, PorterDuff.Mode.MULTIPLY);
			setBackground(btnColor);
		}

	}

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
