/*
 * Shows a title-less menu with four export actions and sends each click to the caller's listener
 * before closing. The constructor used decides the mode: the file constructor derives a media type
 * from the file, and the listener-only constructor marks a multiple-item export. init then wires
 * the four menu items and dims and disables the ones that do not apply. The multiple-item rule is
 * applied last, so it overrides any type-based setting.
 */
package com.dralevik.foldio360.gallery;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.gallery.gallery.MType;
import com.dralevik.foldio360.util.FileUtil;

import java.io.File;

/**
 * Export menu: single shot, video, 360 image url and all data.
 */
public class ExportDialog extends Dialog implements View.OnClickListener {

    /**
     * One callback per menu item. onClick calls the matching callback and then dismisses the
     * dialog.
     */
    public interface ExportDialogClickListener {
        void OnSingleShotClick();

        void OnVideoClick();

        void On360ImageUrlClick();

        void OnAllDataClick();
    }

    /**
     * Null when the multiple-item constructor is used, so none of the type branches in init match.
     */
    private MType mType;
    private ExportDialogClickListener mListener;
    private boolean isMultipleExport = false;

    /**
     * Export all data
     *
     * @param context  context
     * @param listener listener
     */
    public ExportDialog(Context context, ExportDialogClickListener listener) {
        super(context);
        mListener = listener;
        isMultipleExport = true;
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_export);
        init();
    }

    /**
     * Export data based on file format.
     *
     * @param context  context
     * @param file     file
     * @param listener listener
     */
    public ExportDialog(Context context, File file, ExportDialogClickListener listener) {
        super(context);
        mListener = listener;
        mType = FileUtil.getType(file);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_export);
        init();
    }

    private void init() {
        setCanceledOnTouchOutside(true);

        findViewById(R.id.menu_export_singleshot).setOnClickListener(this);
        findViewById(R.id.menu_export_video).setOnClickListener(this);
        findViewById(R.id.menu_export_360).setOnClickListener(this);
        findViewById(R.id.menu_data_export).setOnClickListener(this);

        // Disabled items are drawn at half alpha. A single shot leaves only the single-shot item
        // active, a video also enables video, and an image enables all four. Other types leave
        // every item enabled at the layout's default.
        if (mType == MType.SINGLE_SHOT) {
            findViewById(R.id.menu_export_video).setAlpha(0.5f);
            findViewById(R.id.menu_export_video).setEnabled(false);
            findViewById(R.id.menu_export_360).setAlpha(0.5f);
            findViewById(R.id.menu_export_360).setEnabled(false);
            findViewById(R.id.menu_data_export).setAlpha(0.5f);
            findViewById(R.id.menu_data_export).setEnabled(false);
        } else if (mType == MType.VIDEO) {
            findViewById(R.id.menu_export_video).setAlpha(1.0f);
            findViewById(R.id.menu_export_video).setEnabled(true);
            findViewById(R.id.menu_export_360).setAlpha(0.5f);
            findViewById(R.id.menu_export_360).setEnabled(false);
            findViewById(R.id.menu_data_export).setAlpha(0.5f);
            findViewById(R.id.menu_data_export).setEnabled(false);
        } else if (mType == MType.IMAGE) {
            findViewById(R.id.menu_export_video).setAlpha(1.0f);
            findViewById(R.id.menu_export_video).setEnabled(true);
            findViewById(R.id.menu_export_360).setAlpha(1.0f);
            findViewById(R.id.menu_export_360).setEnabled(true);
            findViewById(R.id.menu_data_export).setAlpha(1.0f);
            findViewById(R.id.menu_data_export).setEnabled(true);
        }

        // A multiple-item export leaves only the data export item active, whatever mType holds.
        if (isMultipleExport) {
            findViewById(R.id.menu_export_singleshot).setAlpha(0.5f);
            findViewById(R.id.menu_export_singleshot).setEnabled(false);

            findViewById(R.id.menu_export_video).setAlpha(0.5f);
            findViewById(R.id.menu_export_video).setEnabled(false);

            findViewById(R.id.menu_export_360).setAlpha(0.5f);
            findViewById(R.id.menu_export_360).setEnabled(false);

            findViewById(R.id.menu_data_export).setAlpha(1.0f);
            findViewById(R.id.menu_data_export).setEnabled(true);

        }
    }


    @Override
    public void onClick(View v) {
        // Disabled views do not deliver clicks, so only the enabled items reach this switch.
        switch (v.getId()) {
            case R.id.menu_export_singleshot:
                mListener.OnSingleShotClick();
                break;
            case R.id.menu_export_video:
                mListener.OnVideoClick();
                break;
            case R.id.menu_export_360:
                mListener.On360ImageUrlClick();
                break;
            case R.id.menu_data_export:
                mListener.OnAllDataClick();
                break;
        }
        // The dialog closes after every click, including clicks from an id that none of the cases
        // match.
        dismiss();
    }

}
