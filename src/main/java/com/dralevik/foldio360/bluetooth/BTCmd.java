/*
 * Builds the text commands sent to the rotating device over Bluetooth. The format strings are
 * filled in by the helpers.
 */
package com.dralevik.foldio360.bluetooth;

public class BTCmd {
    public static final String GET_STATUS = "get_status";
    public static final String GET_BRIGHT = "get_bright";
    public static final String ROTATE = "rotate(%s,%d,%d,%d)";
    public static final String CANCEL = "cancel(%d)";

    public static final int ROTATE_ANGLE_INFINITE = 0;
    public static final int ROTATE_REPEAT = 0;

    private static final String ROTATE_LEFT = "CW";
    private static final String ROTATE_RIGHT = "CCW";
    private static final int WITH_INDICATOR = 1;
    private static final int NO_INDICATOR = 0;

    // 왼쪽으로 회전
    public static String rotateLeft(int angle, int repeat, int time) {
        return String.format(BTCmd.ROTATE, BTCmd.ROTATE_LEFT, angle, repeat, time);
    }

    // 오른쪽으로 회전
    public static String rotateRight(int angle, int repeat, int time) {
        return String.format(BTCmd.ROTATE, BTCmd.ROTATE_RIGHT, angle, repeat, time);
    }

    // 회전 취소
    public static String cancel(boolean isWithIndicator) {
        return String.format(BTCmd.CANCEL, isWithIndicator ? WITH_INDICATOR : NO_INDICATOR);
    }
}
