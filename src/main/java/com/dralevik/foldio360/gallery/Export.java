/*
 * Turns gallery items into exported files: a filtered JPEG single shot, a copied MP4, a hosted 360
 * share link, or a zip archive. Results go to a system chooser or to the public Pictures/Foldio360
 * folder. A single shot is decoded, gets its saved light, color and background adjustments
 * reapplied through OpenCV, and is written as a timestamped JPEG under the cache export folder;
 * the video exports copy a prepared clip there. The 360 link flow runs in a fixed order: dialog
 * click, asset preparation, S3 uploads counted in mFileSent, then a content request whose share
 * URL is written back into info.json. The FFmpeg instance loaded in the constructor is reused to
 * extract a frame before a single-shot export.
 */
package com.dralevik.foldio360.gallery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.commonview.FoldioToast;
import com.dralevik.foldio360.gallery.gallery.GalleryModel;
import com.dralevik.foldio360.gallery.gallery.QuickUploadDialog;
import com.dralevik.foldio360.main.LoginManager;
import com.dralevik.foldio360.mediaprocessing.ExportAsyncTask;
import com.dralevik.foldio360.mediaprocessing.FoldioMediaFormat;
import com.dralevik.foldio360.mediaprocessing.OnExportListener;
import com.dralevik.foldio360.mediaprocessing.PreparePostingAsyncTask;
import com.dralevik.foldio360.mediaprocessing.ProcessFirst;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.aws.AWSUploader;
import com.dralevik.foldio360.network.model.ResContents;
import com.dralevik.foldio360.network.model.ResRequestUpload;
import com.dralevik.foldio360.util.DeviceUtil;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.GoTo;
import com.dralevik.foldio360.util.Logger;
import com.dralevik.foldio360.util.OpenCvHelper;
import com.dralevik.foldio360.util.Propagate;
import com.dralevik.foldio360.util.Size;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.opencv.android.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Exports gallery items as single shots, videos, 360 image links or data archives.
 */
class Export {

    /**
     * Supplies the context, the views used to size the toast, and the sender for media-scanner and
     * status broadcasts.
     */
    Activity activity;

    /**
     * Overlay that the two video exports fade in while they work and fade out before copying their
     * result.
     */
    View mWorkingProgressView;
    /**
     * Kept so that showing a new toast first cancels the one still on screen.
     */
    private FoldioToast mToast;

    private final String TAG = Export.class.getSimpleName();

    private FFmpeg mFfmpeg;

