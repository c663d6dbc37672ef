/*
 * Drives DisplayVideoActivity under Robolectric against a capture folder built on disk. The folder
 * holds JPEG thumbs, a 1 fps clip that ffmpeg encodes from them and copies to spin.mp4, and a red
 * shot.jpg that a single-shot export must overwrite. Each test calls makeVideoCapture first, then
 * starts the activity on that folder. Because Robolectric plays no media, prepare then hands the
 * VideoView a prepared player by hand. The helpers idle, waitFor and frames run the main looper so
 * posted work, background exports and smooth scrolls finish, while share, saved and lastToast
 * click through the share dialogs and read back what reached the public Pictures/Foldio360 folder
 * or the last toast.
 */
package com.dralevik.foldio360.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.foldio360.MainApplication;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.gallery.gallery.ThumbScrollView;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DisplayVideoActivityTest {
    /**
     * Edge in pixels of every thumb and of the stale shot. assertFirstFrame scales its sample
     * points by width over SIDE, so the same points hold for a 96 px thumb and for a 1080 px saved
     * shot.
     */
    private static final int SIDE = 96;

    /**
     * Set by makeVideoCapture and read by start and the asserts, so makeVideoCapture must run
     * before start.
     */
    private File mDir;

    /** FileProvider keeps its roots in a static cache; each test has its own data folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        TestCaptures.forgetFileProviderRoots();
    }

    /** A video capture folder: thumb-1..N.jpg, spin_new.mp4 (1 fps from the thumbs), spin.mp4, a stale shot.jpg. */
    private void makeVideoCapture(int seconds) throws Exception {
        // The activity builds its title from this folder name, as the first test checks.
        mDir = new File(CameraUtil.getFoldioDir(RuntimeEnvironment.getApplication()), "20240101093005");
        for (int i = 1; i <= seconds; i++) {
            // Thumbs are numbered from 1 and each frame index draws a different picture, so
            // ffmpeg's thumb-%d.jpg pattern reads them in capture order.
            TestCaptures.writeJpeg(TestCaptures.frame(SIDE, SIDE, i), new File(mDir, "thumb-" + i + ".jpg"));
        }
        // At -framerate 1 each thumb lasts one second, so thumb n starts at (n - 1) s. The seek
        // asserts rely on this: thumb-3 maps to 2000 ms. The ffmpeg binary is found on PATH, and
        // inheritIO sends its errors to the test output.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-framerate", "1", "-i",
                new File(mDir, "thumb-%d.jpg").getPath(), "-c:v", "libx264", "-pix_fmt", "yuv420p",
                new File(mDir, "spin_new.mp4").getPath()).inheritIO().start();
        // A non-zero exit fails the setup before any activity starts.
        assertEquals(0, p.waitFor());
        // spin.mp4 is a byte-for-byte copy; the first test checks that the activity plays
        // spin_new.mp4.
        Files.copy(new File(mDir, "spin_new.mp4").toPath(), new File(mDir, "spin.mp4").toPath());
        // A red frame unlike frame 1, so an export that kept this shot.jpg instead of taking frame
        // 1 fails assertFirstFrame.
        Bitmap stale = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
        stale.eraseColor(Color.RED);
        TestCaptures.writeJpeg(stale, new File(mDir, "shot.jpg"));
    }

    private DisplayVideoActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayVideoActivity.class)
                .putExtra("path", mDir.getPath());
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views have sizes before draw() or frames() use them.
        return Robolectric.buildActivity(DisplayVideoActivity.class, intent).setup().get();
    }

    /** The VideoView's player reports the clip as prepared, with its duration, as on a device. */
    private MediaPlayer prepare(DisplayVideoActivity activity, int durationMs) throws Exception {
        VideoView video = activity.findViewById(R.id.video);
        String path = shadowOf(video).getVideoPath();
        // Registers the duration for this path so the shadow player can prepare it; without it the
        // shadow has no media info for the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // A separate player is prepared on the same path and passed to the VideoView's own
        // listener, as a device would. The test keeps it to read getCurrentPosition after seeks.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Runs what onPrepared posted, such as the strip being filled.
        idle();
        return player;
    }

    private static void idle() {
        // Runs only tasks already due; the clock does not move, so posts delayed by 200 ms or more
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 600 times with 50 ms sleeps, about 30 s. Idling between polls lets
        // main-thread callbacks from background work run.
        for (int i = 0; i < 600 && !done.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold after the last poll.
        assertTrue(done.call());
    }

    /** Draws the screen frame by frame for a second, as a device does, so smooth scrolls run. */
    private static void frames(DisplayVideoActivity activity) {
        View root = activity.getWindow().getDecorView();
        // The canvas takes the decor view's laid-out size; before layout a zero size would make
        // createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms, just under one second, with a draw each step so scrolling views
        // advance their animation.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 15 to allow for JPEG and scaling loss; alpha is
        // ignored. The failure message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    private static File saved(String prefix) {
        // Returns the first file whose name starts with prefix, in listFiles order, or null while
        // the folder does not exist or holds no match.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Foldio360").listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(prefix)) return f;
            }
        }
        return null;
    }

    /** Clicks share, then the export item, then the share choice. */
    private static void share(DisplayVideoActivity activity, int exportItem, int choice) {
        // Each click opens the next dialog, so getLatestDialog always finds the menu the previous
        // click opened.
        activity.findViewById(R.id.av_iv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(exportItem).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    /** Frame 1 of the capture: the object at its centre, the background in a corner, not the stale red shot. */
    private static void assertFirstFrame(File jpg) {
        Bitmap bitmap = BitmapFactory.decodeFile(jpg.getPath());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Sample points are given in SIDE-pixel units and scaled to the decoded size. For a 1080
        // px image the object point's y is (24 + 12) * 1080 / 96 = 405.
        int left = TestCaptures.objectLeft(SIDE, 1);
        assertColor(TestCaptures.OBJECT, bitmap.getPixel((left + SIDE / 8) * w / SIDE, (SIDE / 4 + SIDE / 8) * h / SIDE));
        // A point 10% from the left and 90% down, expected to be background.
        assertColor(TestCaptures.BACKGROUND, bitmap.getPixel(w / 10, h * 9 / 10));
    }

    private static String lastToast() {
        // Reads the text view with id R.id.text inside the toast's view, so the toast must carry a
        // layout with that id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Event bus subscriber: each delivered map replaces last, so after a delete last holds the
     * final event posted while registered.
     */
    public static class Events {
        public HashMap<String, String> last;

        public void onEvent(HashMap<String, String> event) {
            last = event;
        }
    }

    @Test
    public void viewsPlaysSeeksAndDeletesAVideoCapture() throws Exception {
        makeVideoCapture(4);
        DisplayVideoActivity activity = start();
        // The title is formatted from the folder name.
        assertEquals("2024.01.01 09:30", ((TextView) activity.findViewById(R.id.av_tv_title)).getText().toString());
        VideoView video = activity.findViewById(R.id.video);
        // The player is given spin_new.mp4, not spin.mp4.
        assertEquals(new File(mDir, "spin_new.mp4").getPath(), shadowOf(video).getVideoPath());
        // a touch before the video is prepared pauses it and, 200 ms on, frees the strip
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 250 ms passes the 200 ms delay, so the strip is freed before the video is prepared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        prepare(activity, 4000);

        // cover frame: thumb-1.jpg, centre-cropped into the square
        final ImageView cover = activity.findViewById(R.id.thumb);
        // The cover is loaded in the background, hence the wait rather than an immediate check.
        waitFor(() -> cover.getDrawable() != null);
        Bitmap shown = draw(cover);
        // Points are scaled from thumb pixels to the drawn square, checking that the centre crop
        // kept the object there and the corner shows background.
        assertColor(TestCaptures.OBJECT, shown.getPixel(shown.getWidth() * 64 / SIDE, shown.getHeight() * 36 / SIDE));
        assertColor(TestCaptures.BACKGROUND, shown.getPixel(5, shown.getHeight() - 5));
        TextView time = activity.findViewById(R.id.time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // At position 0 the label reads 00:00.
        assertEquals("00:00", time.getText().toString());

        // the strip: a spacer, thumb-1..4, a spacer; tapping thumb-3 scrolls to it and seeks to 2 s
        LinearLayout strip = activity.findViewById(R.id.ll_container);
        assertEquals(4 + 2, strip.getChildCount());
        // coming back to the screen prepares the video again: the strip is built afresh
        prepare(activity, 4000);
        // Still six children after the second prepare, so the old thumbs are removed before the
        // strip is rebuilt.
        assertEquals(4 + 2, strip.getChildCount());
        // Child 3 is thumb-3, because child 0 is the leading spacer.
        strip.getChildAt(3).performClick();
        // The smooth scroll reaches thumb-3 only as frames are drawn, and its position seeks to (3
        // - 1) * 1000 = 2000 ms.
        frames(activity);
        assertEquals(2000, video.getCurrentPosition());

        activity.findViewById(R.id.play_btn).performClick();
        // Play starts the video and hides both the cover and the play button.
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play_btn).getVisibility());

        Events events = new Events();
        // The subscriber is registered only around the delete, so events.last is the event the
        // delete posts.
        MainApplication.getContext().getEventBus().register(events);
        activity.findViewById(R.id.av_iv_delete).performClick();
        // d_tv_right is the confirming button of the delete dialog; afterwards the folder is gone,
        // the event names it, and the activity finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.d_tv_right).performClick();
        MainApplication.getContext().getEventBus().unregister(events);
        assertFalse(mDir.exists());
        assertEquals("foldioDirDeleted", events.last.get("event"));
        assertEquals(mDir.getPath(), events.last.get("dirPath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharesTheFirstFrameAsASingleShot() throws Exception {
        makeVideoCapture(4);
        final DisplayVideoActivity activity = start();
        prepare(activity, 4000);

        share(activity, R.id.menu_export_singleshot, R.id.menu_share_save_to_album);
        // The export runs off the main thread, so the test waits for the saved file.
        waitFor(() -> saved("shot_") != null);
        // shot.jpg in the capture is rewritten with frame 1, and the saved copy matches it.
        assertFirstFrame(new File(mDir, "shot.jpg"));
        File savedShot = saved("shot_");
        assertFirstFrame(savedShot);
        // The saved shot is 1080 px wide although the thumbs are 96 px.
        assertEquals(1080, BitmapFactory.decodeFile(savedShot.getPath()).getWidth());
        assertEquals("SAVED", lastToast());
        // Saving announces the new file to the media scanner as the first broadcast.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity).getBroadcastIntents().get(0).getAction());

        share(activity, R.id.menu_export_singleshot, R.id.menu_share_export);
        // Export ends by starting a chooser whose EXTRA_INTENT carries the send intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        File[] offered = new File(activity.getCacheDir(), "export").listFiles();
        // cache/export holds exactly the offered file, and the stream uri ends with its name.
        assertEquals(1, offered.length);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(offered[0].getName()));
        assertFirstFrame(offered[0]);
    }

    @Test
    public void sharesTheVideoAfterItsDelay() throws Exception {
        makeVideoCapture(4);
        DisplayVideoActivity activity = start();
        prepare(activity, 4000);
        byte[] clip = Files.readAllBytes(new File(mDir, "spin_new.mp4").toPath());

        share(activity, R.id.menu_export_video, R.id.menu_share_save_to_album);
        // Nothing is saved at 2.9 s but the file is there by 3.1 s, so the save runs after a delay
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(saved("video_"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The saved video is the clip copied byte for byte, not re-encoded.
        assertArrayEquals(clip, Files.readAllBytes(saved("video_").toPath()));
        assertEquals("SAVED", lastToast());

        share(activity, R.id.menu_export_video, R.id.menu_share_export);
        // The share choice waits the same delay before the chooser starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        File[] offered = new File(activity.getCacheDir(), "export").listFiles();
        assertArrayEquals(clip, Files.readAllBytes(offered[0].toPath()));
    }

    @Test
    public void galleryExportsTheFirstFrameOfAVideoItem() throws Exception {
        makeVideoCapture(4);
        File shot = new File(mDir, "shot.jpg");
        byte[] stale = Files.readAllBytes(shot.toPath());
        // A fresh capture has no shot.jpg: the frame ffmpeg writes is the one exported.
        assertTrue(shot.delete());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final RecyclerView list = gallery.findViewById(R.id.recyclerView);
        // The gallery lists the single capture once loading finishes.
        waitFor(() -> list.getChildCount() == 1);
        gallery.findViewById(R.id.ag_tv_top_sub).performClick();
        list.getChildAt(0).performClick();
        gallery.findViewById(R.id.ag_iv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_export_singleshot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_share_export).performClick();
        waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        // With no shot.jpg in the folder, the exported file is still frame 1.
        assertFirstFrame(new File(gallery.getCacheDir(), "export").listFiles()[0]);

        // A stale shot.jpg is replaced by the first frame.
        Files.write(shot.toPath(), stale);
        gallery.findViewById(R.id.ag_iv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_export_singleshot).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_share_save_to_album).performClick();
        waitFor(() -> saved("shot_") != null);
        // The rewritten shot.jpg and the saved copy both show frame 1, not the red stale frame.
        assertFirstFrame(new File(mDir, "shot.jpg"));
        assertFirstFrame(saved("shot_"));
        assertEquals("SAVED", lastToast());
    }

    @Test
    public void stripPositionPicksTheSecondAndTheTimeLabelShowsIt() throws Exception {
        // 62 thumbs give a 62 s clip, enough to show minutes in the time label.
        makeVideoCapture(62);
        DisplayVideoActivity activity = start();
        MediaPlayer player = prepare(activity, 62000);
        VideoView video = activity.findViewById(R.id.video);
        ThumbScrollView strip = activity.findViewById(R.id.av_hs_thumb);
        // The container's height serves as one item's length along the scroll.
        int item = strip.findViewById(R.id.ll_container).getHeight();

        // the nearest thumb under the centre: up to half an item rounds down, past it rounds up
        strip.scrollTo(item + item / 2, 0);
        assertEquals(1000, video.getCurrentPosition());
        strip.scrollTo(item + item / 2 + 1, 0);
        assertEquals(2000, video.getCurrentPosition());

        // dragging to the last thumb seeks the player to 61 s and shows it as mm:ss (a drag is a
        // run of moves; the player ends each seek on its looper)
        strip.scrollTo(61 * item, 0);
        // Two moves, each followed by idle, so the seek the player finishes on its looper lands.
        for (int i = 0; i < 2; i++) {
            strip.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
            idle();
        }
        assertEquals(61000, player.getCurrentPosition());
        TextView time = activity.findViewById(R.id.time);
        // 61000 ms shows as 01:01.
        assertEquals("01:01", time.getText().toString());

        // playing maps the time back onto the strip: 61 of 62 s of the 61-item range
        activity.findViewById(R.id.play_btn).performClick();
        // With item = 100 this is 6100 * 61000 / 62000 = 6001 after integer division, i.e. the
        // position scaled over the 61-item range.
        assertEquals(61 * item * 61000 / 62000, strip.getScrollX());
        assertEquals("01:01", time.getText().toString());
    }

    @Test
    public void singleShotEndsARunningFfmpegCommandFirst() throws Exception {
        makeVideoCapture(4);
        DisplayVideoActivity activity = start();
        prepare(activity, 4000);
        // Holds the failure message the running command reports once it is ended.
        final String[] ended = new String[1];
        FFmpeg ffmpeg = FFmpeg.getInstance(activity);
        // -re reads the test source at its own rate for 60 s into the null muxer, so the command
        // is still running when the share starts.
        ffmpeg.execute(new String[]{"-re", "-f", "lavfi", "-i", "testsrc=size=16x16", "-t", "60", "-f", "null", "-"},
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String message) {
                        ended[0] = message;
                    }
                });
        assertTrue(ffmpeg.isFFmpegCommandRunning());

        share(activity, R.id.menu_export_singleshot, R.id.menu_share_save_to_album);
        // Waits for both the saved shot and the running command's failure callback.
        waitFor(() -> saved("shot_") != null && ended[0] != null);
        assertFirstFrame(saved("shot_"));
        // The single shot ended the other command before it ran its own.
        assertFalse(ffmpeg.isFFmpegCommandRunning());
    }
}
