/*
 * Runs the render and posting-preparation steps end to end under Robolectric on small generated
 * captures, then checks their outputs by size, frame count and timing using the MediaFiles probes.
 * The render test gives the render a progress bar that records every value it is set to, so both
 * the order and the number of steps can be checked. The posting test records each listener call by
 * file name, so it can check callback order apart from which files were newly made. Both tests
 * poll with waitFor until a callback flags completion, and only then read any file.
 */
package com.dralevik.foldio360.mediaprocessing;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ProgressBar;

import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.phonecamera.ConnectionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dralevik.foldio360.mediaprocessing.MediaFiles.gif;
import static com.dralevik.foldio360.mediaprocessing.MediaFiles.image;
import static com.dralevik.foldio360.mediaprocessing.MediaFiles.mp4;
import static com.dralevik.foldio360.mediaprocessing.MediaFiles.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rendering a capture (ProcessFirst) and preparing one for posting. */
@RunWith(RobolectricTestRunner.class)
public class MediaProcessingTest {

    @Test
    public void renderFiltersTheOriginalsThenMakesGifAndClipWithProgress() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(CameraUtil.getFoldioDir(activity), "20240101120000");
        // The 24 originals, 64x64 each, go into an "original" subfolder; the render writes its
        // filtered frames into the capture folder itself, as the 1.jpg check below shows.
        TestCaptures.makeImageCapture(new File(dir, "original"), 24, 64, 64);
        ConnectionView title = new ConnectionView(activity);
        List<Integer> steps = new ArrayList<>();
        // Each setProgress call is also appended to steps, so the test sees every intermediate
        // value and not only the last one.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal) {
            @Override
            public synchronized void setProgress(int progress) {
                super.setProgress(progress);
                steps.add(progress);
            }
        };
        // A one-element array lets the lambda count completions, since a captured local must be
        // effectively final.
        int[] finished = {0};
        ProcessFirst render = new ProcessFirst(activity, dir, 24, title, bar, 0, 10, 20, false, false,
                () -> finished[0]++);
        // Drops any progress values set while the bar and the render were being built, so only the
        // values from start() are counted.
        steps.clear();

        render.start();
        // filtering runs first, in step: 24 of 72 steps
        assertEquals(24, steps.size());
        // The 24th value is 33: 24 of 72 steps is 33.3 percent, shown as 33.
        assertEquals(33, (int) steps.get(23));
        // start() returns once filtering is done, but the GIF and clip steps finish later, so the
        // test waits for the completion callback.
        waitFor(() -> finished[0] > 0);
        // The pause and the extra waitFor, whose condition holds at once, give any late callback
        // or step a chance to arrive, so the exact counts below would catch a duplicate.
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(1, finished[0]);
        // one step per filtered frame, per GIF frame and per clip frame
        assertEquals(72, steps.size());
        // The last step reaches 100, and the title text is built from the bar's final value.
        assertEquals(100, (int) Collections.max(steps));
        assertEquals("Rendering " + bar.getProgress() + "%", title.getTitle());

        File frame = new File(dir, "1.jpg");
        // Filtered frames come out at 720x720 from 64x64 originals.
        assertEquals("720x720", image(frame));
        int shot = BitmapFactory.decodeFile(new File(dir, "original/1.jpg").getPath()).getPixel(2, 2);
        int filtered = BitmapFactory.decodeFile(frame.getPath()).getPixel(2, 2);
        // The same pixel, read before and after filtering, must lose more than 15 in red.
        assertTrue(Color.red(filtered) < Color.red(shot) - 15);
        // exactly 24 frames: all kept, 100 ms each
        assertEquals("24 216x216 100 ms", gif(new File(activity.getCacheDir(), "thumbGif.gif")));
        assertEquals("24 640x640", mp4(new File(dir, "clip.mp4")));
    }

    @Test
    public void preparePostingMakesTheMissingFilesAndReusesTheOthers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three 64x64 frames, with no rendering run beforehand.
        File dir = TestCaptures.makeImageCapture(new File(CameraUtil.getFoldioDir(context), "20240101120000"),
                3, 64, 64);
        File appThumb = new File(dir, "thumbApp.jpg");
        // A 10x10 thumbApp.jpg is written in advance so it gets reused: afterwards it is still
        // 10x10 and is missing from made, yet its callback still fires.
        TestCaptures.writeJpeg(TestCaptures.frame(10, 10, 1), appThumb);
        List<String> prepared = new ArrayList<>();
        List<String> made = new ArrayList<>();
        // onPreparePostingFinished receives only the files the task made; their names are copied
        // into made, apart from the ordered record of every callback.
        new PreparePostingAsyncTask(context, dir, new PreparePostingAsyncTask.OnPreparePostingListener() {
            public void onFilmPrepared(File film) { prepared.add(film.getName()); }
            public void onAppThumbNailPrepared(File thumbNail) { prepared.add(thumbNail.getName()); }
            public void onWebThumbNailPrepared(File thumbNail) { prepared.add(thumbNail.getName()); }
            public void onSingleShotPrepared(File singleShot) { prepared.add(singleShot.getName()); }
            public void onGifPrepared(File gif) { prepared.add(gif.getName()); }
            public void onMp4Prepared(File mp4) { prepared.add(mp4.getName()); }
            public void onPreparePostingFinished(ArrayList<File> fileList) {
                for (File file : fileList) made.add(file.getName());
                prepared.add("finished");
            }
        }).execute();
        waitFor(() -> prepared.contains("finished"));

        // Every file gets its callback, a reused file included, in this fixed order and before the
        // finished mark.
        assertEquals(Arrays.asList("film.jpg", "thumbApp.jpg", "thumbWeb.jpg", "singleShot.jpg", "thumbGif.gif",
                "clip.mp4", "finished"), prepared);
        assertEquals(Arrays.asList("film.jpg", "thumbWeb.jpg", "singleShot.jpg", "thumbGif.gif", "clip.mp4"), made);
        assertEquals("10x10", image(appThumb));
        // film.jpg is 1920x640 for a three-frame capture; the other outputs are 216x216 thumbnails
        // and 640x640 frames.
        assertEquals("1920x640", image(new File(dir, "film.jpg")));
        assertEquals("216x216", image(new File(dir, "thumbWeb.jpg")));
        assertEquals("640x640", image(new File(dir, "singleShot.jpg")));
        // The GIF keeps 2 of the 3 frames at 150 ms each, while the clip keeps all 3.
        assertEquals("2 216x216 150 ms", gif(new File(dir, "thumbGif.gif")));
        assertEquals("3 640x640", mp4(new File(dir, "clip.mp4")));
    }
}
