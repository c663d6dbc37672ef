/*
 * An untitled dialog with two menu entries. A tap on either entry is forwarded to the matching
 * ShareDialogClickListener method, and then the dialog closes itself. A tap outside also closes
 * it.
 */
package com.dralevik.foldio360.gallery;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.dralevik.foldio360.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private ShareDialogClickListener mListener;

    public ShareDialog(Context context, ShareDialogClickListener listener) {
        super(context);
        mListener = listener;
        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);

        init();
    }
    private void init() {
        setCanceledOnTouchOutside(true);

        findViewById(R.id.menu_share_save_to_album).setOnClickListener(this);
        findViewById(R.id.menu_share_export).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_share_save_to_album:
                mListener.OnSaveToAlbumClick();
                break;
            case R.id.menu_share_export:
                mListener.OnExportClick();
                break;
        }

        // Dismissal follows every click handled here, after the listener call returns.
        dismiss();
    }

    public interface ShareDialogClickListener {
        void OnSaveToAlbumClick();
        void OnExportClick();
    }
}
