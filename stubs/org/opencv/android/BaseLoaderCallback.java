// Stand-in for the Android half of OpenCV (org.opencv.android.BaseLoaderCallback): the real one
// shows dialogs from the OpenCV Manager app, which does not exist here; failures are logged.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader";

    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e(TAG, "OpenCV initialization failed, status " + status);
        }
    }
}
