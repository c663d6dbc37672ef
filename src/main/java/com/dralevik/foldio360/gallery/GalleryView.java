/*
 * A LinearLayout that inflates the gallery layout into itself, wires three tab views to one click
 * handler, and, while it is being built, reads image file paths from the MediaStore and logs them.
 * A tap on a tab reaches onClick, which picks one of three handlers by view id. Each handler makes
 * its own tab's title white with its underline visible, and greys and hides the other two, so
 * after any tab click exactly one tab looks selected. A three-column grid layout manager is also
 * created here.
 */
package com.dralevik.foldio360.gallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevik.foldio360.R;

import java.util.ArrayList;

public class GalleryView extends LinearLayout implements View.OnClickListener {
    private final String TAG = GalleryView.class.getName();
    private GridLayoutManager mLayoutManager;

    private RecyclerView mRecyclerView;
    private View mLibrary;
    private View mUpload;
    private View mDiscover;
    private View mRoot;

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Passing this as the root attaches the inflated views to this layout, so the findViewById
        // calls in init can find them; init must run after this line.
        mRoot = LayoutInflater.from(context).inflate(R.layout.activity_gallery, this);
        init();
    }

    private void init() {
        mLibrary = findViewById(R.id.libraryLayout);
        mUpload = findViewById(R.id.uploadLayout);
        mDiscover = findViewById(R.id.discoverLayout);

        mRecyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new GridLayoutManager(getContext(), 3);

        // A null result, which comes back when the query yields no cursor, only skips the logging.
        ArrayList<Uri> imgList = fetchAllImages();
        if (imgList != null) {
            for (Uri uri: imgList) {
                Log.d(TAG, "image uri : " + uri.toString());
            }
        }

        mLibrary.setOnClickListener(this);
        mUpload.setOnClickListener(this);
        mDiscover.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ids other than the three tabs fall through with no effect.
        switch (view.getId()) {
            case R.id.libraryLayout:
                onLibraryClick();
                break;
            case R.id.uploadLayout:
                onUploadClick();
                break;
            case R.id.discoverLayout:
                onDiscoverClick();
                break;
        }
    }

    /**
     * The three tab handlers differ only in which tab gets white text and a visible underline. The
     * other two get 0xff9B9B9B text and an underline set to GONE, which also frees its layout
     * space.
     */
    private void onLibraryClick() {
        // Title Color
        ((TextView) mLibrary.findViewById(R.id.library)).setTextColor(Color.WHITE);
        mLibrary.findViewById(R.id.underlineLibrary).setVisibility(View.VISIBLE);

        ((TextView) mUpload.findViewById(R.id.upload)).setTextColor(0xff9B9B9B);
        mUpload.findViewById(R.id.underlineUpload).setVisibility(View.GONE);

        ((TextView) mDiscover.findViewById(R.id.discover)).setTextColor(0xff9B9B9B);
        mDiscover.findViewById(R.id.underlineDiscover).setVisibility(View.GONE);
    }

    private void onUploadClick() {
        // Title Color
        ((TextView) mLibrary.findViewById(R.id.library)).setTextColor(0xff9B9B9B);
        mLibrary.findViewById(R.id.underlineLibrary).setVisibility(View.GONE);

        ((TextView) mUpload.findViewById(R.id.upload)).setTextColor(Color.WHITE);
        mUpload.findViewById(R.id.underlineUpload).setVisibility(View.VISIBLE);

        ((TextView) mDiscover.findViewById(R.id.discover)).setTextColor(0xff9B9B9B);
        mDiscover.findViewById(R.id.underlineDiscover).setVisibility(View.GONE);
    }

    private void onDiscoverClick() {
        // Title Color
        ((TextView) mLibrary.findViewById(R.id.library)).setTextColor(0xff9B9B9B);
        mLibrary.findViewById(R.id.underlineLibrary).setVisibility(View.GONE);

        ((TextView) mUpload.findViewById(R.id.upload)).setTextColor(0xff9B9B9B);
        mUpload.findViewById(R.id.underlineUpload).setVisibility(View.GONE);

        ((TextView) mDiscover.findViewById(R.id.discover)).setTextColor(Color.WHITE);
        mDiscover.findViewById(R.id.underlineDiscover).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the DATA column of every row in the external images table, each string parsed as a
     * Uri, in the order the cursor gives. Returns null if the resolver gives no cursor.
     */
    private ArrayList<Uri> fetchAllImages() {
        final String[] imagepaths = {MediaStore.Images.Media.DATA};
        Cursor imagecursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imagepaths, null, null, null);

        if (imagecursor == null) return null;

        // Sizing the list to the row count avoids regrowth while it fills.
        ArrayList<Uri> result = new ArrayList<>(imagecursor.getCount());
        int columnIndex = imagecursor.getColumnIndex(imagepaths[0]);

        // moveToFirst is false for an empty result, so the loop is skipped and an empty list is
        // returned.
        if (imagecursor.moveToFirst()) {
            do {
                result.add(Uri.parse(imagecursor.getString(columnIndex)));
            } while (imagecursor.moveToNext());
        }
        imagecursor.close();

        return result;
    }

}
