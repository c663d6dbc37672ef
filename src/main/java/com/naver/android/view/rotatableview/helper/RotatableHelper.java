package com.naver.android.view.rotatableview.helper;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.naver.android.view.rotatableview.OnRotateEndListener;

/**
 * Keeps a view's drawing angle. setOrientation sets the target; when animated, the angle moves
 * toward it the short way round at a fixed speed, one step per draw, and the view is invalidated
 * until it arrives; only the end of an animated turn is reported to the end listener.
 */
public class RotatableHelper {

    /** Degrees per second. */
    private static final int ANIMATION_SPEED = 270;

    private final View mView;

    private int mCurrentDegree = 0;
    private int mStartDegree = 0;
    private int mTargetDegree = 0;
    private boolean mClockwise = false;
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    protected OnRotateEndListener mRotateEndListener;

    public RotatableHelper(View view) {
        mView = view;
    }

    public void setOrientation(int degree, boolean animate) {
        degree = normalize(degree);
        if (degree == mTargetDegree) return;

        mTargetDegree = degree;
        if (animate) {
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();

            // The shortest way round, in [-179, 180].
            int diff = normalize(mTargetDegree - mCurrentDegree);
            if (diff > 180) diff -= 360;
            mClockwise = diff >= 0;
            mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000L / ANIMATION_SPEED;
        } else {
            mCurrentDegree = mTargetDegree;
        }
        mView.invalidate();
    }

    /**
     * The angle to draw with now. While an animation runs it advances by the time passed and asks
     * for another draw; on arrival it snaps to the target and the end listener fires.
     */
    public int updateCurrentDegreeAndView() {
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                int deltaTime = (int) (time - mAnimationStartTime);
                int moved = ANIMATION_SPEED * deltaTime / 1000;
                mCurrentDegree = normalize(mStartDegree + (mClockwise ? moved : -moved));
                mView.invalidate();
            } else {
                mCurrentDegree = mTargetDegree;
                notifyRotateEnd();
            }
        }
        return mCurrentDegree;
    }

    private void notifyRotateEnd() {
        if (mRotateEndListener != null) {
            mRotateEndListener.onRotateEnd();
        }
    }

    private static int normalize(int degree) {
        degree %= 360;
        return degree < 0 ? degree + 360 : degree;
    }
}
