/*
 * Runs a firmware update over Bluetooth for the device whose address and name arrive as intent
 * extras. The screen opens on the start panel. Tapping it hands a bundled zip to the Nordic DFU
 * library, which runs DFUService in the foreground, and switches to the progress panel. A progress
 * listener is registered only between onResume and onPause; it drives the bar and text. On
 * completion, abort or error it shows a dialog whose OK button restarts the whole app process.
 */
package com.dralevik.foldio360.bluetooth;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.commonview.FoldioAlertDialog;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * 펌웨어 DFU 업데이트를 위한 Activity
 */
public class FWUpdateActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "_FWUpdateActivity";
    private String mDeviceAddress = null;
    private String mDeviceName = null;

    /**
     * At most one of these three panels is visible at a time; setMode hides them all and then
     * shows one.
     */
    private RelativeLayout rlStart;
    private RelativeLayout rlProgress;
    private RelativeLayout rlDone;

    private ProgressBar progressBar;
    private TextView tvProgress;

    /**
     * The service reports to this listener only while it is registered, so events sent while the
     * activity is paused do not reach these callbacks.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d(TAG, "DFU:Progress:onDeviceConnecting:" + deviceAddress);
            // Connecting and starting have no percentage yet, so the bar spins until the first
            // onProgressChanged arrives.
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d(TAG, "DFU:Progress:onDfuProcessStarting:" + deviceAddress);
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onProgressChanged(@NonNull final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            Log.d(TAG, "DFU:Progress:onProgressChanged:" + percent + "%");
            // Leaves the indeterminate mode set by the earlier callbacks. For percent 42, the bar
            // shows 42 and the text reads Downloading (42%).
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
            tvProgress.setText("Downloading (" + percent + "%)");
        }

        @Override
        public void onDfuCompleted(@NonNull final String deviceAddress) {
            Log.d(TAG, "DFU:Progress:onDfuCompleted:" + deviceAddress);
            // Fills the bar before the closing dialog appears over it.
            progressBar.setProgress(100);

            dialogAndExit(getString(R.string.dfu_completed));
        }

        @Override
        public void onDfuAborted(@NonNull final String deviceAddress) {
            Log.d(TAG, "DFU:Progress:onDfuAborted:" + deviceAddress);
            dialogAndExit(getString(R.string.dfu_abort));
        }

        @Override
        public void onError(@NonNull final String deviceAddress, final int error, final int errorType, final String message) {
            Log.d(TAG, "DFU:Progress:onError:" + message);
            // For error 4, type 1 and message x, the dialog shows the dfu_error text, a blank
            // line, Error(4), ErrorType(1), and then x on its own line.
            String strMsg =  getString(R.string.dfu_error) + "\n\n" +
                    "Error(" + error + "), ErrorType(" + errorType + ")\n" +
                    message;
            dialogAndExit(strMsg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fw_update);

        rlStart = findViewById(R.id.rl_dfu_start);
        rlStart.setOnClickListener(this);
        rlProgress = findViewById(R.id.rl_dfu_progress);
        progressBar = findViewById(R.id.progress);
        rlDone = findViewById(R.id.rl_dfu_done);
        tvProgress = findViewById(R.id.tv_dfu_progress);

        // A missing extra leaves the field null, and startDFU then passes that null on to the
        // library.
        mDeviceAddress = getIntent().getStringExtra("deviceAddress");
        mDeviceName = getIntent().getStringExtra("deviceName");

        Log.d(TAG, "onCreate:mDeviceAddress:" + mDeviceAddress);
        Log.d(TAG, "onCreate:mDeviceName:" + mDeviceName);

        // Mode 0 shows only the start panel, so the update waits for a tap.
        setMode(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister call in onPause, so the listener is registered only while the
        // activity is resumed.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    /**
     * Hides all three panels first, then shows the one for i: 0 shows start, 1 shows progress and
     * 2 shows done. Any other value leaves all three hidden.
     */
    private void setMode(int i) {
        rlStart.setVisibility(View.GONE);
        rlProgress.setVisibility(View.GONE);
        rlDone.setVisibility(View.GONE);

        switch (i) {
            case 0:
                rlStart.setVisibility(View.VISIBLE);
                break;
            case 1:
                rlProgress.setVisibility(View.VISIBLE);
                break;
            case 2:
                rlDone.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Start launches the update and then switches to the progress panel; a click on done
        // closes the activity; any other id is only logged.
        int id = v.getId();
        if (id == R.id.rl_dfu_start) {
            startDFU();
            setMode(1);
        } else if (id == R.id.rl_dfu_done) {
            finish();
        } else {
            Log.w(TAG, "unpammed onclick view:" + v.getId());
        }
    }

    private void startDFU() {
        Log.d(TAG, "DFU:00:startDFU:(address/name):" + mDeviceAddress + "/" + mDeviceName);
        // setForeground runs the service with a notification. setKeepBond(false) asks the library
        // not to keep bond information after flashing.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress)
                .setDeviceName(mDeviceName)
                .setForeground(true)
                .setKeepBond(false);

        // Buttonless mode lets the library move a device that runs the application into its
        // bootloader through the Secure DFU buttonless service. Receipt notifications make the
        // device acknowledge packets during the transfer.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setPacketsReceiptNotificationsEnabled(true);

        // 앱에 포함된 raw 리소스의 펌웨어 zip
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/2131492865");
        Log.d(TAG, "DFU:01:startDFU:uri:" + uri + ":path:" + uri.getPath());
        // The path argument is null because the zip is given by URI instead.
        starter.setZip(uri, null);

        // From O on, the foreground service's notification needs its channel before the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }
        // From here on, progress and results arrive only through mDfuProgressListener, while
        // DFUService supplies the notification target.
        starter.start(this, DFUService.class);
    }

    /**
     * Returns true only for firmware V1.0.2 on serial numbers whose first four characters are
     * 1905, 1907 or 1910. For example, ("1907A123", "V1.0.2") gives true and ("1906A123",
     * "V1.0.2") gives false. A serial shorter than four characters makes substring throw, and a
     * null argument throws as well.
     */
    public static boolean isDFU111Needed(String serialNumber, String firmwareVersion) {
        String prefix = serialNumber.substring(0, 4);
        return firmwareVersion.equals("V1.0.2") && (prefix.equals("1905") || prefix.equals("1907") || prefix.equals("1910"));
    }


    /**
     * The dialog cannot be cancelled and has only the right-hand OK button, so OK is the only way
     * out. OK dismisses the dialog and restarts the app process through ProcessPhoenix, which
     * relaunches the app's default activity.
     */
    private void dialogAndExit(String errMsg) {
        FoldioAlertDialog dialog = new FoldioAlertDialog(this, errMsg, FoldioAlertDialog.ButtonPosition.PositiveRight);
        dialog.setAllCaps(false);
        dialog.removeLeftButton();
        dialog.setCancelable(false);

        dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                ProcessPhoenix.triggerRebirth(FWUpdateActivity.this);
            }
        });
        dialog.show();
    }
}
