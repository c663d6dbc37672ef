/*
 * Checks exports started from GalleryActivity's share button and from DisplayActivity: zipped data
 * of one or several captures, a cancelled export, a rendered video clip, a single shot, and save
 * to album. capture builds a folder of 64 px frames, optionally with an info.json edit.
 * shareInGallery selects the first items and taps share, tap clicks an id in the newest dialog,
 * and shared waits for the chooser and maps its stream uri back to a file under the cache dir. The
 * MediaFiles probes summarise files as strings such as "3 640x640" or a sorted zip entry list.
 */
package com.dralevik.foldio360.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

import static com.dralevik.foldio360.mediaprocessing.MediaFiles.gif;
import static com.dralevik.foldio360.mediaprocessing.MediaFiles.image;
import static com.dralevik.foldio360.mediaprocessing.MediaFiles.mp4;
import static com.dralevik.foldio360.mediaprocessing.MediaFiles.waitFor;
import static com.dralevik.foldio360.mediaprocessing.MediaFiles.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export from the gallery's share button and the viewer's share and save to album. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Save to album writes here; tests count its entries after saving.
     */
    private final File mPictures = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES + "/Foldio360");

    /** A capture of 64 px frames; light 10 in info.json darkens the exported frames. */
    private File capture(String name, int frames, boolean edited) throws IOException {
        // The frames are 64 px, yet the renders checked below are 640 px.
        File dir = TestCaptures.makeImageCapture(new File(CameraUtil.getFoldioDir(mContext), name), frames, 64, 64);
        if (edited) FileUtil.saveImageInfoJson(dir, new ImageInfo(10, 20, 0));
        return dir;
    }

    /** Opens the gallery, selects its first count items and taps share. */
    private GalleryActivity shareInGallery(int count) throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits until the list has bound count rows, because rows load asynchronously.
        waitFor(() -> list.getChildCount() == count);
        activity.findViewById(R.id.ag_tv_top_sub).performClick();
        // Clicks the first count rows after the ag_tv_top_sub tap, then opens the share dialog.
        for (int i = 0; i < count; i++) list.getChildAt(i).performClick();
        activity.findViewById(R.id.ag_iv_share).performClick();
        return activity;
    }

    private static void tap(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The file a share chooser offers (a FileProvider uri into cacheDir/export). */
    private static File shared(Activity activity, String type) throws Exception {
        Intent[] chooser = new Intent[1];
        // The lambda stores each polled intent in the array; getNextStartedActivity removes it
        // from the queue, so it is read only once.
        waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The uri's path is appended to the cache dir, so this holds only while the provider's
        // path names the export folder under cacheDir.
        return new File(activity.getCacheDir(), uri.getPath());
    }

    private static int backgroundRed(Bitmap bitmap) {
        // Pixel (2, 2) lies in the background corner of every frame used here.
        return Color.red(bitmap.getPixel(2, 2));
    }

    /** FileProvider keeps each authority's roots in a static map; every test has its own cache dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestCaptures.forgetFileProviderRoots();
    }

    private DisplayActivity view(File dir) {
        Intent intent = new Intent(mContext, DisplayActivity.class).putExtra("path", dir.getPath());
        return Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
    }

    @Test
    public void allDataOfOneCaptureIsZippedWithEditedFramesAndOffered() throws Exception {
        File dir = capture("20240101120000", 3, true);
        GalleryActivity activity = shareInGallery(1);
        tap(R.id.menu_data_export);

        File zip = shared(activity, "application/zip");
        assertEquals(Arrays.asList("1.jpg", "2.jpg", "3.jpg", "clip.mp4", "exportGif.gif", "film.jpg",
                "singleShot.jpg"), zip(zip));
        // The rendered GIF has 3 frames of 640x640 at 100 ms each; the film is the 3 frames side
        // by side, 3 * 640 = 1920 wide.
        assertEquals("3 640x640 100 ms", gif(new File(dir, "exportGif.gif")));
        assertEquals("3 640x640", mp4(new File(dir, "clip.mp4")));
        assertEquals("1920x640", image(new File(dir, "film.jpg")));
        assertEquals("640x640", image(new File(dir, "singleShot.jpg")));
        try (ZipFile zipFile = new ZipFile(zip)) {
            Bitmap exported = BitmapFactory.decodeStream(zipFile.getInputStream(zipFile.getEntry("1.jpg")));
            Bitmap shot = BitmapFactory.decodeFile(new File(dir, "1.jpg").getPath());
            // The edit darkens the exported frame: its background red is more than 15 below the
            // captured frame's.
            assertTrue(backgroundRed(exported) < backgroundRed(shot) - 15);
        }
    }

    @Test
    public void severalItemsGoInOneZipWithAFolderEach() throws Exception {
        capture("20240101120000", 2, false);
        capture("20240102120000", 1, false);
        GalleryActivity activity = shareInGallery(2);
        // Single shot is disabled once two items are selected.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.menu_export_singleshot).isEnabled());
        tap(R.id.menu_data_export);

        // Each capture gets its own folder in the zip; the one-frame capture holds only 1.jpg.
        String image = "20240101120000/";
        assertEquals(Arrays.asList(image + "1.jpg", image + "2.jpg", image + "clip.mp4", image + "exportGif.gif",
                image + "film.jpg", image + "singleShot.jpg", "20240102120000/1.jpg"),
                zip(shared(activity, "application/zip")));
    }

    @Test
    public void cancelledExportRemovesOnlyItsTemporaryFiles() throws Exception {
        File dir = capture("20240101120000", 3, true);
        GalleryActivity activity = shareInGallery(1);
        tap(R.id.menu_data_export);
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = progress.findViewById(R.id.du_pb_progress);
        // GIF, MP4 and frames: a step per frame each, plus the single shot and the film
        assertEquals(3 * 3 + 2, bar.getMax());

        // Waits until some work has started, so the cancel interrupts a running export.
        waitFor(() -> bar.getProgress() > 0);
        progress.findViewById(R.id.du_b_button).performClick();
        waitFor(() -> !progress.isShowing());
        String[] left = dir.list();
        Arrays.sort(left);
        // Only the capture's frames and info.json remain: every rendered file was removed, and no
        // chooser started.
        assertEquals(Arrays.asList("1.jpg", "2.jpg", "3.jpg", "info.json"), Arrays.asList(left));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoClipIsRenderedThenOfferedOrSavedToPictures() throws Exception {
        File dir = capture("20240101120000", 3, false);
        GalleryActivity activity = shareInGallery(1);
        tap(R.id.menu_export_video);
        tap(R.id.menu_share_export);

        File video = shared(activity, "video/mp4");
        assertEquals("3 640x640", mp4(video));
        // The offered video has the same length as clip.mp4 in the capture, so the capture's
        // render is what gets copied.
        assertEquals(new File(dir, "clip.mp4").length(), video.length());
        // not 24 frames: every other frame, shown longer
        assertEquals("2 216x216 150 ms", gif(new File(activity.getCacheDir(), "thumbGif.gif")));

        activity.findViewById(R.id.ag_iv_share).performClick();
        tap(R.id.menu_export_video);
        tap(R.id.menu_share_save_to_album);
        // Saving runs in the background; the test waits for the single new file.
        waitFor(() -> mPictures.list() != null && mPictures.list().length == 1);
        File saved = mPictures.listFiles()[0];
        // The saved name is video_ followed by 14 digits.
        assertTrue(saved.getName().matches("video_\\d{14}\\.mp4"));
        assertEquals("3 640x640", mp4(saved));
        // Saving starts no chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void singleShotFromTheViewerIsTheEditedOriginalOfferedOrSaved() throws Exception {
        File dir = capture("20240101120000", 2, true);
        // An 80 px original, so the shot's size shows it was taken from original/ rather than from
        // the 64 px frame.
        TestCaptures.writeJpeg(TestCaptures.frame(80, 80, 1), new File(dir, "original/1.jpg"));
        DisplayActivity activity = view(dir);
        activity.findViewById(R.id.av_iv_share).performClick();
        tap(R.id.menu_export_singleshot);
        tap(R.id.menu_share_export);

        File shot = shared(activity, "image/jpeg");
        assertEquals("80x80", image(shot));
        Bitmap original = BitmapFactory.decodeFile(new File(dir, "original/1.jpg").getPath());
        // The edit darkens the shot relative to the unedited original.
        assertTrue(backgroundRed(BitmapFactory.decodeFile(shot.getPath())) < backgroundRed(original) - 15);

        activity.findViewById(R.id.av_iv_share).performClick();
        tap(R.id.menu_export_singleshot);
        tap(R.id.menu_share_save_to_album);
        // No wait here: the file is already in the folder once the click returns.
        File[] saved = mPictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("shot_\\d{14}\\.jpg"));
        assertEquals("80x80", image(saved[0]));
    }

    @Test
    public void saveToAlbumCopiesEveryExportedFileToANewPublicFolder() throws Exception {
        File dir = capture("20240101120000", 2, false);
        DisplayActivity activity = view(dir);
        // A granted write permission with request code 1 starts the save to album directly.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());

        // One new folder holds copies of the frames and the rendered files but not info.json, and
        // its clip has 2 frames.
        File[] folders = mPictures.listFiles();
        assertEquals(1, folders.length);
        String[] copied = folders[0].list();
        Arrays.sort(copied);
        assertEquals(Arrays.asList("1.jpg", "2.jpg", "clip.mp4", "exportGif.gif", "film.jpg", "singleShot.jpg"),
                Arrays.asList(copied));
        assertEquals("2 640x640", mp4(new File(folders[0], "clip.mp4")));
    }
}
