/*
 * Runs OpenCvHelper's light, colour and background-fill filters on small bitmaps and checks the
 * pixels that come out. Each check builds a fresh helper on a source bitmap, applies one step
 * through the given function and copies the helper's target matrix back into a bitmap.
 */
package com.dralevik.foldio360.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dralevik.foldio360.TestCaptures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class OpenCvHelperTest {

    private static Bitmap filter(Bitmap src, Function<OpenCvHelper, OpenCvHelper> f) {
        // The copy is a mutable ARGB_8888 bitmap at the source's size, so matToBitmap has a bitmap
        // of matching size to write into and the source is left as it was.
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Utils.matToBitmap(f.apply(new OpenCvHelper(src)).getTargetMat(), out);
        return out;
    }

    private static int filter(int colour, Function<OpenCvHelper, OpenCvHelper> f) {
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        // Masking with 0xffffff drops alpha, so only RGB is compared, which is why the expected
        // colours are masked the same way.
        return filter(b, f).getPixel(1, 1) & 0xffffff;
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void lightColourAndBackgroundFillFollowTheirSteps() {
        // Light: +20 is gamma 0.3, -20 gamma 3.0, 0 leaves the pixel.
        int grey = Color.rgb(128, 128, 128);
        // 128/255 raised to 0.3 is about 0.813, times 255 gives 207, 0xcf; raised to 3.0 it is
        // about 0.127, giving 32, 0x20.
        assertEquals(0xcfcfcf, filter(grey, h -> h.light(20)));
        assertEquals(0x202020, filter(grey, h -> h.light(-20)));
        assertEquals(0x808080, filter(grey, h -> h.light(0)));

        // Colour: 6500 K at 0, +250 K or -635 K per 5 steps; white takes the Kelvin colour.
        assertEquals(Color.rgb(229, 234, 255) & 0xffffff, filter(Color.WHITE, h -> h.color(20)));
        // By that rule +20 is 7500 K, +10 is 7000 K, -10 is 5230 K and -20 is 3960 K.
        assertEquals(Color.rgb(242, 242, 255) & 0xffffff, filter(Color.WHITE, h -> h.color(10)));
        assertEquals(Color.rgb(255, 254, 250) & 0xffffff, filter(Color.WHITE, h -> h.color(0)));
        assertEquals(Color.rgb(255, 231, 212) & 0xffffff, filter(Color.WHITE, h -> h.color(-10)));
        assertEquals(Color.rgb(255, 203, 161) & 0xffffff, filter(Color.WHITE, h -> h.color(-20)));

        // Background fill: level 0 changes nothing; a level whitens the background, not the object.
        Bitmap frame = TestCaptures.frame(120, 120, 1);
        // Level 0 must return the frame pixel for pixel, compared as whole row-major arrays.
        assertArrayEquals(pixels(frame), pixels(filter(frame, h -> h.segmentation(0))));
        Bitmap filled = filter(frame, h -> h.segmentation(30));
        assertEquals(Color.WHITE, filled.getPixel(3, 3));
        assertEquals(Color.WHITE, filled.getPixel(119, 119));
        assertEquals(TestCaptures.OBJECT, filled.getPixel(80, 45));
    }
}
