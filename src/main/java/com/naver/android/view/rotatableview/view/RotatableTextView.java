/*
 * A TextView that draws its text turned by the angle RotatableHelper tracks. setOrientation passes
 * the requested angle to the helper, and each onDraw rotates the canvas by it first. It can only
 * be built with attributes, as happens when a layout is inflated.
 */
package com.naver.android.view.rotatableview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.naver.android.view.rotatableview.Rotatable;
import com.naver.android.view.rotatableview.helper.RotatableHelper;

public class RotatableTextView extends TextView implements Rotatable {

    RotatableHelper helper = new RotatableHelper(this);

    public RotatableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    protected void onDraw(Canvas canvas) {
        // Rotates by the negative of the helper's degree about the centre; the rotation comes
        // before super.onDraw, so the text is laid out in the turned coordinates.
        canvas.rotate(-helper.updateCurrentDegreeAndView(), this.getMeasuredWidth() / 2f, this.getMeasuredHeight()
                / 2f);
        super.onDraw(canvas);
    }

    @Override
    public void setOrientation(int degree, boolean animate) {
        helper.setOrientation(degree, animate);
    }
}
