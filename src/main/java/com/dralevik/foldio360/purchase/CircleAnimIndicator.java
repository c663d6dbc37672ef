/*
 * Horizontal, centred row of ImageView dots. createDotPanel builds the dots and remembers the two
 * drawables, and selectDot swaps the drawables and scales the chosen dot up. The margin and
 * duration setters only affect later createDotPanel and selectDot calls.
 */
package com.dralevik.foldio360.purchase;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page dots. The selected dot shows the filled drawable and pops in over the animation
 * duration; the others show the empty one.
 */
public class CircleAnimIndicator extends LinearLayout {

    private int mItemMargin = 10;
    private int mAnimDuration = 250;
    private int mEmptyRes;
    private int mFilledRes;
    /**
     * Empty until createDotPanel runs, so calling selectDot before that does nothing.
     */
    private ImageView[] mDots = new ImageView[0];

    public CircleAnimIndicator(Context context) {
        super(context);
        init();
    }

    public CircleAnimIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Gap in px on each side of a dot.
     */
    public void setItemMargin(int margin) {
        // The margin is read only when dots are built, so set it before createDotPanel.
        mItemMargin = margin;
    }

    public void setAnimDuration(int duration) {
        mAnimDuration = duration;
    }

    /**
     * Replaces the dots with count new ones and selects the first.
     */
    public void createDotPanel(int count, int emptyRes, int filledRes) {
        mEmptyRes = emptyRes;
        mFilledRes = filledRes;
        removeAllViews();
        mDots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = mItemMargin;
            params.rightMargin = mItemMargin;
            params.gravity = Gravity.CENTER;
            dot.setLayoutParams(params);
            dot.setImageResource(emptyRes);
            mDots[i] = dot;
            addView(dot);
        }
        // With a count of 0 there is no dot to select, and the row stays empty.
        if (count > 0) {
            selectDot(0);
        }
    }

    public void selectDot(int position) {
        for (int i = 0; i < mDots.length; i++) {
            // A position outside 0 to length-1 matches no dot, so every dot shows empty and none
            // animates.
            if (i == position) {
                mDots[i].setImageResource(mFilledRes);
                AnimatorSet pop = new AnimatorSet();
                // The scale runs from half to full size on both axes around the view's default
                // centre pivot, so the dot grows in place.
                pop.playTogether(ObjectAnimator.ofFloat(mDots[i], "scaleX", 0.5f, 1.0f),
                        ObjectAnimator.ofFloat(mDots[i], "scaleY", 0.5f, 1.0f));
                pop.setDuration(mAnimDuration);
                pop.start();
            } else {
                mDots[i].setImageResource(mEmptyRes);
            }
        }
    }
}
