package com.dralevik.foldio360.util;

import android.content.res.Resources;

/**
 * Unit conversion without a Context: uses the system display metrics.
 */
public class UiHelper {

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
