/*
 * A dialog that shows export progress in one of three modes: exporting, complete or failed. The
 * mode picks the message text and the single button's label, colours and background. The button
 * carries the click listener passed to the constructor until setOnCancelClick replaces it. While
 * exporting, callers drive the bar through initProgress, setProgress and incrementProgress.
 */
package com.dralevik.foldio360.gallery.gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralevik.foldio360.R;

public class ExportDialog extends Dialog {

    private ProgressBar mProgressBar;
    private TextView mMessage;
    private Button mButton;
    private View mShareLayout;
    /**
     * Records the last mode given to setUI. Calling setCompleteUI or setExportingUI directly
     * changes the views but not this value, so getMode can then disagree with what is shown.
     */
    private int mMode = MODE_EXPORTING;

    public final static int MODE_FAILED = 0;
    public final static int MODE_COMPLETE = 1;
    public final static int MODE_EXPORTING = 2;

    public ExportDialog(Context context, int mode, View.OnClickListener onClickListener) {
        super(context, R.style.MainMenuDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_exporting);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xcc000000));
        init(mode, onClickListener);
    }

    private void init(int mode, View.OnClickListener onClickListener) {
        setCanceledOnTouchOutside(true);
        mProgressBar = findViewById(R.id.du_pb_progress);
        mMessage = findViewById(R.id.du_tv_message);
        mShareLayout = findViewById(R.id.du_ll_share);
        mButton = findViewById(R.id.du_b_button);
        mButton.setOnClickListener(onClickListener);

        setUI(mode);
    }

    /**
     * A mode other than the three constants is stored but changes no views, leaving the layout's
     * own defaults.
     */
    private void setUI(int mode) {
        mMode = mode;
        switch (mode) {
            case MODE_FAILED:
                setFailedUI();
                break;
            case MODE_COMPLETE:
                setCompleteUI();
                break;
            case MODE_EXPORTING:
                setExportingUI();
                break;
        }
    }

    /**
     * All three modes hide the share layout. Only exporting resets the bar, so the failed and
     * complete modes keep whatever progress the bar last had.
     */
    private void setFailedUI() {
        mButton.setText(getContext().getString(R.string.retry));
        mButton.setTextColor(Color.WHITE);
        mButton.setBackgroundResource(R.drawable.rectangle_476_white);

        mMessage.setText(getContext().getString(R.string.faild_export));
        mShareLayout.setVisibility(View.GONE);
    }

    public void setCompleteUI() {
        mButton.setText(getContext().getString(R.string.done));
        mButton.setTextColor(0xff4a4a4a);
        mButton.setBackgroundResource(R.drawable.rectangle_476_white);

        mMessage.setText(getContext().getString(R.string.exported));
        mShareLayout.setVisibility(View.GONE);
    }

    public void setExportingUI() {
        mButton.setText(getContext().getString(R.string.cancel));
        mButton.setTextColor(Color.WHITE);
        mButton.setBackgroundResource(R.drawable.rectangle_476);

        mMessage.setText(getContext().getString(R.string.exporting));
        mShareLayout.setVisibility(View.GONE);
        mProgressBar.setProgress(0);
    }


    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setOnCancelClick(View.OnClickListener clickListener) {
        mButton.setOnClickListener(clickListener);
    }
    /**
     * progress is where the bar starts. The bar's own minimum is left unchanged.
     */
    public void initProgress(int progress, int max) {
        // Max is set first because ProgressBar clamps progress to the current max. With an old max
        // of 100, initProgress(150, 200) would otherwise end at 100 rather than 150.
        mProgressBar.setMax(max);
        mProgressBar.setProgress(progress);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public void incrementProgress(int num) {
        // The result is clamped to the bar's range just as setProgress is, and a negative num
        // moves the bar back.
        mProgressBar.incrementProgressBy(num);
    }

    public int getMode() {
        return mMode;
    }

}
