package com.dralevik.foldio360;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Capture folders for the tests, written with Bitmap.compress: frames 1.jpg … N.jpg showing a dark
 * square (the object) on a light background, off centre and moving a little from frame to frame.
 */
public final class TestCaptures {
    public static final int BACKGROUND = Color.rgb(230, 230, 230);
    public static final int OBJECT = Color.rgb(40, 60, 160);

    private TestCaptures() {
    }

    /** The object's left edge in frame i (1-based); its top is height / 4, its side width / 4. */
    public static int objectLeft(int width, int i) {
        return width / 2 + (i % 3) * 2;
    }

    public static File makeImageCapture(File dir, int frames, int width, int height) throws IOException {
        dir.mkdirs();
        for (int i = 1; i <= frames; i++) {
            writeJpeg(frame(width, height, i), new File(dir, i + ".jpg"));
        }
        return dir;
    }

    public static Bitmap frame(int width, int height, int i) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BACKGROUND);
        Paint paint = new Paint();
        paint.setColor(OBJECT);
        int left = objectLeft(width, i);
        int top = height / 4;
        canvas.drawRect(left, top, left + width / 4, top + width / 4, paint);
        return bitmap;
    }

    public static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** FileProvider keeps each authority's roots in a static map; every test has its own data folder. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
