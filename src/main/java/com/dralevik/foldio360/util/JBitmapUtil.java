package com.dralevik.foldio360.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

/**
 * Bitmap scaling, sampled decoding and media-scanner registration.
 */
public class JBitmapUtil {

    /**
     * Scales to exactly width x height (filtered); the aspect ratio is the caller's business.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Decodes with the largest power-of-two sample size that still leaves both sides at least as
     * large as the requested size, so the result is never smaller than needed. Returns null when
     * the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(File file, Size size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= size.getWidth()
                && options.outHeight / (sampleSize * 2) >= size.getHeight()) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Asks the media scanner to index the file so gallery apps show it.
     */
    public static void galleryAddPic(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }
}
