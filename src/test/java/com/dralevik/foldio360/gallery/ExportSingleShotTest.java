/*
 * Builds a 360 image capture with 240 px frames, 480 px originals and an info.json edit, opens
 * DisplayActivity on it, exports a single shot through the share dialogs, and checks that the one
 * file in cache/export is 480 px wide, with the colour edit applied to the object and the
 * background filled near white.
 */
package com.dralevik.foldio360.gallery;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExportSingleShotTest {

    @Test
    public void singleShotOfA360CaptureTakesItsColourAndBackgroundFill() throws Exception {
        TestCaptures.forgetFileProviderRoots();
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(CameraUtil.getFoldioDir(context), "20240101120000");
        TestCaptures.makeImageCapture(dir, 3, 240, 240);
        // The originals are twice the frame size, so the 480 px width shows the shot is taken from
        // the original folder.
        TestCaptures.makeImageCapture(new File(dir, "original"), 3, 480, 480);
        FileUtil.saveImageInfoJson(dir, new ImageInfo(20, 0, 30));

        Intent intent = new Intent(context, DisplayActivity.class).putExtra("path", dir.getPath());
        DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        activity.findViewById(R.id.av_iv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_export_singleshot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_share_export).performClick();

        // Exactly one file is offered from cache/export.
        File[] shots = new File(activity.getCacheDir(), "export").listFiles();
        assertEquals(1, shots.length);
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getAbsolutePath());
        assertEquals(480, shot.getWidth());
        // Colour -20 (3960 K: G x 203/255, B x 161/255), then the background filled white.
        int background = shot.getPixel(10, 10);
        int object = shot.getPixel(300, 180);
        // ORing each channel with 0x03 ignores its two lowest bits, so JPEG values from 0xFC up
        // count as white.
        assertEquals(Color.WHITE, background | 0x030303);
        assertEquals(40, Color.red(object), 8);
        assertEquals(48, Color.green(object), 8);
        assertEquals(101, Color.blue(object), 8);
    }
}
