/*
 * Drives the firmware-update screen under Robolectric: the start button hands the device address
 * and name to DFUService, and progress broadcasts sent through LocalBroadcastManager update the
 * bar and its label. Completion, abort or a service error each open a dialog, and the error
 * dialog's right button restarts the app at EntryActivity through ProcessPhoenix. The send and
 * dialogText helpers are shared by the tests: send idles the main looper after broadcasting so
 * receivers run before assertions, and dialogText reads the title of the latest shown dialog. Two
 * more tests cover the static serial and version check, and the notification activity that
 * forwards the DFU extras to EntryActivity.
 */
package com.dralevik.foldio360.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.main.EntryActivity;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

@RunWith(RobolectricTestRunner.class)
public class FWUpdateActivityTest {
    /**
     * The same address goes into the activity's deviceAddress extra, is expected back on the
     * started service intent, and is sent in every broadcast, so all three refer to one device.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";

    /** What the DFU service sends while it runs; the library's listener helper delivers it. */
    private void send(String action, int data) {
        // EXTRA_DATA carries the progress value, either a percentage or one of the library's
        // PROGRESS_ constants, which the tests pass through unchanged.
        Intent intent = new Intent(action).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Local broadcasts are delivered through the main looper; without this idle the receiver
        // would not have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails rather than returning text when the latest dialog was dismissed, so each caller
        // checks both that a dialog is up and what its title says.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.d_tv_title)).getText().toString();
    }

    @Test
    public void startRunsDfuServiceOnRawFirmwareAndItsErrorEndsInRestartDialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FWUpdateActivity.class)
                .putExtra("deviceAddress", ADDRESS).putExtra("deviceName", "Turntable");
        // setup() runs create, start and resume, so the start button and progress views exist and
        // are laid out before the click.
        FWUpdateActivity activity = Robolectric.buildActivity(FWUpdateActivity.class, intent).setup().get();
        activity.findViewById(R.id.rl_dfu_start).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_dfu_start).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_dfu_progress).getVisibility());

        // Robolectric records startService calls instead of running them, so the next started
        // intent is the one the start button issued.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DFUService.class.getName(), service.getComponent().getClassName());
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("Turntable", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        Uri firmware = service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        // The firmware URI is compared as an exact string, so moving or renaming the bundled raw
        // resource changes this expectation.
        assertEquals("android.resource://com.dralevik.foldio360/2131492865", firmware.toString());

        // The Nordic library runs the update: it opens the raw zip, which holds no firmware here,
        // and reports a file error (not "file not found") to the screen.
        Robolectric.buildService(DFUService.class, service).create().startCommand(0, 1);
        // The service reports from another thread, so the loop alternates idling the main looper
        // and sleeping, for at most 200 × 50 ms = 10 seconds, until a dialog appears.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The expected text is the dfu_error string, a blank line, the error code, error type 0
        // and the library's description of that same code.
        assertEquals(activity.getString(R.string.dfu_error) + "\n\nError(" + DfuBaseService.ERROR_FILE_ERROR
                + "), ErrorType(0)\n" + GattError.parse(DfuBaseService.ERROR_FILE_ERROR), dialogText());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The right button both dismisses the dialog and launches ProcessPhoenix, whose list of
        // restart intents must start with EntryActivity.
        dialog.findViewById(R.id.d_tv_right).performClick();
        assertFalse(dialog.isShowing());
        Intent phoenix = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        ArrayList<Intent> next = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(EntryActivity.class.getName(), next.get(0).getComponent().getClassName());
    }

    @Test
    public void progressCompletionAndAbortShowAndPausedScreenGetsNoEvents() {
        // Only the address extra is given; no service is started, because the broadcasts below are
        // sent directly.
        ActivityController<FWUpdateActivity> controller = Robolectric.buildActivity(FWUpdateActivity.class,
                new Intent().putExtra("deviceAddress", ADDRESS)).setup();
        FWUpdateActivity activity = controller.get();
        ProgressBar bar = activity.findViewById(R.id.progress);
        // A PROGRESS_ constant instead of a percentage puts the bar into indeterminate mode; a
        // plain 42 turns it back and appears in both the bar and the "Downloading (42%)" label.
        send(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_CONNECTING);
        assertTrue(bar.isIndeterminate());
        send(DfuBaseService.BROADCAST_PROGRESS, 42);
        assertFalse(bar.isIndeterminate());
        assertEquals(42, bar.getProgress());
        assertEquals("Downloading (42%)", ((TextView) activity.findViewById(R.id.tv_dfu_progress)).getText().toString());

        // Completion forces the bar to 100 and opens the completed dialog; abort then opens
        // another, which dialogText reads as the latest.
        send(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(100, bar.getProgress());
        assertEquals(activity.getString(R.string.dfu_completed), dialogText());
        send(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_ABORTED);
        assertEquals(activity.getString(R.string.dfu_abort), dialogText());

        // Clearing the recorded dialogs means a null latest dialog after the pause shows the
        // paused screen ignored the completion event.
        ShadowDialog.reset();
        controller.pause();
        send(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void isDFU111NeededOnlyForV102OnThreeSerialPrefixes() {
        // Only version V1.0.2 with serials starting 1905 or 1910 gives true here; a 1906 serial
        // with the same version and a 1907 serial with V1.0.3 give false.
        assertTrue(FWUpdateActivity.isDFU111Needed("19050001", "V1.0.2"));
        assertTrue(FWUpdateActivity.isDFU111Needed("1910AB", "V1.0.2"));
        assertFalse(FWUpdateActivity.isDFU111Needed("19070001", "V1.0.3"));
        assertFalse(FWUpdateActivity.isDFU111Needed("19060001", "V1.0.2"));
    }

    @Test
    public void dfuNotificationTapOpensEntryWithTheExtrasWhenTaskRoot() {
        // The service is only built, not created, since the test needs nothing from it but
        // getNotificationTarget, the activity that a tap on the DFU notification opens.
        DFUService service = Robolectric.buildService(DFUService.class).get();
        Intent tap = new Intent(service, service.getNotificationTarget())
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_NAME, "Turntable");
        DFUNotificationActivity activity = Robolectric.buildActivity(DFUNotificationActivity.class, tap).setup().get();

        Intent entry = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), entry.getComponent().getClassName());
        // The forwarded intent must carry FLAG_ACTIVITY_NEW_TASK and the same address and name
        // extras, and the forwarding activity must finish itself.
        assertTrue((entry.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(ADDRESS, entry.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("Turntable", entry.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertTrue(activity.isFinishing());
    }
}
