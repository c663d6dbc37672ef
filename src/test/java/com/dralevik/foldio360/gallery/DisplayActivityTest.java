/*
 * Tests the single-capture viewer DisplayActivity and the video screen, using helpers from
 * GalleryActivityTest and captures written by TestCaptures. The frames of a 360 capture are told
 * apart by the x at which their dark object starts, so waitForFrame renders the viewer's drawable
 * and compares that x with TestCaptures.objectLeft for the expected frame. Other tests cover the
 * edit and upload intents, the reload broadcast that rebuilds the thumbnail strip, a delete that
 * updates the gallery's list and last picture, and a one-frame capture with an undated name that
 * gets the single-shot layout.
 */
package com.dralevik.foldio360.gallery;

import static com.dralevik.foldio360.gallery.GalleryActivityTest.image;
import static com.dralevik.foldio360.gallery.GalleryActivityTest.lastPic;
import static com.dralevik.foldio360.gallery.GalleryActivityTest.names;
import static com.dralevik.foldio360.gallery.GalleryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.editor.EditActivity;
import com.dralevik.foldio360.post.PostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** DisplayActivity (one capture: strip, zoom, edit, upload, delete, reload) and the ExoPlayer screen. */
@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {

    /**
     * Width and height of every generated frame; objectLeft renders into a bitmap of the same
     * size, so its x values line up with TestCaptures.objectLeft(SIZE, i).
     */
    static final int SIZE = 64;

    static DisplayActivity open(File dir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class);
        intent.putExtra("path", dir.getAbsolutePath());
        return Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, such as dialogs and activity
        // starts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(DisplayActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the viewer to show the capture's frame i (1-based), told by where the object starts. */
    static void waitForFrame(ImageView view, int i) throws InterruptedException {
        // The drawable must be a Glide one, so an empty or placeholder state never matches, and
        // its object edge must lie within 1 pixel of the expected frame's.
        waitFor(() -> view.getDrawable() instanceof GlideDrawable
                && Math.abs(objectLeft(view.getDrawable()) - TestCaptures.objectLeft(SIZE, i)) <= 1);
    }

    static int objectLeft(Drawable d) {
        // Draws the drawable scaled to SIZE × SIZE, then scans the row at SIZE/4 + 4 (row 20 for
        // 64) from the left; the first pixel with red below 135 is the object's left edge, and -1
        // means that row has no dark pixel.
        Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, SIZE, SIZE);
        d.draw(new Canvas(b));
        for (int x = 0; x < SIZE; x++) {
            if (Color.red(b.getPixel(x, SIZE / 4 + 4)) < 135) return x;
        }
        return -1;
    }

    @Test
    public void viewA360CaptureScrollZoomEditUploadReload() throws Exception {
        // The directory name is parsed into the title checked below; the 4 frames are SIZE × SIZE.
        File dir = TestCaptures.makeImageCapture(new File(GalleryActivityTest.root(), "20240102030400"), 4, SIZE, SIZE);
        GalleryActivity gallery = GalleryActivityTest.start();
        DisplayActivity a = open(dir);
        ImageView image = a.findViewById(R.id.image);

        assertEquals("2024.01.02 03:04", ((TextView) a.findViewById(R.id.av_tv_title)).getText().toString());
        // The strip holds one thumbnail per frame plus two further children, so 4 frames give 6.
        assertEquals(4 + 2, ((LinearLayout) a.findViewById(R.id.ll_container)).getChildCount());
        waitForFrame(image, 1);

        // the strip scrolls one thumbnail per 46dp: the third thumbnail shows frame 3
        a.findViewById(R.id.av_hs_thumb).scrollTo(2 * 46, 0);
        // Scrolling to 2 × 46 = 92 moves to the third thumbnail, and the viewer follows with frame
        // 3.
        waitForFrame(image, 3);

        // Zoom shows the cancel button and a touch-blocking overlay and hides itself; cancel
        // reverses all three.
        click(a.getWindow().getDecorView(), R.id.zoom_button);
        assertTrue(shown(a, R.id.cancel_zoom_button) && shown(a, R.id.untouchable_overlay));
        assertFalse(shown(a, R.id.zoom_button));
        click(a.getWindow().getDecorView(), R.id.cancel_zoom_button);
        assertTrue(shown(a, R.id.zoom_button));
        assertFalse(shown(a, R.id.cancel_zoom_button) || shown(a, R.id.untouchable_overlay));

        // Edit passes the directory as the string "dir", while upload passes it as a Serializable
        // File plus a "from" extra naming this screen, so the two extras differ in type.
        click(a.getWindow().getDecorView(), R.id.av_iv_edit);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), edit.getStringExtra("dir"));
        click(a.getWindow().getDecorView(), R.id.av_iv_upload);
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(dir, post.getSerializableExtra("dir"));
        assertEquals("DisplayActivity", post.getStringExtra("from"));

        // the editor saved a new frame set: the strip is rebuilt, and back makes the gallery restart
        TestCaptures.writeJpeg(TestCaptures.frame(SIZE, SIZE, 5), new File(dir, "5.jpg"));
        // The fifth frame on disk only appears after this broadcast, which rebuilds the strip to 5
        // + 2 children.
        a.sendBroadcast(new Intent("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_DISPLAY_ACTIVITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5 + 2, ((LinearLayout) a.findViewById(R.id.ll_container)).getChildCount());
        // After a reload, back finishes both the viewer and the gallery and starts a new
        // GalleryActivity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing() && gallery.isFinishing());
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteInTheViewerUpdatesTheGallery() throws Exception {
        // The gallery lists the newer capture first, so tapping position 0 opens it.
        File older = image("20240101120000", 2);
        File newer = image("20240201120000", 2);
        GalleryActivity gallery = GalleryActivityTest.start();
        GalleryActivityTest.tap(gallery, 0);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(newer.getAbsolutePath(), view.getStringExtra("path"));

        DisplayActivity a = Robolectric.buildActivity(DisplayActivity.class, view).setup().get();
        click(a.getWindow().getDecorView(), R.id.av_iv_delete);
        // The right button confirms the delete: the directory is removed, the viewer finishes, and
        // the gallery drops the capture and takes the older capture's first frame as its last
        // picture.
        ShadowDialog.getLatestDialog().findViewById(R.id.d_tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(newer.exists());
        assertTrue(a.isFinishing());
        assertEquals(List.of("20240101120000"), names(gallery));
        assertEquals(new File(older, "1.jpg").getAbsolutePath(), lastPic());
    }

    @Test
    public void singleShotWithUndatedNameHasNoStripZoomOrUpload() throws Exception {
        // A name that is not a timestamp gives app_name as the title; a single frame selects the
        // single-shot viewer with upload disabled and the strip, zoom button and 360 viewer
        // hidden.
        File dir = image("123", 1);
        DisplayActivity a = open(dir);
        assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.av_tv_title)).getText().toString());
        assertFalse(a.findViewById(R.id.av_iv_upload).isEnabled());
        assertFalse(shown(a, R.id.av_hs_thumb) || shown(a, R.id.zoom_button) || shown(a, R.id.image_viewer_for_image360));
        assertTrue(shown(a, R.id.image_viewer_for_singleshot34));
        ImageView single = a.findViewById(R.id.image_singleshot);
        waitFor(() -> single.getDrawable() != null);
        // The 360 image view stays empty because only the single-shot view loads the picture.
        assertEquals(null, ((ImageView) a.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void exoPlayerScreenShowsTheVideoViewerLayout() {
        // Built without an intent; the test checks only that the layout's video view, visible play
        // button and thumbnail strip exist.
        ActivityController<DisplayVideoExoPlayerActivity> c = Robolectric.buildActivity(DisplayVideoExoPlayerActivity.class).setup();
        View root = c.get().findViewById(android.R.id.content);
        assertNotNull(root.findViewById(R.id.video));
        assertTrue(root.findViewById(R.id.play_btn).isShown());
        assertNotNull(root.findViewById(R.id.av_hs_thumb));
    }
}
