/*
 * Upload-status dialog for a batch, using the same posting layout but with the share row and
 * export icon hidden for good. Besides the failed, complete and uploading states it can append a
 * counter such as (2/5) to the uploading text, driven by setTotal, setCurrentIndex and
 * updateUploadingStringOfCounting.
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

import com.dralevik.foldio360.R;

public class PostingDialogForMultipleUpload extends Dialog {

    public static final int MODE_FAILED = 0;
    public static final int MODE_COMPLETE = 1;
    public static final int MODE_UPLOADING = 2;

    private ProgressBar mProgressBar;
    private Button mButton;
    private TextView mMessage;
    private View mShareLayout;
    private int mTotal;
    private int mCurrentIndex;

    private Activity mActivity;

    public PostingDialogForMultipleUpload(Activity activity, int mode) {
        super(activity, R.style.MainMenuDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_posting);
        ColorDrawable cd = new ColorDrawable(0xCC000000);
        getWindow().setBackgroundDrawable(cd);

        mActivity = activity;

        init(mode);
    }

    private void init(int mode) {
        setCanceledOnTouchOutside(true);
        mProgressBar = findViewById(R.id.du_pb_progress);
        mButton = findViewById(R.id.du_b_button);
        mMessage = findViewById(R.id.du_tv_message);
        mShareLayout = findViewById(R.id.du_ll_share);
        // Hidden once here and shown by no state, so the complete state offers no export.
        mShareLayout.setVisibility(View.GONE);
        View exportView = mShareLayout.findViewById(R.id.du_iv_export);
        exportView.setVisibility(View.GONE);
        setUI(mode);
    }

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

    public void setFailedUI() {
        mButton.setText(getContext().getString(R.string.retry));
        mButton.setTextColor(Color.WHITE);
        mButton.setBackgroundResource(R.drawable.rectangle_476_white);
        mMessage.setText(getContext().getString(R.string.faild_upload));
    }

    public void setCompleteUI(View.OnClickListener listener) {
        mButton.setText(getContext().getString(R.string.done));
        mButton.setTextColor(0xFF4A4A4A);
        mButton.setBackgroundResource(R.drawable.rectangle_476_white);
        mButton.setOnClickListener(listener);
        mMessage.setText(getContext().getString(R.string.uploaded));
    }

    public void setUploadingUI() {
        mButton.setText(getContext().getString(R.string.cancel));
        mButton.setTextColor(Color.WHITE);
        mButton.setBackgroundResource(R.drawable.rectangle_476);
        updateUploadingStringOfCounting();
        mProgressBar.setProgress(0);
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Same single button as retry and done; setCompleteUI replaces this handler.
     */
    public void setOnCancelClick(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    /**
     * Stores the zero-based index as a one-based count: setTotal(5) then setCurrentIndex(1) shows
     * (2/5). Neither setter redraws the text, so call updateUploadingStringOfCounting afterwards.
     */
    public void setCurrentIndex(int index) {
        mCurrentIndex = index + 1;
    }

    public void updateUploadingStringOfCounting() {
        String msg = getContext().getString(R.string.uploading);
        // Until setCurrentIndex has run the count is 0 and only the plain uploading text shows, as
        // when setUploadingUI runs from the constructor.
        if (mCurrentIndex > 0) {
            msg += "(" + mCurrentIndex + "/" + mTotal + ")";
        }
        mMessage.setText(msg);
    }
}
