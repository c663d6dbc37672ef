/*
 * Modal dialog that reports the upload state of one capture directory and offers an export of it.
 * The constructor sets the posting layout over a translucent black background, then init binds the
 * views, wires the export icon and applies the starting mode. Callers move it between states with
 * the three set...UI methods, drive progress through getProgressBar and attach a cancel handler to
 * the single action button.
 */
package com.dralevik.foldio360.gallery.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.mediaprocessing.ExportAsyncTask;
import com.dralevik.foldio360.mediaprocessing.OnExportListener;
import com.dralevik.foldio360.util.GoTo;

import java.io.File;

public class PostingDialog extends Dialog {

    public static final int MODE_FAILED = 0;
    public static final int MODE_COMPLETE = 1;
    public static final int MODE_UPLOADING = 2;

    private ProgressBar mProgressBar;
    private Button mButton;
    private TextView mMessage;
    private View mShareLayout;

    private Activity mActivity;

    public PostingDialog(Activity activity, int mode, final File dir) {
        super(activity, R.style.MainMenuDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_posting);
        // 0xCC000000 is ARGB black at alpha 0xCC, about 80% opaque, so the screen behind stays
        // faintly visible.
        ColorDrawable cd = new ColorDrawable(0xCC000000);
        getWindow().setBackgroundDrawable(cd);

        mActivity = activity;

        init(mode, dir);
    }

    private void init(int mode, final File dir) {
        setCanceledOnTouchOutside(true);
        mProgressBar = findViewById(R.id.du_pb_progress);
        mButton = findViewById(R.id.du_b_button);
        mMessage = findViewById(R.id.du_tv_message);
        mShareLayout = findViewById(R.id.du_ll_share);
        View exportView = mShareLayout.findViewById(R.id.du_iv_export);
        exportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("Upload - PostingDialog");
                // Tapping export runs ExportAsyncTask on dir and, once it reports the resulting
                // file, opens GoTo.ExportChooser for it.
                ExportAsyncTask task = new ExportAsyncTask(mActivity, dir, new OnExportListener() {
                    @Override
                    public void onExportFinished(File zipFile) {
                        GoTo.ExportChooser(mActivity, zipFile);
                    }
                });
                task.execute();
            }
        });

        setUI(mode);
    }

    /**
     * A mode other than the three constants matches no case and leaves the layout's default texts.
     */
    private void setUI(int mode) {
        switch (mode) {
            case MODE_FAILED:
                setFailedUI();
                break;
            case MODE_COMPLETE:
                setCompleteUI(null);
                break;
            case MODE_UPLOADING:
                setUploadingUI();
                break;
        }
    }

    /**
     * Sets no click listener, so the button keeps whatever handler was last set, such as the
     * cancel handler from setOnCancelClick.
     */
    public void setFailedUI() {
        mButton.setText(getContext().getString(R.string.retry));
        mButton.setTextColor(Color.WHITE);
        mButton.setBackgroundResource(R.drawable.rectangle_476_white);
        mMessage.setText(getContext().getString(R.string.faild_upload));
        mShareLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces the button's handler with listener; the null that setUI passes leaves the button
     * with no handler. Only this state shows the share row with the export icon.
     */
    public void setCompleteUI(View.OnClickListener listener) {
        mButton.setText(getContext().getString(R.string.done));
        mButton.setTextColor(0xFF4A4A4A);
        mButton.setBackgroundResource(R.drawable.rectangle_476_white);
        mButton.setOnClickListener(listener);
        mMessage.setText(getContext().getString(R.string.uploaded));
        mShareLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the bar to 0 for a fresh upload; later progress comes from the caller through
     * getProgressBar.
     */
    public void setUploadingUI() {
        mButton.setText(getContext().getString(R.string.cancel));
        mButton.setTextColor(Color.WHITE);
        mButton.setBackgroundResource(R.drawable.rectangle_476);
        mMessage.setText(getContext().getString(R.string.uploading));
        mShareLayout.setVisibility(View.GONE);
        mProgressBar.setProgress(0);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * The same button serves as cancel, retry and done, so this handler stays until setCompleteUI
     * replaces it.
     */
    public void setOnCancelClick(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

}
