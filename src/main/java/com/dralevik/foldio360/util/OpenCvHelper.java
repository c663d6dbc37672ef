/*
 * Wraps native image routines in a chainable editor. A constructor builds a source Mat and a
 * separate target Mat from a bitmap or Mat; segmentation, light and color write into the target,
 * and draw copies the target back into a bitmap and shows it through Glide. Light always reads the
 * untouched source, while segmentation and color read the target itself, so the order of chained
 * calls changes the result. The radar methods work on files through native code, not on the held
 * matrices.
 */
package com.dralevik.foldio360.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class OpenCvHelper {
    private final String TAG = OpenCvHelper.class.getSimpleName();

    private Bitmap targetBitmap;

    private Mat sourceMat;
    private Mat targetMat;

    static {
        // Runs once when the class is initialized, before any native method here can be called.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("mixed_sample");
    }

    private Context mContext;
    private ImageView mImageView;

    public native void Segmentation(long matAddrInput, long matAddrResult,int w, int h);
    public native int[] Radar(int width, int LineY, int radius, String target, String fileExtension, String fileName, boolean ILEnable, boolean centerOption);
    public native void RadarCenterRelocation(int[] point, int errorX, int errorY, int width, String target, String fileExtension, String fileName, boolean ILEnable);
    public native void ColorTemperature(long matAddrInput, long matAddrResult, float[] cctMatrix);
    public native void Light(long matAddrInput, long matAddrResult, float light);

    public OpenCvHelper() {
    }

    public OpenCvHelper(Context context, Bitmap bitmap) {
        mContext = context;
        initMatrixForSourceImage(bitmap);
    }

    public OpenCvHelper(Context context, Bitmap bitmap, ImageView imageView) {
        mContext = context;
        mImageView = imageView;
        initMatrix(bitmap);
    }

    public OpenCvHelper(Context context, Mat mat) {
        mContext = context;
        initMatrix(mat);
    }

    public OpenCvHelper(Bitmap bitmap) {
        initMatrixForSourceImage(bitmap);
    }

    /**
     * Builds a 3x4 matrix that scales each channel by its Kelvin value over 255, with no offset
     * column. At progress 0 (6500 K) the diagonal is about 1.0, 0.996 and 0.980.
     */
    private void applyColorTemperature(Context context, Mat src, int seekbarProgress) {
        float kelvin = getKelvinValue(seekbarProgress);
        KelvinRGB rgb = colorTemperatureToRGB(kelvin);
        float[] cctMatrix = new float[]{
                (float) ((float) rgb.red / 255.0), 0.0f, 0.0f, 0.0f,
                0.0f, (float) ((float) rgb.green / 255.0), 0.0f, 0.0f,
                0.0f, 0.0f, (float) ((float) rgb.blue / 255.0), 0.0f
        };
        ColorTemperature(src.getNativeObjAddr(), targetMat.getNativeObjAddr(), cctMatrix);
    }

    class KelvinRGB {
        KelvinRGB(int r, int g, int b) {
            red = r;
            green = g;
            blue = b;
        }

        int red, green, blue;
    }

    /**
     * Applies separate log and power curves below and above temp 66. The int cast binds before the
     * division, so 6500 K gives temp 65, red 255, green about 254 and blue about 250.
     */
    private KelvinRGB colorTemperatureToRGB(float kelvin) {
        int temp = (int) kelvin / 100;
        double red, green, blue;
        if (temp <= 66) {
            red = 255;
            green = temp;
            green = 99.4708025861 * Math.log(green) - 161.1195681661;
            // Temps of 19 or less skip the curve, so log never sees a temp - 10 of zero or below.
            if (temp <= 19) {
                blue = 0;
            } else {
                blue = temp - 10;
                blue = 138.5177312231 * Math.log(blue) - 305.0447927307;
            }
        } else {
            red = temp - 60;
            red = 329.698727446 * Math.pow(red, -0.1332047592);
            green = temp - 60;
            green = 288.1221695283 * Math.pow(green, -0.0755148492);
            blue = 255;
        }
        // Also catches negative curve results at low temps: temp 1 gives a green of about -161,
        // stored as 0.
        red = clamp(red, 0, 255);
        green = clamp(green, 0, 255);
        blue = clamp(blue, 0, 255);

        return new KelvinRGB((int) red, (int) green, (int) blue);
    }

    /**
     * Source and target are the same object, so every step reads and writes the caller's own
     * matrix, and targetBitmap stays unset.
     */
    private void initMatrix(Mat inputMat) {
        this.sourceMat = inputMat;
        this.targetMat = inputMat;

    }

    /**
     * The target comes from the view's current drawable, not from the argument, so the view must
     * already show a GlideBitmapDrawable. The mutable ARGB_8888 copy lets draw write back into it.
     */
    private void initMatrix(Bitmap bitmap) {
        sourceMat = new Mat();
        Utils.bitmapToMat(bitmap, sourceMat);
        targetBitmap = ((GlideBitmapDrawable)mImageView.getDrawable())
                .getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        targetMat = new Mat();
        Utils.bitmapToMat(targetBitmap, targetMat);
    }

    private void initMatrixForSourceImage(Bitmap bitmap) {
        sourceMat = new Mat();
        Utils.bitmapToMat(bitmap, sourceMat);
        targetBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        targetMat = new Mat();
        Utils.bitmapToMat(targetBitmap, targetMat);
    }


    /**
     * Runs in place on targetMat, passing color and 1 in the native w and h slots.
     */
    public OpenCvHelper segmentation(int color) {
        Segmentation(targetMat.getNativeObjAddr(), targetMat.getNativeObjAddr(), color, 1);
        return this;
    }

    /**
     * Needs targetBitmap, mContext and mImageView, which only the context-bitmap-view constructor
     * sets together. The view changes later, in Glide's callback, not before this returns.
     */
    public void draw() {
        Utils.matToBitmap(targetMat, targetBitmap);
        Glide.with(mContext).load(bitmapToByte(targetBitmap)).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                mImageView.setImageDrawable(resource);
            }
        });
    }

    /**
     * At quality 100 JPEG, any alpha in the target is lost on the way to the view.
     */
    private byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Progress 10 gives 0.65, and -10 gives 2.0 through the steeper negative slope. Since the
     * input is always sourceMat, repeated calls do not stack.
     */
    public OpenCvHelper light(float progress) {
        // light control
        float light = 1.0f;
        if(progress > 0) {
            light = 1 - (progress / 20) * 0.7f;
        } else if(progress < 0) {
            light = 1 - (progress / 20) * 2.0f;
        }
        Light(sourceMat.getNativeObjAddr(), targetMat.getNativeObjAddr(), light);

        return this;
    }

    /**
     * Reads the current targetMat, so earlier steps feed into it.
     */
    public OpenCvHelper color(int color) {
        // color temp control
        applyColorTemperature(mContext, targetMat, color);
        return this;
    }

    public Mat getTargetMat() {
        return targetMat;
    }

    /**
     * Passes radius as the native width, with LineY -1, native radius 196, "*.jpg" and ILEnable
     * false. targetPath gets a trailing slash.
     */
    public int[] radar(int radius, String targetPath, String fileName, boolean centerOption) {
        Log.d(TAG, "radar: " + radius + " " + targetPath + " " + fileName + " " + centerOption);
        return Radar(radius, -1, 196, targetPath + "/", "*.jpg", fileName, false, centerOption);
    }

    public void radarWithCenter(int radius, String targetPath, String fileName) {
        Radar(radius, -1, 196, targetPath + "/", "*.jpg", fileName, false, true);
    }

    public void radarWithRelocate(int[] points, int radius, String targetPath, String fileName) {
        RadarCenterRelocation(points, 0, 0, radius, targetPath + "/", "*.jpg", fileName, false);
    }

    private double clamp(double x, int min, int max) {
        if(x < min) return min;
        if(x > max) return max;
        return x;
    }

    /**
     * 10 gives 6500 + 2 * 250 = 7000, and -10 gives 6500 - 2 * 635 = 5230.
     */
    private float getKelvinValue(int progress) {
        float colorDiff = progress * 0.2f;
        float baseColorTemp = 6500;
        if(colorDiff > 0) {
            baseColorTemp += colorDiff * 250.0;
        } else if(colorDiff < 0) {
            baseColorTemp += colorDiff * 635.0;
        }
        return baseColorTemp;
    }
}
