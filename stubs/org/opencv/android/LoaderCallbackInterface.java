// Stand-in for the Android half of OpenCV (org.opencv.android, OpenCV Manager callback): the
// real one needs an Android device; org.opencv.core here is Debian's libopencv-java.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
