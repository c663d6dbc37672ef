/*
 * Sends one posting's files to S3 in two halves that may finish in either order. prepareUpload
 * fetches the bucket URL and object keys, while enqueue and startUploadToS3 collect the files and
 * the progress range. startIfReady joins the two halves: once both are in, a background thread
 * PUTs the files in queue order and moves the bar by total bytes sent. If the location request
 * fails, every queued file is reported as failed and nothing is sent.
 */
package com.dralevik.foldio360.network.aws;

import android.app.Activity;
import android.widget.ProgressBar;

import com.dralevik.foldio360.main.LoginManager;
import com.dralevik.foldio360.mediaprocessing.FoldioMediaFormat;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.model.ResRequestUpload;
import com.dralevik.foldio360.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads one posting's files. prepareUpload asks the server where to put them; each queued file
 * is then PUT to s3.url + its object key (FoldioMediaFormat.mapFileNameParam). The progress bar
 * moves by bytes sent, and the listener hears about each file on the main thread.
 */
public class AWSUploader {

    /**
     * Called once per file on the UI thread: finished with the URL the file was PUT to, or failed.
     */
    public interface AWSUploaderEventListener {
        void onUploadFinished(File file, String url);

        void onUploadFailed(File file);
    }

    private static final int DEFAULT_TIMEOUT_MS = 60 * 1000;

    private final Activity mActivity;
    private final ProgressBar mProgressBar;
    private final AWSUploaderEventListener mListener;
    private final ArrayList<File> mQueue = new ArrayList<>();

    private ResRequestUpload mUploadInfo;
    /**
     * Together with mUploadInfo, this records whether the location request is pending, ready or
     * failed.
     */
    private boolean mPrepareFailed;
    private boolean mStartRequested;
    private long mTotalBytes;
    private int mTimeoutMs = DEFAULT_TIMEOUT_MS;
    /**
     * mProgressBase is the bar value where this upload starts, and mProgressSpan is how many units
     * it may add over mTotalBytes.
     */
    private int mProgressBase;
    private int mProgressSpan;

    public AWSUploader(Activity activity, ProgressBar progressBar, AWSUploaderEventListener listener) {
        mActivity = activity;
        mProgressBar = progressBar;
        mListener = listener;
    }

    /**
     * Asks the server for the upload location. Uploading starts when both this answer and
     * startUploadToS3 have come, in either order.
     */
    public void prepareUpload() {
        FoldioService.retrofit.create(FoldioService.class)
                .requestUpload(LoginManager.getAuthorizationHeader())
                .enqueue(new Callback<ResRequestUpload>() {
                    @Override
                    public void onResponse(Call<ResRequestUpload> call, Response<ResRequestUpload> response) {
                        Logger.d(call, response);
                        ResRequestUpload res = response.body();
                        // The answer is usable only with code 0 and both the S3 location and the
                        // object keys; anything else fails the whole queue.
                        if (response.isSuccessful() && res != null && res.code == 0 && res.s3 != null && res.obj != null) {
                            mUploadInfo = res;
                        } else {
                            mPrepareFailed = true;
                        }
                        startIfReady();
                    }

                    @Override
                    public void onFailure(Call<ResRequestUpload> call, Throwable t) {
                        Logger.d(call, null);
                        mPrepareFailed = true;
                        startIfReady();
                    }
                });
    }

    public void enqueue(File file) {
        mQueue.add(file);
    }

    /**
     * Uploads the queue, moving the bar over whatever is left of its range.
     */
    public void startUploadToS3(long totalBytes, int timeoutMs) {
        mTotalBytes = totalBytes;
        mTimeoutMs = timeoutMs;
        // At a current value of 30 with a max of 100, the upload fills the bar from 30 to 100.
        mProgressBase = mProgressBar.getProgress();
        mProgressSpan = mProgressBar.getMax() - mProgressBase;
        mStartRequested = true;
        startIfReady();
    }

    /**
     * Uploads the queue of one of several items: the bar moves by maxProgress / items.
     */
    public void startUploadToS3(long totalBytes, int maxProgress, int items) {
        // This overload is for several postings sharing one bar: maxProgress 100 over 4 items
        // gives a span of 25 from the current value. items must be at least 1. The timeout keeps
        // its last value, which is 60 s unless set earlier.
        mTotalBytes = totalBytes;
        mProgressBase = mProgressBar.getProgress();
        mProgressSpan = maxProgress / items;
        mStartRequested = true;
        startIfReady();
    }

    public ResRequestUpload getUploadInfo() {
        return mUploadInfo;
    }

    private void startIfReady() {
        // Nothing starts until startUploadToS3 has been called, even if the location has already
        // arrived.
        if (!mStartRequested) return;
        if (mPrepareFailed) {
            for (File file : mQueue) {
                mListener.onUploadFailed(file);
            }
            mQueue.clear();
        } else if (mUploadInfo != null) {
            // The queue is copied and emptied here, so the thread owns its list and a later call
            // cannot send the same files twice.
            final ArrayList<File> files = new ArrayList<>(mQueue);
            mQueue.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    upload(files);
                }
            }).start();
        }
    }

    private void upload(ArrayList<File> files) {
        long sent = 0;
        for (final File file : files) {
            final String url = mUploadInfo.s3.url + FoldioMediaFormat.mapFileNameParam(file.getName(), mUploadInfo);
            boolean ok = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(mTimeoutMs);
                connection.setReadTimeout(mTimeoutMs);
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                // Fixed-length streaming sets Content-Length to the file size and streams the body
                // instead of buffering it all in memory.
                connection.setFixedLengthStreamingMode(file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        sent += len;
                        showProgress(sent);
                    }
                }
                // Reading the response code completes the request, and only a 2xx status counts as
                // uploaded.
                int code = connection.getResponseCode();
                connection.disconnect();
                ok = code >= 200 && code < 300;
            } catch (IOException e) {
                // A failed file does not stop the loop: the next file is still tried, and sent
                // keeps any bytes already counted.
                ok = false;
            }

            final boolean uploaded = ok;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uploaded) {
                        mListener.onUploadFinished(file, url);
                    } else {
                        mListener.onUploadFailed(file);
                    }
                }
            });
        }
    }

    private void showProgress(long sent) {
        // Math.min keeps the bar inside its span, and the multiplication runs in long. With base
        // 40, span 60, total 1000 and 250 bytes sent, the result is 40 + 60*250/1000 = 55. A total
        // of zero leaves the bar at its base.
        final int progress = mProgressBase
                + (mTotalBytes > 0 ? (int) (mProgressSpan * Math.min(sent, mTotalBytes) / mTotalBytes) : 0);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(progress);
            }
        });
    }
}
