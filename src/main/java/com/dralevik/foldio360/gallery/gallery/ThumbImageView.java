/*
 * ImageView made only from code, as just the Context constructor exists; onScrollChanged(int) does
 * nothing.
 */
package com.dralevik.foldio360.gallery.gallery;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class ThumbImageView extends ImageView {

    private View.OnScrollChangeListener mScrollListener;

    public ThumbImageView(Context context) {
        super(context);
    }

    public void onScrollChanged(int topskip) {
    }
}
