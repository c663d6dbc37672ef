/*
 * Posts two generated captures through PostMultipleActivity, opened the same way the gallery opens
 * it, against the StandIn server. Results are read back from each capture's saved image info and
 * from the pages the server serves. The class rule keeps the server up on the run's port for the
 * whole class, and a test signs in before its uploads can be accepted. The second test covers the
 * failure message when signed out, and a cancel that leaves nothing posted.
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
import com.dralevik.foldio360.gallery.gallery.GalleryModel;
import com.dralevik.foldio360.network.StandIn;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.GoTo;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: PostMultipleActivity posts each selected capture in turn, titled "_1", "_2". */
@RunWith(RobolectricTestRunner.class)
public class PostMultipleTest {
    /**
     * Starts the server before the first test of the class and stops it after the last.
     */
    @ClassRule
    public static final ExternalResource STAND_IN = StandIn.server();

    /** Two 3-frame captures, named prefix plus 0 and 1, opened for posting as the gallery does. */
    private static PostMultipleActivity open(String prefix, ArrayList<GalleryModel> items) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test passes its own prefix, so the two tests' capture folders never collide; each
        // capture has 3 frames of 200x200.
        for (int i = 0; i < 2; i++) {
            GalleryModel model = new GalleryModel();
            model.dir = TestCaptures.makeImageCapture(
                    new File(CameraUtil.getFoldioDir(host), prefix + i), 3, 200, 200);
            items.add(model);
        }
        // GoTo.PostMultiple is called from a plain host activity, and the intent it starts is
        // taken from the host's shadow to build the real activity, so the extras arrive as they do
        // in the app.
        GoTo.PostMultiple(host, "GalleryActivity", items);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(PostMultipleActivity.class, intent).setup().get();
    }

    @Test
    public void postsEachItemInTurn() throws Exception {
        StandIn.signIn("eve@example.com");
        ArrayList<GalleryModel> items = new ArrayList<>();
        PostMultipleActivity post = open("2024010203040", items);
        ((EditText) post.findViewById(R.id.ap_et_title)).setText("Trip");
        ((Spinner) post.findViewById(R.id.postmode_spinner)).setSelection(2);
        // The top-bar button starts the run and shows the upload dialog, which is read below.
        post.findViewById(R.id.ap_tv_top_sub).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView message = dialog.findViewById(R.id.du_tv_message);
        final Set<String> messages = new HashSet<>();
        // The message changes as items go, so every value seen while polling is collected; waiting
        // ends when the second item has an uploaded URL, since items are posted in turn.
        StandIn.waitFor(() -> {
            messages.add(message.getText().toString());
            return FileUtil.loadImageInfoJson(items.get(1).dir).getUploadedUrl() != null;
        });
        assertTrue(messages.toString(), messages.contains("Uploading(1/2)") && messages.contains("Uploading(2/2)"));
        for (int i = 0; i < 2; i++) {
            String page = new String(StandIn.get(FileUtil.loadImageInfoJson(items.get(i).dir).getUploadedUrl()), "UTF-8");
            // Titles get "_1" and "_2" by position, and spinner index 2 shows PRIVATE on each
            // page.
            assertTrue(page, page.contains("<h1>Trip_" + (i + 1) + "</h1>") && page.contains("PRIVATE"));
        }
        assertEquals("Uploaded", message.getText().toString());
        ProgressBar bar = dialog.findViewById(R.id.du_pb_progress);
        // The bar's maximum is 60000 per item, 120000 for two, and the bar ends full.
        assertEquals(2 * 60000, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void aRefusedUploadSaysSoAndACancelledRunPostsNothing() throws Exception {
        ArrayList<GalleryModel> items = new ArrayList<>();
        PostMultipleActivity post = open("2024010203041", items);

        // Signed out, the stand-in refuses the first item's upload: the dialog says it failed.
        post.findViewById(R.id.ap_tv_top_sub).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.du_tv_message);
        // Polls until the dialog text equals the faild_upload string.
        StandIn.waitFor(() -> post.getString(R.string.faild_upload).contentEquals(message.getText()));

        // Signed in and cancelled at once: in the time a run takes, nothing is posted.
        StandIn.signIn("gus@example.com");
        // The same activity is used again after signing in.
        post.findViewById(R.id.ap_tv_top_sub).performClick();
        // The dialog button is pressed right after the run starts, which cancels it.
        ShadowDialog.getLatestDialog().findViewById(R.id.du_b_button).performClick();
        // The deadline uses the real clock; StandIn.waitFor keeps running the looper for those 5
        // seconds, so any upload still under way has time to land.
        long end = System.currentTimeMillis() + 5000;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(FileUtil.loadImageInfoJson(items.get(0).dir).getUploadedUrl());
    }
}
