/*
 * A Button that draws its content turned by the angle RotatableHelper tracks. setOrientation
 * passes the requested angle to the helper, and each onDraw asks the helper for the current angle
 * before the normal button drawing.
 */
package com.naver.android.view.rotatableview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.naver.android.view.rotatableview.Rotatable;
import com.naver.android.view.rotatableview.helper.RotatableHelper;

public class RotatableButton extends Button implements Rotatable {

    RotatableHelper helper = new RotatableHelper(this);

    public RotatableButton(Context context) {
        super(context);
    }

    public RotatableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setOrientation(int degree, boolean animate) {
        helper.setOrientation(degree, animate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates by the negative of the helper's degree about the view's centre. A return of 90
        // on a 100 by 40 button turns the canvas minus 90 degrees about the point (50, 20) before
        // super.onDraw paints the button.
        canvas.rotate(-helper.updateCurrentDegreeAndView(), this.getMeasuredWidth() / 2f, this.getMeasuredHeight()
                / 2f);
        super.onDraw(canvas);
    }
}
