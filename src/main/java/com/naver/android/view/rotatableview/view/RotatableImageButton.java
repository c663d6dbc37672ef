/*
 * An ImageButton whose orientation changes and whose drawing both go through
 * RotatableImageViewHelper. It also passes an OnRotateEndListener to the helper so callers can
 * learn when a rotation has finished.
 */
package com.naver.android.view.rotatableview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.naver.android.view.rotatableview.OnRotateEndListener;
import com.naver.android.view.rotatableview.Rotatable;
import com.naver.android.view.rotatableview.helper.RotatableImageViewHelper;

public class RotatableImageButton extends ImageButton implements Rotatable {
    private RotatableImageViewHelper rotatableHelper;

    public RotatableImageButton(Context context) {
        super(context);
        // Each constructor creates the helper itself, since setOrientation and onDraw both call it
        // and would throw if it were null.
        rotatableHelper = new RotatableImageViewHelper(this);
    }

    public RotatableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotatableHelper = new RotatableImageViewHelper(this);
    }

    @Override
    public void setOrientation(int degree, boolean animate) {
        rotatableHelper.setOrientation(degree, animate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called here, so drawing the image is left entirely to the helper.
        rotatableHelper.onDraw(canvas);
    }

    public void setRotateEndListener(OnRotateEndListener onRotateEndListener) {
        rotatableHelper.setRotateEndListener(onRotateEndListener);
    }
}
