// Stand-in for the Android half of OpenCV (org.opencv.android.OpenCVLoader): loads the JNI
// library of Debian's libopencv-java (found on java.library.path) instead of an APK-packaged one.
package org.opencv.android;

import android.content.Context;

import org.opencv.core.Core;

public class OpenCVLoader {
    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    private static boolean sLoaded;

    /**
     * Loads the OpenCV library; false when it cannot be found.
     */
    public static synchronized boolean initDebug() {
        if (!sLoaded) {
            try {
                System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
                sLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
        return true;
    }

    /**
     * There is no OpenCV Manager to load from: the callback hears the result of loading the
     * library directly.
     */
    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        boolean loaded = initDebug();
        callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
