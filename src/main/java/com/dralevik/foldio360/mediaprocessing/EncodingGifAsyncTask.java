/*
 * Builds a small thumbnail GIF of a capture folder on a background thread and reports it to a
 * listener. The folder's sorted frames are thinned to the even-indexed ones unless there are
 * exactly 24. They are then encoded at SIZE_GIF into thumbGif.gif in the app's cache directory,
 * not in the capture folder. Each run therefore targets the same cache file path, whichever folder
 * it came from.
 */
package com.dralevik.foldio360.mediaprocessing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dralevik.foldio360.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class EncodingGifAsyncTask extends AsyncTask<Void, Integer, File> {

    private final String TAG = EncodingGifAsyncTask.class.getSimpleName();

    private File mDirToSave;
    private Context mCtx;
    private GifEncodingListener mListener;
    private FileUtil mFileUtil;

    public EncodingGifAsyncTask(Context ctx, File dir, GifEncodingListener listener) {
        mDirToSave = dir;
        mCtx = ctx;
        mListener = listener;
        mFileUtil = new FileUtil();
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "starting!! " + mDirToSave.getName());
    }

    @Override
    protected File doInBackground(Void ...params) {

        ArrayList<File> listImage = new ArrayList<File>();
        ArrayList<File> listFile = new ArrayList<File>();
        FileUtil.getOriginalSortedImages(mDirToSave, listImage, listFile);

        // Unless there are exactly 24 frames, keep every other frame and slow down the delay
        ArrayList<File> halfImages = new ArrayList<File>();
        int delay;
        // Even indices are kept: 48 frames become 24 shown 150 ms apart, and 7 frames become 4
        // (indices 0, 2, 4, 6). Exactly 24 frames are all kept at 100 ms.
        if (listImage.size() != 24) {
            for (int i = 0; i < listImage.size(); i++) {
                if (i % 2 == 0) {
                    halfImages.add(listImage.get(i));
                }
            }
            listImage = halfImages;
            delay = 150;
        } else {
            delay = 100;
        }

        // The same listener gets the encoder's progress callbacks here and the finished file later
        // in onPostExecute.
        File thumbGif = mFileUtil.encodeGif(listImage
                , FoldioMediaFormat.SIZE_GIF
                , mCtx.getCacheDir() +"/"+ FoldioMediaFormat.FNAME_THUMB_GIF
                , delay
                , mListener);

        return thumbGif;
    }

    @Override
    protected void onPostExecute(File result) {
        // Skipped when no listener was given.
        if(mListener != null) {
            mListener.onEncodingFinished(result);
        }
    }
}
