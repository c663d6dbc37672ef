// Stand-in for the Crashlytics crash-reporting client (com.crashlytics.android): the service is
// not available here, so breadcrumbs go to the Android log instead.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
