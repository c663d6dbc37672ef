/*
 * A screen that uploads several captured items one after another and registers each one with the
 * server as a post. All the posts share one title, tag, description and privacy mode. Tapping the
 * top-right text starts a chain: uploadResources prepares the current item's media files in a
 * background task and queues the matching files on a new AWSUploader. Once every posting file of
 * that item has been uploaded, post sends their URLs to FoldioService. A successful reply stores
 * the returned URL in the item's image info, then either calls postNext for the next item or,
 * after the last item, shows the completion state. The item index, progress maximum, sent-file
 * count and cancel flag are fields shared by these callbacks, so items are processed strictly in
 * sequence.
 */
package com.dralevik.foldio360.post;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.commonview.FoldioAlertDialog;
import com.dralevik.foldio360.gallery.GalleryActivity;
import com.dralevik.foldio360.gallery.ImageInfo;
import com.dralevik.foldio360.gallery.gallery.GalleryModel;
import com.dralevik.foldio360.gallery.gallery.PostingDialogForMultipleUpload;
import com.dralevik.foldio360.main.LoginManager;
import com.dralevik.foldio360.mediaprocessing.FoldioMediaFormat;
import com.dralevik.foldio360.mediaprocessing.PreparePostingAsyncTask;
import com.dralevik.foldio360.network.FoldioService;
import com.dralevik.foldio360.network.aws.AWSUploader;
import com.dralevik.foldio360.network.model.ResContents;
import com.dralevik.foldio360.network.model.ResRequestUpload;
import com.dralevik.foldio360.util.DeviceUtil;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.Logger;
import com.dralevik.foldio360.util.Propagate;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostMultipleActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = PostMultipleActivity.class.getSimpleName();

    /**
     * Directory of the item being processed. onCreate sets it from the first item and
     * uploadResources sets it again for each item. post writes the server URL back into this
     * directory.
     */
    private File mDirToUpload;
    private ArrayList<GalleryModel> mSelectedItems;
    private String mFrom;
    private TextView mDone;
    private Spinner mModeSpinner;
    private EditText mTitle;
    private EditText mTag;
    private EditText mDesc;

    /**
     * Number of the current item's files that have finished uploading. It is reset to zero for
     * each item and compared with the number of posting file names to decide when to post.
     */
    private int mFileSent;
    /**
     * Set by the dialog's cancel button and cleared by startPosting. It is checked before files
     * are queued and before an item is posted.
     */
    private boolean mCancelled;
    private FoldioAlertDialog mBackToAlbumDialog;
    /**
     * Uploader for the current item only. uploadResources replaces it for each item, and post
     * reads the S3 base URL and object keys from it.
     */
    private AWSUploader mUploader;
    private ResRequestUpload mUploadInfo;

    /**
     * Single-element arrays, so the anonymous callbacks can share and advance them.
     * currentIndex[0] selects the entry in mSelectedItems.
     */
    final int[] currentIndex = {0};
    final int[] maxProgress = {0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        Intent intent = getIntent();
        // The extra holds the chosen gallery items. The preview shows 1.jpg from the first item's
        // directory, so the list must not be empty.
        mSelectedItems = (ArrayList<GalleryModel>) intent.getSerializableExtra("dir");
        mFrom = intent.getStringExtra("from");
        mDirToUpload = mSelectedItems.get(0).dir;
        File selectedImageFile = new File(mDirToUpload, "1.jpg");
        ImageView iv = findViewById(R.id.ap_iv_image);
        Glide.with(this).load(selectedImageFile).fitCenter().into(iv);

        mDone = findViewById(R.id.ap_tv_top_sub);
        mTitle = findViewById(R.id.ap_et_title);
        mTag = findViewById(R.id.ap_et_tag);
        mDesc = findViewById(R.id.ap_et_desc);

        // This is the same view as mDone. Tapping it goes through onClick to start posting.
        View subtitle = findViewById(R.id.ap_tv_top_sub);
        subtitle.setOnClickListener(this);
        setEditTextEvent();

        mModeSpinner = findViewById(R.id.postmode_spinner);
        String[] modelist = getResources().getStringArray(R.array.posting_privacy_mode);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, modelist);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mModeSpinner.setAdapter(spinnerArrayAdapter);
        // Entry 0 is the first label of the privacy mode array, which post maps to a pmode value.
        mModeSpinner.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        if (mBackToAlbumDialog != null && mBackToAlbumDialog.isShowing()) {
            mBackToAlbumDialog.dismiss();
        } else if (mFrom.equals(GalleryActivity.class.getSimpleName())) {
            showBackToAlbumDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // getUploadable returns true, so every tap starts posting.
        if (id == R.id.ap_tv_top_sub && getUploadable()) {
            startPosting();
        }
    }

    /**
     * Registers one uploaded item with the server. Each URL is the S3 base URL plus an object key
     * from the current uploader's upload info. The title gets the one-based item number appended,
     * so the title Cat for the second item is sent as Cat_2.
     */
    private void post(final PostingDialogForMultipleUpload dialog,
                      final int currentIndex) {
        mUploadInfo = mUploader.getUploadInfo();

        String baseUrl = mUploadInfo.s3.url;
        ResRequestUpload.Obj obj = mUploadInfo.obj;
        String title = mTitle.getText().toString() + "_" + (currentIndex + 1);
        String tag = mTag.getText().toString();
        String desc = mDesc.getText().toString();
        String thumbApp = baseUrl + obj.thumbApp;
        String thumbWeb = baseUrl + obj.thumbWeb;
        String thumbGif = baseUrl + obj.thumbGif;
        String mp4 = baseUrl + obj.mp4;
        String film = baseUrl + obj.film;
        String singleshot = baseUrl + obj.singleShot;
        // The file size is always sent as the string 0.
        String fileSize = "0";
        String vendor = DeviceUtil.getVendor();
        String modelName = DeviceUtil.getModelName();
        // Labels are compared without case: PUBLIC maps to 0, LINKED to 10 and PRIVATE to 100. Any
        // other label keeps 0.
        int pmode = 0;
        String selectedPMode = (String) mModeSpinner.getSelectedItem();
        if ("PUBLIC".equalsIgnoreCase(selectedPMode)) {
            pmode = 0;
        } else if ("LINKED".equalsIgnoreCase(selectedPMode)) {
            pmode = 10;
        } else if ("PRIVATE".equalsIgnoreCase(selectedPMode)) {
            pmode = 100;
        }

        FoldioService service = FoldioService.retrofit.create(FoldioService.class);

        Call<ResContents> call = service.requestContents(LoginManager.getAuthorizationHeader(),
                title, tag, desc,
                thumbApp,
                thumbWeb,
                thumbGif,
                mp4,
                film,
                singleshot,
                fileSize, vendor, modelName, pmode);
        Log.d(TAG, "upload : " + thumbApp);
        Log.d(TAG, "upload : " + thumbWeb);
        Log.d(TAG, "upload : " + thumbGif);
        Log.d(TAG, "upload : " + mp4);
        Log.d(TAG, "upload : " + film);
        Log.d(TAG, "upload : " + singleshot);
        Log.d(TAG, "pmode : " + pmode);
        call.enqueue(new Callback<ResContents>() {
            @Override
            public void onResponse(Call<ResContents> call, Response<ResContents> response) {
                Logger.d(call, response);
                ResContents res = response.body();
                // Success needs an HTTP success status, a body and a code field of 0. Any other
                // reply except 401 shows the failed state and ends the chain.
                if (response.isSuccessful() && res != null && res.code == 0) {
                    String url = response.body().url;
                    // mDirToUpload still points at this item's directory here, because it only
                    // changes when the next item's upload begins.
                    ImageInfo info = FileUtil.loadImageInfoJson(mDirToUpload);
                    info.setUploadedUrl(url);
                    FileUtil.saveImageInfoJson(mDirToUpload, info);
                    Propagate.postCompleted();
                    // With 3 items, index 2 is the last. The dialog switches to its complete state
                    // and its button closes the activity; earlier indexes continue with postNext.
                    if  (currentIndex + 1 == mSelectedItems.size()) {
                        dialog.setCompleteUI(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                PostMultipleActivity.this.finish();
                            }
                        });
                    } else {
                        postNext(dialog);
                    }
                } else if (response.code() == 401) {
                    String failed = getString(R.string.error_authorization_expired);
                    Toast.makeText(PostMultipleActivity.this, failed, Toast.LENGTH_LONG).show();
                    LoginManager.logout(PostMultipleActivity.this);
                } else {
                    dialog.setFailedUI();
                }
            }

            @Override
            public void onFailure(Call<ResContents> call, Throwable t) {
                Logger.d(call, null);
                dialog.setFailedUI();
            }
        });
    }

    /**
     * Advances the shared index before uploading, so uploadResources picks the next item while
     * reusing the same dialog and progress maximum.
     */
    private void postNext(final PostingDialogForMultipleUpload dialog) {
        currentIndex[0]++;
        uploadResources(currentIndex, maxProgress[0], dialog, dialog.getProgressBar());
    }

    private void startPosting() {
        // Each item gets 60000 progress units, so 3 items give a maximum of 180000. The same total
        // is handed to every item's uploader.
        maxProgress[0] = mSelectedItems.size() * 60000;
        mCancelled = false;
        final PostingDialogForMultipleUpload dialog = new PostingDialogForMultipleUpload(this, PostingDialogForMultipleUpload.MODE_UPLOADING);
        // Cancel stops the run: no upload starts after it and nothing more is posted.
        dialog.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCancelled = true;
                dialog.dismiss();
            }
        });
        dialog.setTotal(mSelectedItems.size());
        dialog.show();
        ProgressBar pb = dialog.getProgressBar();
        pb.setMax(maxProgress[0]);
        uploadResources(currentIndex, maxProgress[0], dialog, pb);
    }

    /**
     * Handles one item. It resets the file count and points mDirToUpload and the dialog counter at
     * the item. It then builds a new uploader and runs PreparePostingAsyncTask, whose finish
     * callback queues the files.
     */
    private void uploadResources(final int[] currentIndex,
                                 final int maxProgress,
                                 final PostingDialogForMultipleUpload dialog,
                                 ProgressBar pb) {
        mFileSent = 0;
        mDirToUpload = mSelectedItems.get(currentIndex[0]).dir;
        dialog.setCurrentIndex(currentIndex[0]);
        dialog.updateUploadingStringOfCounting();
        mUploader = new AWSUploader(this, pb, new AWSUploader.AWSUploaderEventListener() {

            @Override
            public void onUploadFinished(File fileUploaded, String url) {
                mFileSent++;
                String message = "uploaded " + ": " + fileUploaded.getName() + ", url : "
                        + url + " sent : " + mFileSent;
                Log.d(TAG, message);

                // The count only equals the number of posting file names after the item's last
                // file, so post runs once per item. A cancel set before that point stops the post.
                if (mFileSent == FoldioMediaFormat.mArrPostingFileName.length && !mCancelled) {
                    post(dialog, currentIndex[0]);
                }
            }

            @Override
            public void onUploadFailed(File fileUploaded) {
                String message = "uploading failed" + " : " + fileUploaded.getName();
                Log.d(TAG, message);
                // One failed file switches the dialog to its failed state, and no further item is
                // started from here.
                dialog.setFailedUI();
            }
        });
        mUploader.prepareUpload();

        Crashlytics.log("From PostMultipleActivity.java");
        new PreparePostingAsyncTask(this, mDirToUpload,
                new PreparePostingAsyncTask.OnPreparePostingListener() {
                    @Override
                    public void onFilmPrepared(File film) {
                        Log.d(TAG, "film created : " + film.getName());
                    }

                    @Override
                    public void onAppThumbNailPrepared(File appThumb) {
                        Log.d(TAG, "thumb app created : " + appThumb.getName());
                    }

                    @Override
                    public void onWebThumbNailPrepared(File webThumb) {
                        Log.d(TAG, "thumb web created : " + webThumb.getName());
                    }

                    @Override
                    public void onSingleShotPrepared(File singleShot) {
                        Log.d(TAG, "single shot created : " + singleShot.getName());
                    }

                    @Override
                    public void onGifPrepared(File gif) {
                        Log.d(TAG, "gif created : " + gif.getName());
                    }

                    @Override
                    public void onMp4Prepared(File mp4) {
                        Log.d(TAG, "mp4 created : " + mp4.getName());
                    }

                    @Override
                    public void onPreparePostingFinished(ArrayList<File> listToUpload) {
                        // A cancel that arrives before preparation finishes means none of this
                        // item's files are queued.
                        if (mCancelled) return;
                        long totalSize = 0;

                        // The listToUpload argument is not used. Instead the item directory is
                        // scanned and only files whose names appear in the posting name list are
                        // queued, with their sizes summed.
                        File[] ff = mDirToUpload.listFiles();
                        for (File f : ff) {
                            for (String fname : FoldioMediaFormat.mArrPostingFileName) {
                                if (fname.equals(f.getName())) {
                                    totalSize += f.length();
                                    mUploader.enqueue(f);
                                }
                            }
                        }
                        // Passes this item's total bytes, the overall progress maximum and the
                        // item count to the uploader, which updates the shared progress bar.
                        mUploader.startUploadToS3(totalSize, maxProgress, mSelectedItems.size());
                    }
                }).execute();
    }

    /**
     * Asks before leaving. The positive button closes the activity. The negative button dismisses
     * the dialog and clears the field, so onBackPressed treats the next press as a new request.
     */
    private void showBackToAlbumDialog() {
        final String message = getString(R.string.back_to_album);
        mBackToAlbumDialog = new FoldioAlertDialog(this, message,
                FoldioAlertDialog.ButtonPosition.PositiveLeft);

        String positive = getString(R.string.back);
        mBackToAlbumDialog.setPositiveButton(positive, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackToAlbumDialog.dismiss();
                finish();
            }
        });
        String negative = getString(R.string.cancel);
        mBackToAlbumDialog.setNegativeButton(negative, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackToAlbumDialog.dismiss();
                mBackToAlbumDialog = null;
            }
        });
        mBackToAlbumDialog.show();
    }

    /**
     * Recomputes the Done color whenever any of the three text fields changes.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setUploadable(getUploadable());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void setEditTextEvent() {
        mTitle.addTextChangedListener(mTextWatcher);
        mTag.addTextChangedListener(mTextWatcher);
        mDesc.addTextChangedListener(mTextWatcher);
    }

    /**
     * Black marks Done as enabled; the other color marks it as disabled.
     */
    private void setUploadable(boolean uploadable) {
        if (uploadable) {
            mDone.setTextColor(Color.BLACK);
        } else {
            mDone.setTextColor(0xFFB5B4B3);
        }
    }

    /**
     * Always true, so posting is allowed even with empty fields and setUploadable always chooses
     * black.
     */
    private boolean getUploadable() {
        return true;
    }
}