    Export(Activity activity, View progressView) {
        this.activity = activity;
        mWorkingProgressView = progressView;

        try {
            mFfmpeg = FFmpeg.getInstance(activity);
            // The binary is loaded with no response handler, so its result is never observed here;
            // on an unsupported device the exception is only printed and construction still
            // completes.
            mFfmpeg.loadBinary(null);
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When isFromShotList is false, the first file of listSources is treated as the item's media
     * file and its item directory is found by cutting six characters off its path; when true, the
     * list is searched for a file named shot.jpg. The decoded bitmap is saved to the cache export
     * folder and then either copied to the album or offered through a chooser.
     */
    void exportSingleShotImage(ArrayList<File> listSources, boolean isForSaveToAlbum, boolean isFromShotList) {
        FileUtil.deleteFilesInCacheExportDirectory(activity);
        FileUtil fileUtil = new FileUtil();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        String src = "";
        ImageInfo info = null;

        /*
        Gallery item: load its edit info and prefer the original image when it exists.
         */
        if(!isFromShotList) {
            String videoPath = listSources.get(0).getAbsolutePath();
            // Drops the last six characters of the path, so a 20-character path gives a
            // 14-character directory path.
            String spinName = videoPath.substring(0, videoPath.length()-6);
            File srcDir = new File(spinName);
            // File.length() is 0 both for a missing and for an empty file, so adjustments are
            // loaded only when info.json exists and has content.
            if (new File(srcDir, "info.json").length() > 0) {
                info = FileUtil.loadImageInfoJson(srcDir);
            }
            src = spinName + "/original/1.jpg";
            // The same length check falls back to the list's own first file when original/1.jpg is
            // absent or empty.
            if (new File(src).length() == 0) {
                src = videoPath;
            }
        }

        /*
        Otherwise use the extracted shot.jpg from the source list.
         */
        else{
            for(File f : listSources){
                // If several entries are named shot.jpg, the last one in the list wins.
                if(f.getName().equals("shot.jpg")) {
                    src = f.getAbsolutePath();
                }
            }
        }

        Bitmap bmp = BitmapFactory.decodeFile(src, opts);
        // Mutable copy that is saved as is when there is no edit info or the image comes from the
        // shot list; otherwise its pixels are overwritten by the adjusted Mat.
        Bitmap bmpApply = bmp.copy(Bitmap.Config.ARGB_8888, true);


        if(!isFromShotList) {
            if (info != null) {
                // The helper is built from the untouched decoded bitmap, so the adjustments start
                // from the original pixels and not from bmpApply.
                OpenCvHelper openCvHelper = new OpenCvHelper(activity, bmp);

                // 20 is the neutral setting and each adjustment receives a signed offset from it:
                // a stored light of 25 calls light(5), and 12 calls light(-8). Light is applied
                // first, then color, then segmentation.
                if (info.getLight() != 20)
                    openCvHelper.light(info.getLight() - 20);
                if (info.getColor() != 20)
                    openCvHelper.color(info.getColor() - 20);
                // A background fill of zero or less skips segmentation.
                if (info.getBgFill() > 0)
                    openCvHelper.segmentation(info.getBgFill());

                Utils.matToBitmap(openCvHelper.getTargetMat(), bmpApply);
            }
        }

        Log.d(TAG, "Export:SingleShot:WH:"+bmp.getWidth()+","+bmp.getHeight());
        // The JPEG is written at the bitmap's own decoded width and height, with no scaling.
        Size size = new Size(bmpApply.getWidth(), bmpApply.getHeight());
        // The yyyyMMddHHmmss pattern gives a 14-digit, second-resolution name such as shot_
        // followed by those digits and .jpg.
        String currentTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File destImg = fileUtil.saveImage(bmpApply, activity.getCacheDir() + "/export/shot_" + currentTime + ".jpg", size);
        if (isForSaveToAlbum) {
            saveImageToGallery(destImg);
        } else {
            GoTo.ExportSingleShotChooser(activity, destImg);
        }
    }

    /**
     * Copies into the public Pictures/Foldio360 folder. The scanner broadcast makes the copy
     * visible to gallery apps. A failed copy is neither scanned nor reported as "SAVED".
     */
    private void saveImageToGallery(File src) {
        File pictureStorageDirectory = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES + "/Foldio360");
        pictureStorageDirectory.mkdirs();
        File dest = new File(pictureStorageDirectory, src.getName());
        if (!FileUtil.copyFile(src, dest)) return;
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
        showToast("SAVED");
    }

    private void showToast(String msg) {
        // The bottom margin depends on which layout is showing. With av_hs_thumb present it is
        // thumb height minus square_layout height plus av_ll_bottom height (200 - 150 + 80 = 130);
        // otherwise it is bottom_layout's height.
        int margin = activity.findViewById(R.id.av_hs_thumb) != null ? activity.findViewById(R.id.av_hs_thumb).getHeight() -
                activity.findViewById(R.id.square_layout).getHeight()
                + activity.findViewById(R.id.av_ll_bottom).getHeight() : activity.findViewById(R.id.bottom_layout).getHeight();

        if (mToast != null) {
            mToast.cancel();
        }
        mToast = new FoldioToast(activity, margin);
        mToast.setMessage(msg);
        mToast.show();
    }

    /**
     * listSources is used only for its size, which tells ProcessFirst how many images to render.
     * The result is read afterwards from mDir/clip.mp4. The overlay stays up until
     * onProcessFinished, and a failed copy ends the export with no message.
     */
    void exportVideoClip(ArrayList<File> listSources, final File mDir, final boolean isForSaveToAlbum) {
        FileUtil.deleteFilesInCacheExportDirectory(activity);
        showProgressForWorking();
        int numOfImages = listSources.size();
        new ProcessFirst(activity, mDir, numOfImages, null, null, new ProcessFirst.ProcessFirstFinished() {
            @Override
            public void onProcessFinished() {
                hideProgressForWorking();
                String currentTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                File destVideo = new File(activity.getCacheDir() + "/export/video_" + currentTime + ".mp4");
                File srcVideo = new File(mDir, "clip.mp4");
                if (FileUtil.copyFile(srcVideo, destVideo)) {
                    if(isForSaveToAlbum){
                        saveVideoToGallery(destVideo);
                    }
                    else{
                        // open chooser dialog
                        GoTo.ExportVideoChooser(activity, destVideo);
                    }
                }
            }
        }).startWithFilteredImages();
    }

    /**
     * Unlike exportVideoClip, nothing is rendered here: the existing spin.mp4 in mDir is copied.
     */
    void exportVideo(final File mDir, final boolean isForSaveToAlbum){
        FileUtil.deleteFilesInCacheExportDirectory(activity);
        showProgressForWorking();
        // Posting to a Handler on the calling thread's looper defers the copy to a later message.
        // This lets the overlay's fade-in start before the copy blocks that same thread. The
        // overlay is hidden before the copy begins.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String currentTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                File destVideo = new File(activity.getCacheDir() + "/export/video_" + currentTime + ".mp4");
                File srcVideo = new File(mDir, "spin.mp4");
                hideProgressForWorking();
                if (FileUtil.copyFile(srcVideo, destVideo)) {
                    if(isForSaveToAlbum){
                        saveVideoToGallery(destVideo);
                    }
                    else{
                        // open chooser dialog
                        GoTo.ExportVideoChooser(activity, destVideo);
                    }
                }
            }
        });
    }

    /**
     * Same steps as saveImageToGallery: the video also goes into the Pictures/Foldio360 folder,
     * and a failed copy is neither scanned nor reported as saved.
     */
    private void saveVideoToGallery(File src) {
        File pictureStorageDirectory = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES + "/Foldio360");
        pictureStorageDirectory.mkdirs();
        File dest = new File(pictureStorageDirectory, src.getName());
        if (!FileUtil.copyFile(src, dest)) return;
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
        showToast("SAVED");
    }

    /**
     * Created by export360ImageUrl and used by the upload and response callbacks to show progress
     * and messages; the cancel button sets it to null.
     */
    private QuickUploadDialog dlg;
    private AWSUploader mUploader;
    /**
     * Number of uploads finished in the current posting. It is reset by startPosting and compared
     * with the length of FoldioMediaFormat.mArrPostingFileName to decide when to call post.
     */
    private int mFileSent;

    /**
     * export 360 image url
     */
    void export360ImageUrl(final File mDir) {
        // The quick-upload button switches the dialog to its uploading UI and starts posting. The
        // cancel button dismisses the dialog and clears dlg, while the cancel-click handler only
        // dismisses it.
        dlg = new QuickUploadDialog(activity);

        dlg.setQuickUploadButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.setQuickUploadingUI();
                startPosting( mDir );
            }
        });
        dlg.setCancelButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                dlg = null;
            }
        });
        dlg.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    private void startPosting( final File mDir ) {
        mFileSent = 0;
        final ProgressBar progressBar = dlg.getProgressBar();

        // The bar is scaled to 10 steps of 10000, giving a maximum of 100000. The six preparation
        // callbacks below each add one step, which reaches 60000 once all of them fire. The same
        // bar is also handed to AWSUploader.
        progressBar.setMax(10 * 10000);
        mUploader = new AWSUploader(activity, progressBar, new AWSUploader.AWSUploaderEventListener() {
            @Override
            public void onUploadFinished(File file, String url) {
                mFileSent++;
                Log.d(TAG, "uploaded : " + file.getName() + ", url : " + url + " sent : " + mFileSent);

                // post runs only after the count equals the number of expected file names. A
                // failed upload never increments the count, so after a failure the content request
                // is not sent and the dialog shows the failure text.
                if (mFileSent == FoldioMediaFormat.mArrPostingFileName.length) {
                    post( mDir );
                }
            }

            @Override
            public void onUploadFailed(File file) {
                Log.d(TAG, "uploading failed : " + file.getName());
                dlg.setMessage(activity.getString(R.string.faild_upload));
            }
        });
        // The uploader is prepared before PreparePostingAsyncTask runs; files are enqueued and
        // uploaded only after preparation finishes.
        mUploader.prepareUpload();

        Crashlytics.log("From Export.java");
        new PreparePostingAsyncTask(activity, mDir, new PreparePostingAsyncTask.OnPreparePostingListener() {

            @Override
            public void onFilmPrepared(File file) {
                progressBar.incrementProgressBy(10000);
                Log.d(TAG, "film created : " + file.getName());
            }

            @Override
            public void onAppThumbNailPrepared(File file) {
                progressBar.incrementProgressBy(10000);
                Log.d(TAG, "thumb app created : " + file.getName());
            }

            @Override
            public void onWebThumbNailPrepared(File file) {
                progressBar.incrementProgressBy(10000);
                Log.d(TAG, "thumb web created : " + file.getName());
            }

            @Override
            public void onSingleShotPrepared(File file) {
                progressBar.incrementProgressBy(10000);
                Log.d(TAG, "single shot created : " + file.getName());
            }

            @Override
            public void onGifPrepared(File file) {
                progressBar.incrementProgressBy(10000);
                Log.d(TAG, "gif created : " + file.getName());
            }

            @Override
            public void onMp4Prepared(File file) {
                progressBar.incrementProgressBy(10000);
                Log.d(TAG, "mp4 created : " + file.getName());
            }

            @Override
            public void onPreparePostingFinished(ArrayList<File> listFiles) {
                // Only files in mDir whose names appear in mArrPostingFileName are enqueued, and
                // their sizes are summed for the uploader. For example, 2 MB and 3 MB matching
                // files give a total of 5 MB, and other files are ignored. The listFiles argument
                // is not used.
                long totalUploadSize = 0l;
                File[] files = mDir.listFiles();
                for (File f : files) {
                    for (String s : FoldioMediaFormat.mArrPostingFileName) {
                        if (s.equals(f.getName())) {
                            totalUploadSize += f.length();
                            mUploader.enqueue(f);
                        }
                    }
                }

                // The second argument is 60 * 1000 = 60000.
                mUploader.startUploadToS3(totalUploadSize, 60 * 1000);
            }
        }).execute();
    }

    /**
     * Each asset URL is the S3 base URL joined to the object key that the uploader returned, for
     * example baseUrl + obj.mp4. viewMode is fixed to PUBLIC, so pmode stays 0; LINKED would map
     * to 10 and PRIVATE to 100. The description is empty and isActive is sent as the string "0".
     */
    private void post( final File mDir ) {
        ResRequestUpload resUpload = mUploader.getUploadInfo();
        final String baseUrl = resUpload.s3.url;
        final ResRequestUpload.Obj obj = resUpload.obj;
        String description = "";
        String viewMode = "PUBLIC";
        int isActive = 0;

        int pmode = 0;
        if (!viewMode.equalsIgnoreCase("PUBLIC")) {
            if (viewMode.equalsIgnoreCase("LINKED")) {
                pmode = 10;
            } else if (viewMode.equalsIgnoreCase("PRIVATE")) {
                pmode = 100;
            }
        }

        Call<ResContents> contentsCall = FoldioService.retrofit.create(FoldioService.class)
                .requestContents(LoginManager.getAuthorizationHeader(), description, "", "",
                        baseUrl + obj.thumbApp, baseUrl + obj.thumbWeb, baseUrl + obj.thumbGif,
                        baseUrl + obj.mp4, baseUrl + obj.film, baseUrl + obj.singleShot,
                        String.valueOf(isActive), DeviceUtil.getVendor(), DeviceUtil.getModelName(), pmode);

        Log.d(TAG, "upload : " + baseUrl + obj.thumbApp);
        Log.d(TAG, "upload : " + baseUrl + obj.thumbWeb);
        Log.d(TAG, "upload : " + baseUrl + obj.thumbGif);
        Log.d(TAG, "upload : " + baseUrl + obj.mp4);
        Log.d(TAG, "upload : " + baseUrl + obj.film);
        Log.d(TAG, "upload : " + baseUrl + obj.singleShot);

        Log.d(TAG, "pmode : " + pmode);

        contentsCall.enqueue(new Callback<ResContents>() {
            @Override
            public void onResponse(Call<ResContents> call, Response<ResContents> response) {
                Logger.d(call, response);

                ResContents resCont = response.body();

                // Success needs all three conditions: an HTTP success status, a parsed body, and a
                // body code of 0.
                if (response.isSuccessful() && resCont!=null && resCont.code == 0) {
                    dlg.setMessage(activity.getString(R.string.uploaded));
                    dlg.dismiss();
                    String shareUrl = resCont.url;
                    Log.d(TAG, "onResponse: SHARE_URL:  " + resCont.url);

                    // The share URL is stored in the item's info.json before the status broadcast,
                    // so receivers that reload the item can see the uploaded URL.
                    ImageInfo info = FileUtil.loadImageInfoJson(mDir);
                    info.setUploadedUrl(shareUrl);
                    FileUtil.saveImageInfoJson(mDir, info);

                    updateUploadedOfGalleryItem();

                    GoTo.ExportShareUrlChooser(activity, shareUrl);

                    Propagate.postCompleted();
                }
                else {
                    // Only 401 triggers logout. Any other failure, and onFailure, say the upload
                    // failed.
                    if (response.code() == 401) { // Unauthorized Access
                        Toast.makeText(activity, activity.getString(R.string.error_authorization_expired), Toast.LENGTH_LONG).show();
                        LoginManager.logout(activity);
                        return;
                    }
                    dlg.setMessage(activity.getString(R.string.faild_upload));
                }
            }

            @Override
            public void onFailure(Call<ResContents> call, Throwable t) {
                Logger.d(call, null);
                dlg.setMessage(activity.getString(R.string.faild_upload));
            }
        });
    }

    /**
     * Sends a broadcast with no extras; receivers registered for this action are left to refresh
     * the uploaded state.
     */
    private void updateUploadedOfGalleryItem() {
        Intent intent = new Intent("com.dralevik.foldio360.BROADCAST_FOR_UPLOADED_STATUS");
        activity.sendBroadcast(intent);
    }

    /**
     * Zips a single album directory in ExportAsyncTask and offers the finished zip through a
     * chooser.
     */
    void exportToApp(File albumDir) {
        FileUtil.deleteFilesInCacheExportDirectory(activity);
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(activity, albumDir, new OnExportListener() {
            @Override
            public void onExportFinished(File zipFile) {
                GoTo.ExportChooser(activity, zipFile);
            }
        });
        exportAsyncTask.execute();
    }

    /**
     * Same flow as the album overload, but the archive is built from the selected gallery models.
     */
    void exportToApp(ArrayList<GalleryModel> models) {
        Crashlytics.log("Gallery -> Select multiple items -> Export -> All Data");

        FileUtil.deleteFilesInCacheExportDirectory(activity);
        ExportAsyncTask exportAsyncTask = new ExportAsyncTask(activity, models, new OnExportListener() {
            @Override
            public void onExportFinished(File zipFile) {
                GoTo.ExportChooser(activity, zipFile);
            }
        });
        exportAsyncTask.execute();
    }

    private void showProgressForWorking() {
        mWorkingProgressView.setVisibility(View.VISIBLE);
        mWorkingProgressView.bringToFront();
        // Fades the overlay from 0.3 to full opacity over 350 ms. Because it starts at 0.3, the
        // zero alpha left by a previous hide does not keep the overlay invisible.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mWorkingProgressView, "alpha", 0.3f, 1.0f);
        AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.setInterpolator(new OvershootInterpolator());
        mAnimationSet.play(fadeIn);
        mAnimationSet.setDuration(350);
        mAnimationSet.start();
    }

    private void hideProgressForWorking() {
        // Fades the overlay to zero alpha over 200 ms and only then sets it to GONE. The overlay
        // keeps covering the screen while it fades.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mWorkingProgressView, "alpha", 0.0f);
        fadeOut.setDuration(200);
        fadeOut.setInterpolator(new LinearInterpolator());
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mWorkingProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeOut.start();
    }


    void extractThumbnailAndExportSingleShot(final ArrayList<File> listSources, final boolean isForSaveToAlbum) {

        // Stops any command that is still running so that the execute call below does not hit the
        // already-running case.
        if (mFfmpeg != null) {
            if (mFfmpeg.isFFmpegCommandRunning()) {
                mFfmpeg.killRunningProcesses();
            }
        }

        File parentDir = null;

        // The first source's directory holds the video to extract from
        for (File listSource : listSources) {
            parentDir = listSource.getParentFile();
            break;
        }

        String filePath = parentDir.getAbsolutePath() + "/spin_new.mp4";
        String thumbPath = parentDir.getAbsolutePath() + File.separator + "shot.jpg";

        // ffmpeg does not silently overwrite an existing output file, so any old shot.jpg is
        // deleted first. This also means onSuccess reads a freshly written frame.
        new File(thumbPath).delete();

        // Extract the first frame as shot.jpg
        String[] ffmpegCommands = {"-ss", "00:00:00", "-i", filePath, "-vframes", "1", thumbPath};

        try {
            // Success continues with isFromShotList true, on the shot.jpg just written. Failure
            // ends silently.
            mFfmpeg.execute(ffmpegCommands, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                }

                @Override
                public void onSuccess(String s) {
                    // The single-item list holds a file named shot.jpg, which is the name the
                    // shot-list branch of exportSingleShotImage looks for.
                    exportSingleShotImage(new ArrayList<>(Collections.singletonList(new File(thumbPath))), isForSaveToAlbum, true);
                }

                @Override
                public void onProgress(String s) {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.d("sample.dev", "failed to execute ffmpeg command : " + e.getMessage());
        }
    }
}
