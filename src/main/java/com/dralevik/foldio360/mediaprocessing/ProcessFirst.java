/*
 * Turns a capture directory into filtered frames and then into GIF and MP4 output, while showing
 * one combined percentage. start() runs applyFilters synchronously on the calling thread, writing
 * adjusted JPEGs from the original subfolder into the directory itself. Only afterwards does it
 * launch the GIF and MP4 encoding tasks in parallel on the AsyncTask thread pool. The filter
 * counter and the two encoder counters are summed against three times the file count to drive the
 * progress bar and title. The listener is told once both encoders have reported finishing.
 */
package com.dralevik.foldio360.mediaprocessing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.dralevik.foldio360.R;
import com.dralevik.foldio360.phonecamera.ConnectionView;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.JBitmapUtil;
import com.dralevik.foldio360.util.OpenCvHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.Utils;

public class ProcessFirst {
    private final String TAG = ProcessFirst.class.getSimpleName();
    private File mDir;
    private EncodingGifAsyncTask mGifEncodeAsyncTask;
    private EncodeMp4AsyncTask mMp4EncodeAsyncTask;
    private ProcessFirstFinished mListener;
    private boolean mGifEncoded, mMp4Encoded;
    /**
     * Progress denominator with one step per file for each of the three passes, e.g. fileLen 24
     * gives 72.
     */
    private int mTotalEncodeSeq;
    private ConnectionView mConnectionInfoView;
    private ProgressBar mSavingProgressBar;
    private int mFilterSeq;
    private int mGifSeq;
    private int mMp4Seq;
    private Activity mActivity;
    private int mBgFill;
    private int mLight;
    private int mColor;
    private boolean mIsTrialModeOfBgFill;
    private boolean mIsPurchasedPro;

    public ProcessFirst(Activity activity, File dir, int fileLen, ConnectionView connectionInfoView, ProgressBar progressBar, int bgFill, int light, int color, boolean isTrialModeOfBgFill, boolean isPurchasedPro, ProcessFirstFinished listener) {
        mDir = dir;
        mListener = listener;
        mConnectionInfoView = connectionInfoView;
        mSavingProgressBar = progressBar;
        mFilterSeq = 0;
        mGifSeq = 0;
        mMp4Seq = 0;
        mTotalEncodeSeq = fileLen * 3;
        mActivity = activity;
        mBgFill = bgFill;
        mLight = light;
        mColor = color;
        mIsTrialModeOfBgFill = isTrialModeOfBgFill;
        mIsPurchasedPro = isPurchasedPro;
        init(activity);
    }

    /**
     * Leaves bgFill, light and color at 0 and both purchase flags false.
     */
    public ProcessFirst(Activity activity, File dir, int fileLen, ConnectionView connectionInfoView, ProgressBar progressBar, ProcessFirstFinished listener) {
        mDir = dir;
        mListener = listener;
        mConnectionInfoView = connectionInfoView;
        mSavingProgressBar = progressBar;
        mFilterSeq = 0;
        mGifSeq = 0;
        mMp4Seq = 0;
        mTotalEncodeSeq = fileLen * 3;
        mActivity = activity;
        init(activity);
    }

    /**
     * Both encoding tasks are built here but not run; an AsyncTask instance can execute only once,
     * so start() or startWithFilteredImages() may be called at most once per object.
     */
    private void init(Activity activity) {
        if (mSavingProgressBar != null) mSavingProgressBar.setMax(100);

        mMp4EncodeAsyncTask = new EncodeMp4AsyncTask(activity, mDir, new Mp4EncodingListener() {
            @Override
            public void onEncodingFinished(File file) {
                mMp4Encoded = true;
                // Each encoder sets its own flag and checks both, so whichever one finishes second
                // triggers onProcessFinished.
                if (mMp4Encoded && mGifEncoded && mListener != null) {
                    mListener.onProcessFinished();
                }
            }

            @Override
            public void onEncode(int seq, int maxSeq) {
                mMp4Seq = seq;
                updateEncodeRate(mFilterSeq + mMp4Seq + mGifSeq);
            }
        });


        mGifEncodeAsyncTask = new EncodingGifAsyncTask(activity, mDir, new GifEncodingListener() {
            @Override
            public void onEncode(int seq, int maxSeq) {
                mGifSeq = seq;
                updateEncodeRate(mFilterSeq + mMp4Seq + mGifSeq);
            }

            @Override
            public void onEncodingFinished(File file) {
                mGifEncoded = true;
                if (mMp4Encoded && mGifEncoded && mListener != null) {
                    mListener.onProcessFinished();
                }
            }
        });
    }

    public void start() {
        applyFilters();
        mGifEncodeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mMp4EncodeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log.d("dev.trace", "start");
    }

    public void startWithFilteredImages() {
        // The images were filtered before, so the filter pass counts as done.
        mFilterSeq = mTotalEncodeSeq / 3;
        mGifEncodeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mMp4EncodeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log.d("dev.trace", "start");
    }

    private void applyFilters() {
        // Sources are read from the original subfolder, and filtered results are written to mDir
        // under the same file names.
        File filesDir = new File(mDir.getAbsolutePath(), "original");

        ArrayList<File> sortedOriImages = new ArrayList<>();
        ArrayList<File> existingMergedImages = new ArrayList<>();
        FileUtil.getOriginalSortedImages(filesDir, sortedOriImages, existingMergedImages);
        for (File temp : sortedOriImages) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(temp.getAbsolutePath(), options);
            bitmap = JBitmapUtil.resizeBitmap(bitmap, 720, 720);
            // A mutable copy is needed because matToBitmap writes the filtered Mat pixels into it,
            // and the bitmap must match the Mat's size.
            Bitmap oriBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            OpenCvHelper opencv = new OpenCvHelper(bitmap);
            // 20 is the neutral slider value and only the offset is applied, e.g. light 25 calls
            // light(5) and light 15 calls light(-5).
            if (mLight != 20) opencv.light(mLight - 20);
            if (mColor != 20) opencv.color(mColor - 20);

            // Background segmentation runs only for a positive bgFill and only when either trial
            // mode or the pro purchase is set.
            if ((mIsTrialModeOfBgFill && mBgFill > 0) || (mIsPurchasedPro && mBgFill > 0))
                opencv.segmentation(mBgFill);
            Utils.matToBitmap(opencv.getTargetMat(), oriBmp);

            try {
                File fileTemp = new File(mDir, temp.getName());
                FileOutputStream out = new FileOutputStream(fileTemp);
                oriBmp.compress(Bitmap.CompressFormat.JPEG, FoldioMediaFormat.IMAGE_COMPRESS_QUALITY, out);
                out.close();

                // A file is counted only after a successful write; a failed file is logged and
                // skipped, so the filter share then stays below its full third.
                mFilterSeq++;
                updateEncodeRate(mFilterSeq + mMp4Seq + mGifSeq);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void updateEncodeRate(final int seq) {
        // The update is posted to the UI thread because views may only be touched there, while
        // applyFilters runs on whatever thread called start().
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnectionInfoView != null && mSavingProgressBar != null) {
                    // Integer percentage of combined steps, e.g. 36 of 72 gives 50; with fileLen 0
                    // the total is 0 and this division throws ArithmeticException.
                    int progress = Math.abs((seq * 100) / mTotalEncodeSeq);
                    String orig = mConnectionInfoView.getContext().getString(R.string.rendering);
                    mConnectionInfoView.updateTitle(orig + " " + progress + "%");
                    mSavingProgressBar.setProgress(progress);
                }
            }
        });
    }

    public interface ProcessFirstFinished {
        void onProcessFinished();
    }
}
