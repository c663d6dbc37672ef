package com.naver.android.view.rotatableview;

public final class R {
    private R() {}
}
