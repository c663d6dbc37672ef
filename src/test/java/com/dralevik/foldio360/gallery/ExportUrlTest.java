/*
 * Runs a quick upload from the gallery with the StandIn.server() class rule in place. It signs in,
 * builds a three-frame capture, selects it, picks menu_export_360 and the quick upload button,
 * then waits for the upload dialog to close. It checks that the chooser shares the URL stored in
 * the capture's info.json as text, that fetching it through StandIn.get returns content containing
 * "PUBLIC", that the dialog's bar ends at 100000, and that an uploaded-status broadcast went out
 * while the gallery stays open.
 */
package com.dralevik.foldio360.gallery;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.TestCaptures;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.network.StandIn;
import com.dralevik.foldio360.util.FileUtil;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6's "360 image URL": a quick upload from the gallery, then the share chooser on its URL. */
@RunWith(RobolectricTestRunner.class)
public class ExportUrlTest {
    @ClassRule
    public static final ExternalResource STAND_IN = StandIn.server();

    @Test
    public void quickUploadSharesTheReturnedUrl() throws Exception {
        StandIn.signIn("fay@example.com");
        File dir = TestCaptures.makeImageCapture(
                new File(CameraUtil.getFoldioDir(RuntimeEnvironment.getApplication()), "20240102030405"), 3, 200, 200);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        final RecyclerView list = gallery.findViewById(R.id.recyclerView);
        // Waits for the adapter to report the one capture before selection starts.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        gallery.findViewById(R.id.ag_tv_top_sub).performClick();
        // The row must be bound to a view holder before its itemView can be clicked.
        StandIn.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        gallery.findViewById(R.id.ag_iv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_export_360).performClick();
        Dialog quick = ShadowDialog.getLatestDialog();
        quick.findViewById(R.id.quick_upload_button).performClick();

        StandIn.waitFor(() -> !quick.isShowing());
        // The URL is read from info.json after the dialog closes, by which point the upload has
        // stored it.
        String url = FileUtil.loadImageInfoJson(dir).getUploadedUrl();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new String(StandIn.get(url), "UTF-8").contains("PUBLIC"));
        assertEquals(100000, ((ProgressBar) quick.findViewById(R.id.quick_upload_progress)).getProgress());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> "com.dralevik.foldio360.BROADCAST_FOR_UPLOADED_STATUS".equals(i.getAction())));
        assertFalse(gallery.isFinishing());
    }
}
