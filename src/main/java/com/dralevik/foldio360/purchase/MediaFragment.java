/*
 * Shows one preview image for a page of the purchase pager. newInstance stores a 1-based section
 * number in the fragment arguments, and onCreateView inflates the page layout and finds its image
 * view. showImage then maps that number to a drawable and has Glide load it into the view.
 */
package com.dralevik.foldio360.purchase;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dralevik.foldio360.R;

public class MediaFragment extends Fragment {
    private final static String TAG = MediaFragment.class.getSimpleName();
    View rootView;
    ImageView iv;

    private static final String ARG_SECTION_NUMBER = "section_number";

    public MediaFragment() {
    }

    /**
     * Section numbers are 1-based: both pager adapters pass position + 1, so pages 0..2 become
     * sections 1..3. The number is kept in the arguments bundle because the framework restores
     * arguments when it re-creates the fragment.
     */
    public static MediaFragment newInstance(int sectionNumber) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        Log.d(TAG, "showImage:: " + args.getInt(ARG_SECTION_NUMBER));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_purchase, container, false);

        // iv must be assigned before showImage runs, because showImage loads straight into it.
        iv = rootView.findViewById(R.id.purchase_image);
        showImage();
        return rootView;
    }

    private void showImage(){
        Log.d(TAG, "showImage: " + getArguments().getInt(ARG_SECTION_NUMBER));
        // This default covers any number outside 1..3. For example, section 0 or 4 shows the same
        // image as section 1.
        int drawable = R.drawable.bgfill_mp4_1;
        switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
            case 1:
                drawable = R.drawable.bgfill_mp4_1;
                break;
            case 2:
                drawable = R.drawable.radar_mp4_1;
                break;
            case 3:
                drawable = R.drawable.resolution;
                break;
        }

        // Passing getActivity() to Glide ties the load to the host activity's lifecycle.
        GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(iv);
        Glide.with(getActivity()).load(drawable).into(target);
    }
}
