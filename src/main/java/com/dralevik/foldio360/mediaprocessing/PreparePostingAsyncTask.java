/*
 * Builds the media for posting a capture directory on a background thread: a film strip image, app
 * and web thumbnails, a single shot, an animated GIF and an MP4 clip, all written into that
 * directory. Each item is first looked up by its fixed file name and is only generated when
 * absent, so a rerun reuses earlier output. After each step publishProgress sends a code, and
 * onProgressUpdate maps that code to the matching listener callback on the UI thread.
 * onPostExecute then hands over the list of files created in this run.
 */
package com.dralevik.foldio360.mediaprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.JBitmapUtil;

import java.io.File;
import java.util.ArrayList;

public class PreparePostingAsyncTask extends AsyncTask <Void, Integer, File> {

    private final String TAG = PreparePostingAsyncTask.class.getSimpleName();

    private OnPreparePostingListener mListener;
    /**
     * Collects only the files generated during this run; items found already on disk are still
     * reported through the per-item callbacks but never added here.
     */
    private ArrayList<File> mListRet;
    private File mDirToSave;
    private FileUtil mFileUtil;

    private File mAppThumb;
    private File mWebThumb;
    private File mSingleShot;

    private File mGif;
    private File mFilm;
    private File mMp4;

    /**
     * Progress codes passed through publishProgress; because they are final fields with constant
     * initializers, they can serve as switch case labels in onProgressUpdate.
     */
    private final int NOTIFY_FILM_CREATED = 0;
    private final int NOTIFY_APP_THUMB_CREATED = 1;
    private final int NOTIFY_WEB_THUMB_CREATED = 2;
    private final int NOTIFY_SINGLE_SHOT_CREATED = 3;
    private final int NOTIFY_GIF_CREATED = 4;
    private final int NOTIFY_MP4 = 5;

    public PreparePostingAsyncTask(Context context, File dirToSave, OnPreparePostingListener listener) {
        mDirToSave = dirToSave;
        mListener = listener;
        mListRet = new ArrayList<>();
        mFileUtil = new FileUtil();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected File doInBackground(Void... params) {
        ArrayList<File> originalImages = new ArrayList<>();
        ArrayList<File> dirContent = new ArrayList<>();

        /* read original directory */
        FileUtil.getOriginalSortedImages(mDirToSave, originalImages, dirContent);

        Crashlytics.log("PreparePostingAsyncTask: file count: " + originalImages.size());
        for( File temp : originalImages)
        {
            Crashlytics.log("PreparePostingAsyncTask: filepath: " + temp.getAbsolutePath());
        }
        /* make a film image from the original images */
        mFilm = mFileUtil.findByName(dirContent, "film.jpg");
        if( mFilm == null ) {
            mFilm = mFileUtil.makeFilmImage(originalImages, mDirToSave, "film.jpg", FoldioMediaFormat.SIZE_FILM);
            mListRet.add(mFilm);
        }
        publishProgress(NOTIFY_FILM_CREATED);


        /* copy the first original image of the camera */
        Bitmap bmp = JBitmapUtil.decodeSampledBitmap(originalImages.get(0), FoldioMediaFormat.SIZE_SINGLE_SHOT);

        mAppThumb = mFileUtil.findByName(dirContent, "thumbApp.jpg");
        if( mAppThumb == null ) {
            mAppThumb = mFileUtil.saveImage(bmp, mDirToSave.getPath() + "/thumbApp.jpg", FoldioMediaFormat.SIZE_THUMB_APP);
            mListRet.add(mAppThumb);
        }
        publishProgress(NOTIFY_APP_THUMB_CREATED);

        mWebThumb = mFileUtil.findByName(dirContent, "thumbWeb.jpg");
        if( mWebThumb == null ) {
            mWebThumb = mFileUtil.saveImage(bmp, mDirToSave.getPath() + "/thumbWeb.jpg", FoldioMediaFormat.SIZE_THUMB_WEB);
            mListRet.add(mWebThumb);
        }
        publishProgress(NOTIFY_WEB_THUMB_CREATED);

        mSingleShot = mFileUtil.findByName(dirContent, "singleShot.jpg");
        if( mSingleShot == null ) {
            mSingleShot = mFileUtil.saveImage(bmp, mDirToSave.getPath() + "/singleShot.jpg", FoldioMediaFormat.SIZE_SINGLE_SHOT);
            mListRet.add(mSingleShot);
        }
        publishProgress(NOTIFY_SINGLE_SHOT_CREATED);

        /* make thumbnail */
        int gifDelay;
        ArrayList<File> gifFileList = new ArrayList<>();
        // With exactly 24 originals, every frame goes into the GIF at delay 100; any other count
        // keeps only even indices at delay 150, e.g. 36 images give frames 0, 2, ..., 34, 18 in
        // all.
        if( originalImages.size() != 24 ) {
            for( int i=0; i< originalImages.size(); i++ ) {
                if( i % 2 == 0 )
                    gifFileList.add(originalImages.get(i));
            }
            gifDelay = 150;
        } else {
            gifFileList = originalImages;
            gifDelay = 100;
        }
        mGif = mFileUtil.findByName(dirContent, "thumbGif.gif");
        if( mGif == null ) {
            String gifSavePath = mDirToSave.getPath() + "/thumbGif.gif";
            mGif = mFileUtil.encodeGif(gifFileList, FoldioMediaFormat.SIZE_GIF, gifSavePath, gifDelay, null);
            mListRet.add(mGif);
        }
        publishProgress(NOTIFY_GIF_CREATED);

        mMp4 = mFileUtil.findByName(dirContent, "clip.mp4");
        if( mMp4 == null ) {
            String mp4SavePath = mDirToSave.getPath() + "/clip.mp4";
            mMp4 = mFileUtil.encodeMp4(originalImages, mp4SavePath, null);
            mListRet.add(mMp4);
        }
        publishProgress(NOTIFY_MP4);

        // The result is unused; the created files reach the caller through mListRet in
        // onPostExecute.
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread; each field read here was assigned in doInBackground before the
        // matching publishProgress call.
        if(mListener == null)
            return;

        switch(progress[0]) {
            case NOTIFY_FILM_CREATED:
                mListener.onFilmPrepared(mFilm);
                break;
            case NOTIFY_APP_THUMB_CREATED:
                mListener.onAppThumbNailPrepared(mAppThumb);
                break;
            case NOTIFY_WEB_THUMB_CREATED:
                mListener.onWebThumbNailPrepared(mWebThumb);
                break;
            case NOTIFY_SINGLE_SHOT_CREATED:
                mListener.onSingleShotPrepared(mSingleShot);
                break;
            case NOTIFY_GIF_CREATED:
                mListener.onGifPrepared(mGif);
                break;
            case NOTIFY_MP4:
                mListener.onMp4Prepared(mMp4);
                break;
        }
    }

    @Override
    protected void onPostExecute(File ret) {
        if(mListener != null){
            // Reports only newly generated files, so the list is empty when every item already
            // existed.
            mListener.onPreparePostingFinished(mListRet);
        }
    }

    /**
     * Callbacks arrive in the order film, app thumbnail, web thumbnail, single shot, GIF, MP4, and
     * then the finishing call with the created-file list.
     */
    public interface OnPreparePostingListener{
        void onFilmPrepared(File film);
        void onAppThumbNailPrepared(File thumbNail);
        void onWebThumbNailPrepared(File thumbNail);
        void onSingleShotPrepared(File singleShot);
        void onGifPrepared(File gif);
        void onMp4Prepared(File mp4);
        void onPreparePostingFinished(ArrayList<File> fileList);
    }
}
