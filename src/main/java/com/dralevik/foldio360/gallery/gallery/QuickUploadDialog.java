/*
 * Two-step dialog for a quick upload: a confirm panel with upload and cancel buttons, then, after
 * setQuickUploadingUI, an info panel with progress bar, message and its own cancel button. Callers
 * attach the confirm-step handlers with setQuickUploadButton and setCancelButton, and the
 * upload-step handler with setOnCancelClick.
 */
package com.dralevik.foldio360.gallery.gallery;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralevik.foldio360.R;

public class QuickUploadDialog extends Dialog {

    private ProgressBar mProgressBar;
    private Button mUploadingCancelButton;
    private TextView mMessage;
    private Button mQuickUploadButton;
    private Button mCancelButton;

    public QuickUploadDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_quick_upload);
        init();
    }

    private void init() {
        setCanceledOnTouchOutside(true);
        mProgressBar = findViewById(R.id.quick_upload_progress);
        mMessage = findViewById(R.id.quick_upload_message);
        mCancelButton = findViewById(R.id.quick_upload_cancel_button);
        mQuickUploadButton = findViewById(R.id.quick_upload_button);
        mUploadingCancelButton = findViewById(R.id.quick_upload_cancel_button2);
    }

    public void setQuickUploadButton(View.OnClickListener listener) {
        mQuickUploadButton.setOnClickListener(listener);
    }

    public void setCancelButton(View.OnClickListener listener) {
        mCancelButton.setOnClickListener(listener);
    }

    /**
     * Swaps the confirm panel for the info panel; nothing here switches back.
     */
    public void setQuickUploadingUI() {
        findViewById(R.id.confirm_quick_upload).setVisibility(View.GONE);
        findViewById(R.id.quick_upload_info).setVisibility(View.VISIBLE);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Targets the upload-step cancel button, not the one set by setCancelButton.
     */
    public void setOnCancelClick(View.OnClickListener listener) {
        mUploadingCancelButton.setOnClickListener(listener);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }
}
