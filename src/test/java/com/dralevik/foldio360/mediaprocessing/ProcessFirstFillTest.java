/*
 * Renders tiny two-frame captures with background fill 30 under three combinations of the trial
 * and pro flags. For each one it reads one object pixel and one corner pixel of the first rendered
 * frame. The checks show that the fill whitens the background only when trial or pro is on, and
 * that the object keeps its color in every case.
 */
package com.dralevik.foldio360.mediaprocessing;

import static com.dralevik.foldio360.mediaprocessing.MediaFiles.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProcessFirstFillTest {

    /** Renders a capture with bg fill 30 and returns frame 1's background. */
    private static int renderedBackground(Activity activity, String name, boolean trial, boolean pro) throws Exception {
        // Each call uses its own folder name, so the three renders never overwrite one another's
        // frames.
        File dir = new File(CameraUtil.getFoldioDir(activity), name);
        TestCaptures.makeImageCapture(new File(dir, "original"), 2, 240, 240);
        boolean[] finished = {false};
        // The title and progress bar are null here, so the render has to finish and report only
        // through the callback.
        new ProcessFirst(activity, dir, 2, null, null, 30, 20, 20, trial, pro, () -> finished[0] = true).start();
        waitFor(() -> finished[0]);
        // Coordinates are in the rendered frame, which is larger than the 240x240 originals; (450,
        // 270) falls on the object, whose red must stay within 8 of TestCaptures.OBJECT.
        int object = BitmapFactory.decodeFile(new File(dir, "1.jpg").getPath()).getPixel(450, 270);
        assertEquals(Color.red(TestCaptures.OBJECT), Color.red(object), 8);
        return BitmapFactory.decodeFile(new File(dir, "1.jpg").getPath()).getPixel(10, 10);
    }

    @Test
    public void backgroundFillOnlyInTrialOrWithPro() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With neither flag the corner's blue stays near 230, within 4; with trial or pro it rises
        // to about 255, within 2.
        assertEquals(230, Color.blue(renderedBackground(activity, "a", false, false)), 4);
        assertEquals(255, Color.blue(renderedBackground(activity, "b", true, false)), 2);
        assertEquals(255, Color.blue(renderedBackground(activity, "c", false, true)), 2);
    }
}
