/*
 * Encodes a capture folder's sorted frames into clip.mp4 inside that same folder on a background
 * thread. doInBackground gathers the frames and passes the listener on to the encoder for its
 * progress callbacks. onPostExecute then hands the resulting file to the listener on the main
 * thread, if a listener was given.
 */
package com.dralevik.foldio360.mediaprocessing;

import android.content.Context;
import android.os.AsyncTask;

import com.dralevik.foldio360.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class EncodeMp4AsyncTask extends AsyncTask<Void, Integer, File> {

    private final String TAG = EncodeMp4AsyncTask.class.getSimpleName();

    private File mDirToSave;
    private Mp4EncodingListener mListener;
    private FileUtil mFileUtil;

    public EncodeMp4AsyncTask(Context ctx, File dir, Mp4EncodingListener listener) {
        mDirToSave = dir;
        mListener = listener;
        mFileUtil = new FileUtil();
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected File doInBackground(Void ...params) {

        ArrayList<File> listImage = new ArrayList<File>();
        ArrayList<File> listFile = new ArrayList<File>();
        // Fills listImage with the folder's frames in their sorted order, which becomes the frame
        // order of the clip.
        FileUtil.getOriginalSortedImages(mDirToSave, listImage, listFile);

        File thumbMp4 = mFileUtil.encodeMp4(listImage
                , mDirToSave.getPath() +"/"+ FoldioMediaFormat.FNAME_MP4
                , mListener);

        return thumbMp4;
    }

    @Override
    protected void onPostExecute(File result) {
        // A null listener is accepted; the encoded file is then simply not reported.
        if(mListener != null) {
            mListener.onEncodingFinished(result);
        }
    }
}
