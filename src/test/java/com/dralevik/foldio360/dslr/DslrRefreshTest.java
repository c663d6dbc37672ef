/*
 * Checks that refreshing the camera list in DslrView fetches a list from the server run by the
 * StandIn class rule and replaces both the list on screen and the saved configuration with it. A
 * failed fetch must leave both unchanged. The test seeds a saved configuration with one camera,
 * opens the list, taps its header to refresh, and polls until the title reads "Select camera"
 * again, which it takes as the sign that the refresh ended.
 */
package com.dralevik.foldio360.dslr;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.network.StandIn;
import com.dralevik.foldio360.network.model.Dslr;
import com.dralevik.foldio360.setting.Configuration;
import com.dralevik.foldio360.util.FileUtil;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/** Job 21's refresh: DslrView replaces its camera list from the stand-in and saves it. */
@RunWith(RobolectricTestRunner.class)
public class DslrRefreshTest {
    /**
     * One server serves every test in the class; it is started before them and stopped after them.
     */
    @ClassRule
    public static final ExternalResource STAND_IN = StandIn.server();

    @Test
    public void refreshReplacesAndSavesTheListAndAFailureKeepsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Configuration old = new Configuration();
        old.getDslrs().add(new Dslr("Old", "usb:0000"));
        FileUtil.saveConfigurationJson(activity.getFilesDir(), old);
        DslrView view = new DslrView(activity);
        activity.setContentView(view);
        view.setSelectCameraTitle("Old");
        view.foldList();
        // The refresh row appears only after the list is opened, so the test polls for it before
        // taking its parent as the clickable header.
        StandIn.waitFor(() -> view.findViewById(R.id.update_camera_list) != null);
        final View header = (View) view.findViewById(R.id.update_camera_list).getParent();
        final TextView title = view.findViewById(R.id.text_select_camera);
        ListView list = view.findViewById(R.id.list_camera);

        header.performClick();
        StandIn.waitFor(() -> "Select camera".contentEquals(title.getText()));
        ArrayList<Dslr> saved = FileUtil.loadConfiguration(activity.getFilesDir()).getDslrs();
        // Seven cameras come back and Canon is first; the list view shows two rows besides the
        // cameras, hence 7 + 2 items.
        assertEquals(7, saved.size());
        assertEquals("Canon", saved.get(0).vendor);
        assertEquals(7 + 2, list.getCount());

        // The camera list file gone (404): the list on screen and the saved one stay.
        System.setProperty(StandInServer.CAMERAS_PROPERTY, "no-such-file.json");
        try {
            view.setSelectCameraTitle("Canon");
            header.performClick();
            StandIn.waitFor(() -> "Select camera".contentEquals(title.getText()));
        } finally {
            // Cleared in finally so that a timed-out wait does not leave later tests fetching the
            // missing file.
            System.clearProperty(StandInServer.CAMERAS_PROPERTY);
        }
        // Both counts equal those after the first refresh, so the failed fetch replaced neither
        // the view nor the saved file.
        assertEquals(7 + 2, list.getCount());
        assertEquals(7, FileUtil.loadConfiguration(activity.getFilesDir()).getDslrs().size());
    }
}
