/*
 * Places the connection, top-control and camera-list panels in one activity and steps each one
 * through its modes, checking visibility, text and how clicks are delivered. A second test shows
 * the Bluetooth device picker and then each of the five help dialogs. In the first test every
 * click callback appends to one shared list, so each check reads a fixed index: 0 from the
 * connection panel, 1 from the top controls, 2 from the camera list. Animated changes are checked
 * only after settle() has run the main looper past them.
 */
package com.dralevik.foldio360.phonecamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.bluetooth.SelectDeviceDialog;
import com.dralevik.foldio360.commonview.HelpCenterDialog;
import com.dralevik.foldio360.commonview.TopControlView;
import com.dralevik.foldio360.dslr.DslrView;
import com.dralevik.foldio360.network.model.Dslr;
import com.dralevik.foldio360.setting.Configuration;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPanelsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final AppCompatActivity mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the 200 ms fold and slide animations end. */
    private static void settle() {
        // 500 ms of looper time covers the 200 ms animations with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void connectionTopControlAndDslrPanelsShowEachState() {
        // The two cameras are saved to the configuration file before DslrView is built, so its
        // list can read them.
        Configuration conf = new Configuration();
        conf.getDslrs().add(new Dslr("Canon", "c"));
        conf.getDslrs().add(new Dslr("Nikon", "n"));
        FileUtil.saveConfigurationJson(mActivity.getFilesDir(), conf);

        LinearLayout host = new LinearLayout(mActivity);
        host.setOrientation(LinearLayout.VERTICAL);
        ConnectionView connection = new ConnectionView(mActivity);
        TopControlView top = new TopControlView(mActivity);
        DslrView dslr = new DslrView(mActivity);
        host.addView(connection);
        // -1 is MATCH_PARENT; the top panel gets a fixed height of 120 so that setBG's change can
        // be measured.
        host.addView(top, new LinearLayout.LayoutParams(-1, 120));
        host.addView(dslr, new LinearLayout.LayoutParams(-1, 600));
        mActivity.setContentView(host);

        List<Object> clicked = new ArrayList<>();
        // In connecting mode the top spinner shows, the title hides, and the select-device button
        // hands one click to the callback.
        connection.setConnectingMode(clicked::add);
        assertEquals(View.VISIBLE, connection.findViewById(R.id.topProgress).getVisibility());
        assertEquals(View.GONE, connection.findViewById(R.id.tv_title).getVisibility());
        assertEquals(mActivity.getString(R.string.select_devie), text(connection, R.id.selectDevice));
        connection.findViewById(R.id.selectDevice).performClick();
        assertEquals(1, clicked.size());
        connection.setNotSupportedMode();
        assertEquals(View.VISIBLE, connection.findViewById(R.id.img_device).getVisibility());
        // Rendering mode hides the button and shows the bottom progress bar.
        connection.setRenderingMode();
        assertEquals(View.GONE, connection.findViewById(R.id.button).getVisibility());
        assertEquals(View.VISIBLE, connection.findViewById(R.id.bottomProgress).getVisibility());

        top.setTopControlsClickListener(v -> clicked.add(v.getId()));
        top.findViewById(R.id.info_hide).performClick();
        assertEquals(R.id.info_hide, clicked.get(1));
        top.showSeekBar(1);
        assertTrue(top.isSeekbarShown(1));
        assertFalse(top.isSeekbarShown(2));
        assertEquals(View.VISIBLE, top.findViewById(R.id.icoHide).getVisibility());
        top.hideSeekBar(1);
        assertFalse(top.isSeekbarShown(1));
        top.setBG(true, -20);
        // setBG(true, -20) leaves a height of 100, which is the 120 set above plus -20.
        assertEquals(100, top.getLayoutParams().height);
        top.setDisableMode();
        assertEquals(View.VISIBLE, top.findViewById(R.id.top_control_lock).getVisibility());
        // The lock shows at once on disable, but it is hidden through an animation on enable, so
        // the check waits for settle.
        top.setEnableMode();
        settle();
        assertEquals(View.GONE, top.findViewById(R.id.top_control_lock).getVisibility());

        ListView list = dslr.findViewById(R.id.list_camera);
        assertFalse(dslr.deviceSelected());
        dslr.foldList();
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list has four rows for two saved cameras; Nikon, saved second, is at position 2.
        assertEquals(4, list.getCount());
        // The row is built before the listener is set below, yet clicking it still reaches that
        // listener, so the row reads the listener at click time.
        View nikon = list.getAdapter().getView(2, null, list);
        assertEquals("Nikon", text(nikon, R.id.name));
        dslr.setDslrCameraClick(clicked::add);
        nikon.performClick();
        assertEquals("Nikon", ((Dslr) clicked.get(2)).vendor);
        // Clicking the panel root folds the list away again, after its animation.
        dslr.findViewById(R.id.root).performClick();
        settle();
        assertEquals(View.GONE, list.getVisibility());
        // Setting a title counts as a selection, and enableWarning marks the select_camera view as
        // selected.
        dslr.setSelectCameraTitle("Nikon");
        assertTrue(dslr.deviceSelected());
        dslr.enableWarning(true);
        assertTrue(dslr.findViewById(R.id.select_camera).isSelected());
    }

    @Test
    public void deviceAndHelpDialogs() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        // The dialog is given this list and, after the device is added, updateList shows it, so
        // the dialog works from the same list object.
        SelectDeviceDialog select = new SelectDeviceDialog(mActivity, devices);
        select.show();
        assertEquals(View.VISIBLE, select.findViewById(R.id.dsd_ll_nodevice).getVisibility());
        // Robolectric's default adapter gives a shadowed remote device whose name can be set
        // directly.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Turntable");
        devices.add(device);
        select.updateList();
        assertEquals(View.GONE, select.findViewById(R.id.dsd_ll_nodevice).getVisibility());
        List<BluetoothDevice> chosen = new ArrayList<>();
        select.setSelectDeviceEventListener(chosen::add);
        ListView list = select.findViewById(R.id.listDevice);
        // The added device is shown at position 1, after one leading row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Turntable", text(row, R.id.deviceName));
        row.performClick();
        assertEquals(List.of(device), chosen);

        // Each help mode from 0 to 4 has its own root view id, indexed here by mode.
        int[] roots = {R.id.dialog_help_phone, R.id.dialog_help_dslr, R.id.dialog_help_turntable,
                R.id.dialog_help_video, R.id.dialog_help_singleshot};
        for (int mode = 0; mode < 5; mode++) {
            HelpCenterDialog help = new HelpCenterDialog(mActivity, "http://help.example/" + mode, mode);
            help.show();
            // The help text opens WebViewActivity with the mode's URL and the help-center title;
            // clicking the mode's root view then closes the dialog.
            help.findViewById(R.id.d_tv_help).performClick();
            Intent web = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("http://help.example/" + mode, web.getStringExtra(WebViewActivity.EXTRA_URL));
            assertEquals(mActivity.getString(R.string.help_center), web.getStringExtra(WebViewActivity.EXTRA_TITLE));
            help.findViewById(roots[mode]).performClick();
            assertFalse(help.isShowing());
        }
    }
}
