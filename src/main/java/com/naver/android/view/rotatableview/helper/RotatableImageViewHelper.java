package com.naver.android.view.rotatableview.helper;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.naver.android.view.rotatableview.OnRotateEndListener;

/**
 * RotatableHelper for an ImageView whose onDraw it replaces: draws the image centred inside the
 * padding, turned by the current angle, shrunk to fit when the view's scale type is FIT_CENTER.
 */
public class RotatableImageViewHelper extends RotatableHelper {

    private final ImageView mImageView;

    public RotatableImageViewHelper(ImageView imageView) {
        super(imageView);
        mImageView = imageView;
    }

    public void setRotateEndListener(OnRotateEndListener onRotateEndListener) {
        mRotateEndListener = onRotateEndListener;
    }

    public void onDraw(Canvas canvas) {
        // The angle moves on (and a turn ends) even when there is nothing to draw.
        int degree = updateCurrentDegreeAndView();
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null) return;

        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;
        if (w == 0 || h == 0) return;

        int left = mImageView.getPaddingLeft();
        int top = mImageView.getPaddingTop();
        int width = mImageView.getWidth() - left - mImageView.getPaddingRight();
        int height = mImageView.getHeight() - top - mImageView.getPaddingBottom();

        int saveCount = canvas.save();
        canvas.translate(left + width / 2f, top + height / 2f);
        if (mImageView.getScaleType() == ImageView.ScaleType.FIT_CENTER && (width < w || height < h)) {
            float ratio = Math.min((float) width / w, (float) height / h);
            canvas.scale(ratio, ratio);
        }
        canvas.rotate(-degree);
        canvas.translate(-w / 2f, -h / 2f);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
