/*
 * Single callback, with no arguments, passed to RotatableImageButton.setRotateEndListener.
 */
package com.naver.android.view.rotatableview;

public interface OnRotateEndListener {
    public void onRotateEnd();
}
