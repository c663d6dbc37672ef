package com.naver.android.view.rotatableview;

/**
 * Rotatable의 기본 interface
 */
public interface Rotatable {
    /**
     * Rotatable view가 회전할 방향을 설정한다.
     *
     * @param degree 기기를 회전시킬 각도를 입력한다.
     * @param animate Rotatable view를 회전시킬 때, animation 여부
     */
    public void setOrientation(int degree, boolean animate);
}
