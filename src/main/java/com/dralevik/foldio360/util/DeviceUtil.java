package com.dralevik.foldio360.util;

import android.content.Context;
import android.os.Build;

/**
 * Screen and device values sent with posts and used for layout.
 */
public class DeviceUtil {

    /**
     * Screen width in pixels.
     */
    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getModelName() {
        return Build.MODEL;
    }
}
