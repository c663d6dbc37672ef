/*
 * Drives GalleryActivity under Robolectric over capture folders written into the app's capture
 * directory, checking the album grid, the type filter, select mode, deletion and the edit and
 * upload launches. The helpers build image, single-shot and video folders, start the activity, and
 * then poll until background loading ends, advancing the main looper in short steps between
 * checks. Cells, toolbar buttons and dialogs are reached by view id. Each test writes its folders
 * before calling start(), because the list is read when the activity starts or when the gallery
 * itself begins a reload. waitReload detects such a reload by a replaced adapter or a hidden grid.
 * Folder names are digit strings, and every expected list puts the larger name first.
 */
package com.dralevik.foldio360.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.editor.EditActivity;
import com.dralevik.foldio360.gallery.gallery.GalleryAdapter;
import com.dralevik.foldio360.gallery.gallery.GalleryModel;
import com.dralevik.foldio360.gallery.gallery.MType;
import com.dralevik.foldio360.post.PostActivity;
import com.dralevik.foldio360.post.PostMultipleActivity;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The album page of GalleryActivity: listing, type filter, select mode, delete, edit and upload. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Capture root from CameraUtil.getFoldioDir; every helper writes its folder directly under it.
     */
    static File root() {
        return CameraUtil.getFoldioDir(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes `frames` JPEG frames of 32 by 32 pixels through TestCaptures. Per
     * typeAndFrameOrderOfAFolder, one frame makes a SINGLE_SHOT and two or more make an IMAGE
     * (360) capture.
     */
    static File image(String name, int frames) throws IOException {
        return TestCaptures.makeImageCapture(new File(root(), name), frames, 32, 32);
    }

    /**
     * The empty spin.mp4 is what makes the folder a VIDEO: typeAndFrameOrderOfAFolder deletes it,
     * and getType then returns null although thumb-1.jpg remains.
     */
    static File video(String name) throws IOException {
        File dir = new File(root(), name);
        TestCaptures.writeJpeg(TestCaptures.frame(32, 32, 1), new File(dir, "thumb-1.jpg"));
        new File(dir, "spin.mp4").createNewFile();
        return dir;
    }

    /**
     * Checks first, so a condition that already holds returns without idling. Each round advances
     * the main looper clock by 20 ms, which runs posted and delayed work, then sleeps 10 ms so
     * background threads can post their results. The loop fails after 30 seconds of wall time.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Starts the gallery and waits until the album page shows its list or its empty state. */
    static GalleryActivity start() throws InterruptedException {
        // setup() runs create, start and resume. fg_pb_loading goes GONE once loading ends,
        // whether a list or the empty state is then shown.
        GalleryActivity a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.fg_pb_loading).getVisibility() == View.GONE);
        return a;
    }

    /**
     * Reloads install a new adapter on this view, and waitReload compares against the old adapter
     * instance.
     */
    static RecyclerView grid(GalleryActivity a) {
        return a.findViewById(R.id.recyclerView);
    }

    static List<String> names(GalleryActivity a) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data rather than its views, so positions that are off screen still
        // count.
        for (GalleryModel m : ((GalleryAdapter) grid(a).getAdapter()).getData()) names.add(m.dir.getName());
        return names;
    }

    /** Waits for a reload started by the gallery: a new adapter or the empty state. */
    static void waitReload(GalleryActivity a, RecyclerView.Adapter old) throws InterruptedException {
        // A filter that matches nothing hides the grid, and may do so without swapping the
        // adapter, so GONE also ends the wait.
        waitFor(() -> grid(a).getAdapter() != old || grid(a).getVisibility() == View.GONE);
    }

    /**
     * RecyclerView binds holders only for laid-out positions, so this scrolls first and waits
     * until a layout pass has bound the position.
     */
    static View cell(GalleryActivity a, int position) throws InterruptedException {
        grid(a).scrollToPosition(position);
        waitFor(() -> grid(a).findViewHolderForAdapterPosition(position) != null);
        return grid(a).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks in the given order. In select mode each click toggles its cell, so tapping a selected
     * cell again deselects it.
     */
    static void tap(GalleryActivity a, int... positions) throws InterruptedException {
        for (int p : positions) cell(a, p).performClick();
    }

    /**
     * Idles the main looper after the click so that work the handler posted has run before the
     * caller asserts.
     */
    static void click(GalleryActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false. The lookup stays within root, so
     * passing a cell or the viewpager limits the match to that subtree.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Searches the whole window, for toolbar views that lie outside the pager.
     */
    static boolean shown(GalleryActivity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    static String title(GalleryActivity a) {
        return ((TextView) a.findViewById(R.id.ag_tv_title)).getText().toString();
    }

    /**
     * Presses d_tv_right on the most recent dialog, which the delete tests treat as the confirm
     * button.
     */
    static void confirmDelete() {
        ShadowDialog.getLatestDialog().findViewById(R.id.d_tv_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Which of edit, upload, share, delete are enabled, as four letters or dashes. */
    static String buttons(GalleryActivity a) {
        // The ids and the letters share positions, so with only share and delete enabled the
        // result is "--SD".
        int[] ids = {R.id.ag_iv_edit, R.id.ag_iv_upload, R.id.ag_iv_share, R.id.ag_iv_delete};
        String letters = "EUSD";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) sb.append(a.findViewById(ids[i]).isEnabled() ? letters.charAt(i) : '-');
        return sb.toString();
    }

    /**
     * The delete test expects this preference to point at the first frame of the newest surviving
     * capture, and to be "" once none remain.
     */
    static String lastPic() {
        return PrefUtil.getString(RuntimeEnvironment.getApplication(), "last_pic_path");
    }

    @Test
    public void browseListsCapturesNewestFirstWithThumbnails() throws Exception {
        // Four folders are listed: a 3-frame capture, a single shot, a video and a 2-frame capture
        // marked uploaded. Two more folders are written but not listed.
        image("20240101120000", 3);
        image("20240301120000", 1);
        video("20240201120000");
        File uploaded = image("20240401120000", 2);
        // Saving info.json with an uploaded URL marks the capture as uploaded, which is shown as
        // the dot instead of the 360 icon.
        ImageInfo info = new ImageInfo();
        info.setUploadedUrl("http://localhost/c/1");
        FileUtil.saveImageInfoJson(uploaded, info);
        new File(root(), "20240501120000").mkdirs();                     // empty folder: not listed
        // A folder holding only a frame named x.jpg is left out of the expected list, just like
        // the empty one.
        TestCaptures.writeJpeg(TestCaptures.frame(8, 8, 1), new File(root(), "20240601120000/x.jpg"));

        GalleryActivity a = start();

        assertTrue(shown(a.findViewById(R.id.viewpager), R.id.recyclerView));
        assertFalse(shown(a.findViewById(R.id.viewpager), R.id.fg_ll_no_images));
        assertEquals(List.of("20240401120000", "20240301120000", "20240201120000", "20240101120000"), names(a));
        // uploaded 360: dot, no icon; single shot: neither; 360 not uploaded: icon
        View up = cell(a, 0), single = cell(a, 1), old = cell(a, 3);
        assertTrue(shown(up, R.id.image360_uploaded_dot));
        assertFalse(shown(up, R.id.image360_icon));
        assertFalse(shown(single, R.id.image360_uploaded_dot) || shown(single, R.id.image360_icon));
        assertTrue(shown(old, R.id.image360_icon));
        assertFalse(shown(old, R.id.image360_uploaded_dot));
        // Position 2 is the video folder, third in name order.
        assertSame(MType.VIDEO, ((GalleryAdapter) grid(a).getAdapter()).getData().get(2).type);

        // each cell's thumbnail is loaded from its folder's first frame (video: thumb-1.jpg)
        for (int i = 0; i < 4; i++) {
            ImageView image = cell(a, i).findViewById(R.id.image);
            // Glide loads asynchronously, so the wait lasts until its drawable replaces whatever
            // the cell showed before.
            waitFor(() -> image.getDrawable() instanceof GlideDrawable);
            Drawable d = image.getDrawable();
            // Draws the drawable into a 16 by 16 bitmap and samples pixel (1,1). Its red channel
            // must lie within 8 of TestCaptures.BACKGROUND, a margin for JPEG loss and scaling.
            Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, 16, 16);
            d.draw(new Canvas(b));
            assertEquals(Color.red(TestCaptures.BACKGROUND), Color.red(b.getPixel(1, 1)), 8);
        }
    }

    @Test
    public void emptyStatesRefuseSelectMode() throws Exception {
        // No folders have been written, so the album page shows its empty state.
        GalleryActivity a = start();
        assertTrue(shown(a.findViewById(R.id.viewpager), R.id.fg_ll_no_images));
        assertFalse(shown(a.findViewById(R.id.viewpager), R.id.recyclerView));
        // ag_tv_top_sub toggles select mode; with no items the gallery refuses to enter it.
        click(a, R.id.ag_tv_top_sub);
        assertFalse(shown(a, R.id.ag_ll_select_mode));

        // a filter that matches nothing shows the empty state too, even after a selection was made
        video("20240101120000");
        // A fresh start is needed, because the running activity read the empty folder list when it
        // started.
        a = start();
        // Enters select mode, selects the only item (a video), and leaves select mode before
        // filtering.
        click(a, R.id.ag_tv_top_sub);
        tap(a, 0);
        click(a, R.id.ag_tv_top_sub);
        RecyclerView.Adapter old = grid(a).getAdapter();
        // Opens the type dropdown and picks single shot, which matches nothing here.
        click(a, R.id.ag_tv_title_wrapper);
        click(a, R.id.option_single_shot);
        waitReload(a, old);
        assertTrue(shown(a.findViewById(R.id.viewpager), R.id.fg_ll_no_images));
        click(a, R.id.ag_tv_top_sub);
        assertFalse(shown(a, R.id.ag_ll_select_mode));
    }

    @Test
    public void filterByTypeRefetchesTheList() throws Exception {
        image("20240101120000", 3);
        image("20240301120000", 1);
        video("20240201120000");
        GalleryActivity a = start();

        // The dropdown replaces the title and hides the option for the type in force, which is all
        // types at first.
        click(a, R.id.ag_tv_title_wrapper);
        assertTrue(shown(a, R.id.gallery_options));
        assertFalse(shown(a, R.id.ag_tv_title));
        assertFalse(shown(a, R.id.option_all));
        assertTrue(shown(a, R.id.option_video));

        RecyclerView.Adapter old = grid(a).getAdapter();
        click(a, R.id.option_video);
        waitReload(a, old);
        assertEquals(List.of("20240201120000"), names(a));
        assertEquals(a.getString(R.string.gallery_video), title(a));
        assertFalse(shown(a, R.id.gallery_options));
        assertTrue(shown(a, R.id.ag_tv_title));

        // With video in force, the video option is now the hidden one and "all" is offered.
        click(a, R.id.ag_tv_title_wrapper);
        assertFalse(shown(a, R.id.option_video));
        assertTrue(shown(a, R.id.option_all));
        old = grid(a).getAdapter();
        click(a, R.id.option_image360);
        waitReload(a, old);
        assertEquals(List.of("20240101120000"), names(a));
        assertEquals(a.getString(R.string.gallery_image360), title(a));

        // back on the album page, and out of select mode, the title still names the type in
        // force, whose option stays hidden; picking that type only closes the dropdown
        click(a, R.id.uploadLayout);
        click(a, R.id.libraryLayout);
        assertEquals(a.getString(R.string.gallery_image360), title(a));
        click(a, R.id.ag_tv_top_sub);
        click(a, R.id.ag_tv_top_sub);
        assertEquals(a.getString(R.string.gallery_image360), title(a));
        click(a, R.id.ag_tv_title_wrapper);
        assertTrue(shown(a, R.id.option_all));
        assertFalse(shown(a, R.id.option_image360));
        old = grid(a).getAdapter();
        // Picking the type already in force closes the dropdown. The 20 rounds of 20 ms that
        // follow give a reload time to start, and the adapter must still be the same instance.
        click(a, R.id.option_image360);
        assertFalse(shown(a, R.id.gallery_options));
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertSame(old, grid(a).getAdapter());

        // Switches to video without waiting; the later change to all must then reload all three
        // folders.
        click(a, R.id.ag_tv_title_wrapper);
        click(a, R.id.option_video);
        click(a, R.id.ag_tv_title_wrapper);
        old = grid(a).getAdapter();
        click(a, R.id.option_all);
        waitReload(a, old);
        assertEquals(3, names(a).size());
        assertFalse(shown(a, R.id.gallery_options));
    }

    @Test
    public void selectAndDeleteRemovesFoldersAndKeepsLastPic() throws Exception {
        // In grid order: position 0 is the video, 1 is c, 2 is b and 3 is a1.
        File a1 = image("20240101120000", 2);
        File b = image("20240201120000", 2);
        File c = image("20240301120000", 2);
        File v = video("20240401120000");
        GalleryActivity a = start();

        // Entering select mode sets the title to "select" and the top button to "cancel". Every
        // action stays disabled until something is selected.
        click(a, R.id.ag_tv_top_sub);
        assertTrue(shown(a, R.id.ag_ll_select_mode));
        assertEquals(a.getString(R.string.select), title(a));
        assertEquals(a.getString(R.string.cancel), ((TextView) a.findViewById(R.id.ag_tv_top_sub)).getText().toString());
        assertEquals("----", buttons(a));

        // Selects the video and the newest image capture.
        tap(a, 0, 1);
        assertTrue(shown(cell(a, 0), R.id.ig_iv_checked) && shown(cell(a, 1), R.id.ig_iv_checked));
        assertEquals("--SD", buttons(a));

        click(a, R.id.ag_iv_delete);
        confirmDelete();
        assertFalse(v.exists() || c.exists());
        assertTrue(b.exists() && a1.exists());
        assertEquals(List.of("20240201120000", "20240101120000"), names(a));
        // The newest capture left is b, so the last picture moves to b's first frame.
        assertEquals(new File(b, "1.jpg").getAbsolutePath(), lastPic());
        // Select mode stays on, but with the selection emptied, so every button is disabled again.
        assertTrue(shown(a, R.id.ag_ll_select_mode));
        assertEquals("----", buttons(a));

        // deleting what is left empties the album and leaves select mode
        tap(a, 0, 1);
        click(a, R.id.ag_iv_delete);
        confirmDelete();
        assertFalse(b.exists() || a1.exists());
        // No capture remains, so the preference holds an empty string.
        assertEquals("", lastPic());
        assertFalse(shown(a, R.id.ag_ll_select_mode));
        assertEquals(a.getString(R.string.select), ((TextView) a.findViewById(R.id.ag_tv_top_sub)).getText().toString());
        assertTrue(shown(a.findViewById(R.id.viewpager), R.id.fg_ll_no_images));
    }

    @Test
    public void editAndUploadOpenTheirScreensWithTheirExtras() throws Exception {
        // Newer is at position 0 and older at position 1.
        File older = image("20240101120000", 2);
        File newer = image("20240201120000", 2);
        GalleryActivity a = start();
        click(a, R.id.ag_tv_top_sub);
        tap(a, 1);

        click(a, R.id.ag_iv_edit);
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // launch.
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // Edit gets the folder as a path string, a single upload gets the File itself, and a
        // multiple upload gets a list of GalleryModel.
        assertEquals(older.getAbsolutePath(), edit.getStringExtra("dir"));

        click(a, R.id.ag_iv_upload);
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(older, post.getSerializableExtra("dir"));
        assertEquals("GalleryActivity", post.getStringExtra("from"));

        // Adds the newer capture. Two selected items make upload open PostMultipleActivity, and
        // the older capture, tapped first, is expected first in the list.
        tap(a, 0);
        click(a, R.id.ag_iv_upload);
        Intent multi = shadowOf(a).getNextStartedActivity();
        assertEquals(PostMultipleActivity.class.getName(), multi.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<GalleryModel> items = (ArrayList<GalleryModel>) multi.getSerializableExtra("dir");
        assertEquals(older, items.get(0).dir);
        assertEquals(newer, items.get(1).dir);
        assertEquals("GalleryActivity", multi.getStringExtra("from"));
    }

    @Test
    public void selectionRulesLimitAndButtons() throws Exception {
        // 21 folders in total. The video is at position 0 and the single shot at 1; the 19
        // two-frame captures, with names ending 10 to 28, fill positions 2 to 20 from the largest
        // name down.
        video("20240301120000");
        image("20240201120000", 1);
        for (int i = 10; i < 29; i++) image("202401011200" + i, 2);
        GalleryActivity a = start();
        click(a, R.id.ag_tv_top_sub);

        tap(a, 2);
        assertEquals("EUSD", buttons(a));        // one 360 capture: everything
        tap(a, 3);
        assertEquals("-USD", buttons(a));        // several 360 captures: upload, share, delete
        // Deselects 2 and 3 and selects 1, which leaves only the single shot.
        tap(a, 2, 3, 1);
        assertEquals("E-SD", buttons(a));        // a single shot cannot be uploaded
        // Deselects 1 and selects 0, which leaves only the video.
        tap(a, 1, 0);
        assertEquals("--SD", buttons(a));        // a video can neither be edited nor uploaded
        tap(a, 2);
        assertEquals("--SD", buttons(a));

        // at most 20 items: the 21st tap is ignored
        tap(a, 1);
        // Positions 0 and 2 are selected, and tapping 1 makes three. Taps on 3 through 19 add 17
        // more, reaching 20, so the tap on 20 is ignored.
        for (int i = 3; i < 21; i++) tap(a, i);
        assertEquals(20, ((GalleryAdapter) grid(a).getAdapter()).getSelectedItemCount());
        assertFalse(shown(cell(a, 20), R.id.ig_iv_checked));
        // Freeing one slot by deselecting 0 lets the next tap on 20 be accepted.
        tap(a, 0);
        tap(a, 20);
        assertTrue(shown(cell(a, 20), R.id.ig_iv_checked));
    }

    @Test
    public void afterARecreationSelectModeActsOnTheShownList() throws Exception {
        image("20240101120000", 2);
        // recreate() destroys the activity and builds a new instance, as a configuration change
        // does; c.get() then returns the new one.
        ActivityController<GalleryActivity> c = Robolectric.buildActivity(GalleryActivity.class).setup();
        c.recreate();
        GalleryActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.fg_pb_loading).getVisibility() == View.GONE);
        click(a, R.id.ag_tv_top_sub);
        assertTrue(shown(a, R.id.ag_ll_select_mode));
        tap(a, 0);
        // One 360 capture selected enables every action, so the buttons are worked out from the
        // list the new instance shows.
        assertEquals("EUSD", buttons(a));
    }

    @Test
    public void selectAgainKeepsTheTypeRulesForWhatStaysSelected() throws Exception {
        video("20240101120000");
        GalleryActivity a = start();
        click(a, R.id.ag_tv_top_sub);
        tap(a, 0);
        // Leaves and re-enters select mode; the video stays selected, so the buttons follow the
        // video rules instead of showing four dashes.
        click(a, R.id.ag_tv_top_sub);
        click(a, R.id.ag_tv_top_sub);
        assertEquals("--SD", buttons(a));
    }

    @Test
    public void typeAndFrameOrderOfAFolder() throws Exception {
        File dir = image("20240101120000", 2);
        // With 10.jpg added, the frames sort by number as 1, 2, 10, and not as text, which would
        // give 1, 10, 2.
        TestCaptures.writeJpeg(TestCaptures.frame(8, 8, 10), new File(dir, "10.jpg"));
        // info.json is expected among the other files, and the "original" directory appears in
        // neither list.
        FileUtil.saveImageInfoJson(dir, new ImageInfo());
        new File(dir, "original").mkdirs();
        ArrayList<File> frames = new ArrayList<>(), others = new ArrayList<>();
        // Fills the two lists passed in instead of returning a result.
        FileUtil.getOriginalSortedImages(dir, frames, others);
        assertEquals(List.of(new File(dir, "1.jpg"), new File(dir, "2.jpg"), new File(dir, "10.jpg")), frames);
        assertEquals(List.of(new File(dir, "info.json")), others);

        assertSame(MType.IMAGE, FileUtil.getType(dir));
        assertSame(MType.SINGLE_SHOT, FileUtil.getType(image("20240201120000", 1)));
        File v = video("20240301120000");
        assertSame(MType.VIDEO, FileUtil.getType(v));
        new File(v, "spin.mp4").delete();
        assertEquals(null, FileUtil.getType(v));  // thumbnails alone are no capture
    }
}
