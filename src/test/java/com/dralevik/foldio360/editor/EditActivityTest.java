package com.dralevik.foldio360.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.gallery.ImageInfo;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            SystemClock.sleep(20);
        }
    }

    /** Frames 1..n: size/2 wide in the root, size wide in original/. */
    static File capture(String name, int n, int width, int height) throws Exception {
        File root = new File(CameraUtil.getFoldioDir(RuntimeEnvironment.getApplication()), name);
        TestCaptures.makeImageCapture(root, n, width / 2, height / 2);
        TestCaptures.makeImageCapture(new File(root, "original"), n, width, height);
        return root;
    }

    /** Opens the editor on root and waits until the preview and the thumbnail strip are up. */
    static EditActivity open(File root) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("dir", root.getAbsolutePath());
        EditActivity a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // Robolectric lays views out but draws nothing: draw the screen in each frame, as a device does.
        View decor = a.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(() -> {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            return true;
        });
        android.view.ViewGroup strip = a.findViewById(R.id.ll_container_editor);
        waitFor(() -> strip.getChildCount() > 0 && shown(a) != null);
        return a;
    }

    static Bitmap shown(EditActivity a) {
        Object d = ((ImageView) a.findViewById(R.id.image_editor)).getDrawable();
        return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    static Bitmap decode(File f) {
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    static void assertRgb(int r, int g, int b, int c) {
        String msg = "expected " + r + "," + g + "," + b + " got " + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c);
        assertTrue(msg, Math.abs(Color.red(c) - r) <= 8 && Math.abs(Color.green(c) - g) <= 8
                && Math.abs(Color.blue(c) - b) <= 8);
    }

    static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** A finger put down at (x1, y1), moved to (x2, y2) and lifted there. */
    static void drag(View v, float x1, float y1, float x2, float y2) {
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x1, y1));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x2, y2));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x2, y2));
    }

    static void slide(EditActivity a, int seekBarId, float fraction) {
        SeekBar bar = a.findViewById(seekBarId);
        float x = (bar.getWidth() - 1) * fraction;
        drag(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
    }

    /** Centre of the dark (object) pixels. */
    static int[] objectCentre(Bitmap b) {
        long sx = 0, sy = 0, n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.red(b.getPixel(x, y)) < 128) {
                    sx += x;
                    sy += y;
                    n++;
                }
            }
        }
        return new int[]{(int) (sx / n), (int) (sy / n)};
    }

    static DialogFragment purchaseDialog(EditActivity a) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("tag");
    }

    /** Opens the crop menu and lets its box settle. */
    static CropControl openCrop(EditActivity a) {
        a.findViewById(R.id.adj_crop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return a.findViewById(R.id.crop_view);
    }

    static void tryIt(EditActivity a) {
        purchaseDialog(a).getDialog().findViewById(R.id.not_to_purchase_just_try_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editsLightColourAndCropThenSaves() throws Exception {
        File root = capture("c1", 3, 480, 480);
        FileUtil.saveImageInfoJson(root, new ImageInfo());
        EditActivity a = open(root);
        File working1 = new File(a.getFilesDir(), "working/1.jpg");
        assertRgb(230, 230, 230, shown(a).getPixel(10, 10));

        // Light to the top (+20, gamma 0.3): the preview follows; releasing rewrites the working copies.
        slide(a, R.id.editor_seek_bar_light, 1);
        waitFor(() -> Color.red(shown(a).getPixel(10, 10)) > 240);
        assertRgb(247, 247, 247, shown(a).getPixel(10, 10));
        assertRgb(146, 165, 222, shown(a).getPixel(450, 270));
        waitFor(() -> Color.red(decode(working1).getPixel(10, 10)) > 240);

        // Colour to the bottom (-20: 3960 K scales G by 203/255 and B by 161/255).
        a.findViewById(R.id.adj_color).performClick();
        slide(a, R.id.editor_seek_bar_color, 0);
        waitFor(() -> Color.blue(shown(a).getPixel(10, 10)) < 200);
        assertRgb(247, 197, 156, shown(a).getPixel(10, 10));
        waitFor(() -> Color.blue(decode(working1).getPixel(10, 10)) < 200);
        assertRgb(247, 197, 156, decode(working1).getPixel(10, 10));

        // Crop: the box opens inset by 1/7 of the 320x292 view (45,41-274,250); move it by (20, 10).
        CropControl crop = openCrop(a);
        drag(crop, 160, 146, 180, 156);
        assertEquals(65f, crop.getPosLeft(), 0);
        assertEquals(260f, crop.getPosBottom(), 0);

        a.findViewById(R.id.ae_tv_save).performClick();
        waitFor(a::isFinishing);
        // 65,51-294,260 of the whole view onto 480x480: x 97, y 83, 343 square.
        Bitmap full = decode(new File(root, "original/1.jpg"));
        assertEquals(343, full.getWidth());
        assertEquals(343, full.getHeight());
        assertRgb(247, 197, 156, full.getPixel(5, 5));
        // The object (242,120 to 362,240 in frame 1) now starts at 145,37.
        assertRgb(146, 131, 140, full.getPixel(160, 52));
        assertRgb(247, 197, 156, full.getPixel(130, 52));
        assertRgb(247, 197, 156, full.getPixel(160, 22));
        for (int i = 1; i <= 3; i++) {
            Bitmap small = decode(new File(root, i + ".jpg"));
            assertEquals(720, small.getWidth());
            assertEquals(720, small.getHeight());
            assertRgb(247, 197, 156, small.getPixel(5, 5));
        }
        assertFalse(new File(root, "info.json").exists());
        assertEquals("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_DISPLAY_ACTIVITY",
                shadowOf(a.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void backDialogKeepsEditorOnCancelAndCancelsRunningTask() throws Exception {
        File root = capture("c2", 3, 480, 480);
        EditActivity a = open(root);
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.d_tv_right).performClick();
        assertFalse(a.isFinishing());

        // Releasing a slider starts rewriting the working copies; "back" cancels that task.
        slide(a, R.id.editor_seek_bar_light, 1);
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.d_tv_left).performClick();
        assertTrue(a.savingBmpAsyncTask.isCancelled());
        waitFor(a::isFinishing);
    }

    @Test
    public void proToolsOpenOnTrialAndWork() throws Exception {
        File root = capture("c3", 3, 480, 480);
        EditActivity a = open(root);
        File working1 = new File(a.getFilesDir(), "working/1.jpg");

        // Without Pro or trial: the purchase dialog, not the tool. "Try" turns the trial on and selects it.
        a.findViewById(R.id.adj_bg_fill).performClick();
        assertEquals("bgfill", purchaseDialog(a).getArguments().getString("target"));
        assertFalse(a.findViewById(R.id.adj_bg_fill).isSelected());
        tryIt(a);
        assertNull(purchaseDialog(a));
        assertTrue(a.findViewById(R.id.adj_bg_fill).isSelected());
        slide(a, R.id.editor_seek_bar_bg_fill, 0.5f);
        waitFor(() -> Color.blue(shown(a).getPixel(10, 10)) > 250);
        assertRgb(255, 255, 255, shown(a).getPixel(10, 10));
        assertRgb(40, 60, 160, shown(a).getPixel(450, 270));
        waitFor(() -> Color.blue(decode(working1).getPixel(10, 10)) > 250);

        // Radar: the overlay marks the mean centre of the objects (frames 1..3 at x 242,244,240 of
        // 480, side 120; y 120..240), in the 720 working scale.
        a.findViewById(R.id.adj_radar).performClick();
        assertEquals("radar", purchaseDialog(a).getArguments().getString("target"));
        tryIt(a);
        OverlayControl overlay = a.findViewById(R.id.radar_overlay_control);
        waitFor(() -> overlay.getDrawable() != null);
        assertEquals(453, overlay.autoCenterX, 2);
        assertEquals(270, overlay.autoCenterY, 2);
        Bitmap marks = decode(new File(a.getFilesDir(), "working/radarOverlay.png"));
        assertEquals(0, Color.alpha(marks.getPixel(5, 5)));
        assertEquals(Color.RED, marks.getPixel(overlay.autoCenterX, overlay.autoCenterY));

        // Auto-relocate moves the working frames so that centre lies at the image's centre.
        a.findViewById(R.id.auto_relocate).performClick();
        waitFor(() -> Math.abs(objectCentre(decode(working1))[0] - 360) < 3);
        assertEquals(360, objectCentre(decode(working1))[1], 3);

        // Saving in trial without Pro: the purchase dialog instead, nothing written.
        a.findViewById(R.id.ae_tv_save).performClick();
        assertEquals("saving", purchaseDialog(a).getArguments().getString("target"));
        assertFalse(a.isFinishing());
        assertRgb(230, 230, 230, decode(new File(root, "original/1.jpg")).getPixel(5, 5));

        // OK ends both trials and drops what they applied: a second save writes the frames unmoved.
        tryIt(a);
        a.findViewById(R.id.ae_tv_save).performClick();
        waitFor(a::isFinishing);
        assertEquals(TestCaptures.objectLeft(480, 1) + 60, objectCentre(decode(new File(root, "original/1.jpg")))[0], 3);
    }

    @Test
    public void proOpensToolsAndSavesWhatTrialMayNot() throws Exception {
        // Landscape frames: the working copies are 720x540, so the centre scales by 480/720 on both axes.
        File root = capture("c4", 2, 480, 360);
        PrefUtil.putBoolean(RuntimeEnvironment.getApplication(), "isPurchasedPro", true);
        EditActivity a = open(root);
        a.findViewById(R.id.adj_bg_fill).performClick();
        assertNull(purchaseDialog(a));
        assertTrue(a.findViewById(R.id.adj_bg_fill).isSelected());
        slide(a, R.id.editor_seek_bar_bg_fill, 0.5f);
        a.findViewById(R.id.adj_radar).performClick();
        assertNull(purchaseDialog(a));
        OverlayControl overlay = a.findViewById(R.id.radar_overlay_control);
        waitFor(() -> overlay.getDrawable() != null);
        a.findViewById(R.id.auto_relocate).performClick();
        File working1 = new File(a.getFilesDir(), "working/1.jpg");
        waitFor(() -> Math.abs(objectCentre(decode(working1))[0] - 360) < 3);
        // With Pro, saving passes even with a trial flag set: filled and relocated full-size frames.
        PrefUtil.putBoolean(a, "isTrialModeOfBgFillForEdit", true);
        a.findViewById(R.id.ae_tv_save).performClick();
        waitFor(a::isFinishing);
        assertNull(purchaseDialog(a));
        Bitmap full = decode(new File(root, "original/2.jpg"));
        assertRgb(255, 255, 255, full.getPixel(5, 5));
        assertEquals(240, objectCentre(full)[0], 3);
        assertEquals(180, objectCentre(full)[1], 3);
    }

    @Test
    public void cropCornerFollowsTheFingerUpwardWhenItPassesTheSide() throws Exception {
        EditActivity a = open(capture("c6", 1, 480, 480));
        CropControl crop = openCrop(a);
        // The right-top corner (274,41) taken from just above it and moved up 10 and right 26:
        // the top follows the finger and the box, kept square, grows to 45,20-275,250.
        drag(crop, 274, 30, 300, 20);
        assertEquals(20f, crop.getPosTop(), 0);
        assertEquals(275f, crop.getPosRight(), 0);
    }

    @Test
    public void cropMapsTheBoxWithinTheShownImage() throws Exception {
        // A single landscape shot: working copy 720x360, shown 320x160 in the 320x292 view (y 66..226).
        File root = capture("c5", 1, 480, 240);
        EditActivity a = open(root);
        CropControl crop = openCrop(a);
        // A touch keeps the box (45,41-274,250) inside the image: 45,66-274,225.
        drag(crop, 160, 146, 160, 146);
        a.findViewById(R.id.ae_tv_save).performClick();
        waitFor(a::isFinishing);
        // x 45*480/320 = 67, y 0, w 229*480/320 = 343, h 159*240/160 = 238.
        Bitmap full = decode(new File(root, "original/1.jpg"));
        assertEquals(343, full.getWidth());
        assertEquals(238, full.getHeight());
        // The object (242,60 to 362,180) starts at 175,60.
        assertRgb(40, 60, 160, full.getPixel(190, 75));
        assertRgb(230, 230, 230, full.getPixel(160, 75));
        assertEquals(720 * 238 / 343, decode(new File(root, "1.jpg")).getHeight());
    }
}
