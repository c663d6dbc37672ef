/*
 * Posts one generated capture through PostActivity against the StandIn server. It then checks the
 * page served at the saved uploaded URL: the title and mode must show, and three of the files
 * linked there must match the local bytes exactly. The other three posting files only need to
 * exist locally and be non-empty. The second test checks the signed-out failure message, and that
 * cancelling leaves progress stopped with no URL saved.
 */
package com.dralevik.foldio360.post;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.network.StandIn;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.GoTo;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: PostActivity makes the six posting files, PUTs them to the stand-in and registers the post. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    /**
     * Starts the server before the first test of the class and stops it after the last.
     */
    @ClassRule
    public static final ExternalResource STAND_IN = StandIn.server();

    /** The bytes the stand-in serves at the page's link ending in name equal the local file. */
    static void assertServed(String page, File dir, String name) throws Exception {
        // The link must be a double-quoted http URL whose path ends in "/" plus the name;
        // Pattern.quote keeps the dot in the name literal, and only the first match is downloaded
        // and compared.
        Matcher m = Pattern.compile("\"(http[^\"]+/" + Pattern.quote(name) + ")\"").matcher(page);
        assertTrue(name, m.find());
        assertArrayEquals(name, Files.readAllBytes(new File(dir, name).toPath()), StandIn.get(m.group(1)));
    }

    @Test
    public void postsOneCaptureFromTheGallery() throws Exception {
        StandIn.signIn("dan@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = TestCaptures.makeImageCapture(
                new File(CameraUtil.getFoldioDir(host), "20240102030405"), 4, 240, 240);
        GoTo.Post(host, "GalleryActivity", dir);
        Intent intent = shadowOf(host).getNextStartedActivity();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        ((EditText) post.findViewById(R.id.ap_et_title)).setText("Trip");
        ((Spinner) post.findViewById(R.id.postmode_spinner)).setSelection(1);
        post.findViewById(R.id.ap_tv_top_sub).performClick();

        // Completion is seen through the image info the run saves in the capture folder: the
        // uploaded URL stops being null.
        StandIn.waitFor(() -> FileUtil.loadImageInfoJson(dir).getUploadedUrl() != null);
        String page = new String(StandIn.get(FileUtil.loadImageInfoJson(dir).getUploadedUrl()), "UTF-8");
        assertTrue(page, page.contains("<h1>Trip</h1>") && page.contains("LINKED"));
        assertServed(page, dir, "clip.mp4");
        assertServed(page, dir, "singleShot.jpg");
        assertServed(page, dir, "thumbWeb.jpg");
        for (String name : new String[]{"film.jpg", "thumbApp.jpg", "thumbGif.gif"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress bar ends at 100000.
        assertEquals(100000, ((ProgressBar) dialog.findViewById(R.id.du_pb_progress)).getProgress());
        // The first broadcast sent is the gallery reload.
        assertEquals("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_GALLERY_ACTIVITY",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aRefusedUploadSaysSoAndACancelledRunPostsNothing() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = TestCaptures.makeImageCapture(
                new File(CameraUtil.getFoldioDir(host), "20240102030406"), 3, 120, 120);
        GoTo.Post(host, "GalleryActivity", dir);
        PostActivity post = Robolectric.buildActivity(PostActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        // Signed out, the stand-in refuses the upload: the dialog says it failed.
        post.findViewById(R.id.ap_tv_top_sub).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.du_tv_message);
        StandIn.waitFor(() -> post.getString(R.string.faild_upload).contentEquals(message.getText()));

        // Signed in and cancelled while the files are made: nothing is uploaded or posted.
        StandIn.signIn("fay@example.com");
        post.findViewById(R.id.ap_tv_top_sub).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel is pressed right after the run starts.
        dialog.findViewById(R.id.du_b_button).performClick();
        ProgressBar bar = dialog.findViewById(R.id.du_pb_progress);
        // Progress reaches 60000 and then, across 3 more seconds of running the looper, must not
        // move; no URL is saved either.
        StandIn.waitFor(() -> bar.getProgress() == 60000);
        long end = System.currentTimeMillis() + 3000;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(FileUtil.loadImageInfoJson(dir).getUploadedUrl());
        assertEquals(60000, bar.getProgress());
    }
}
