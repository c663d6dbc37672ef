/*
 * Lets the user describe a saved capture folder and publish it. onCreate reads the folder and the
 * caller's name from the Intent, previews 1.jpg and fills the privacy spinner. Tapping the done
 * label runs startPosting. It opens a PostingDialog, has AWSUploader prepare, then runs
 * PreparePostingAsyncTask. When preparation ends, files named in
 * FoldioMediaFormat.mArrPostingFileName are queued and uploaded. Once every one reports success,
 * post() registers the content with the server, stores the returned URL in the folder's image info
 * JSON and broadcasts a gallery update. mFileSent and mCancelled are shared by these callbacks and
 * reset at the start of each run.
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
import com.dralevik.foldio360.gallery.gallery.PostingDialog;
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

public class PostActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = PostActivity.class.getSimpleName();
    private TextView mDone;
    private EditText mTitle;
    private EditText mTag;
    private EditText mDesc;
    private Spinner mModeSpinner;
    /**
     * Capture folder from the "dir" extra: it supplies 1.jpg for the preview, the files to upload,
     * and the image info JSON updated after posting.
     */
    private File mDirToUpload;
    private FoldioAlertDialog mBackToAlbumDialog;
    /**
     * Caller name from the "from" extra; onBackPressed and post() call equals on it, so the extra
     * must be present.
     */
    private String mFrom;
    private int mFileSent;
    /**
     * Set by the dialog's cancel button; read when preparation finishes and on each upload
     * completion.
     */
    private boolean mCancelled;
    /**
     * Replaced with a new instance on every startPosting; post() reads the upload info from it.
     */
    private AWSUploader mUploader;
    private ResRequestUpload mUploadInfo;

    /**
     * The "dir" extra must be a File, or the cast throws. setEditTextEvent runs after the three
     * text fields are found, because it attaches the watcher to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        Intent i = getIntent();
        mDirToUpload = (File) i.getSerializableExtra("dir");
        mFrom = i.getStringExtra("from");

        File firstImage = new File(mDirToUpload, "1.jpg");
        ImageView ivPreview = findViewById(R.id.ap_iv_image);

        // Glide loads the image asynchronously and scales it to fit inside the view, keeping its
        // aspect ratio.
        Glide.with(this).load(firstImage).fitCenter().into(ivPreview);

        mDone = findViewById(R.id.ap_tv_top_sub);
        mTitle = findViewById(R.id.ap_et_title);
        mTag = findViewById(R.id.ap_et_tag);
        mDesc = findViewById(R.id.ap_et_desc);

        findViewById(R.id.ap_tv_top_sub).setOnClickListener(this);

        setEditTextEvent();

        mModeSpinner = findViewById(R.id.postmode_spinner);
        // The spinner lists the posting_privacy_mode strings and starts on the first; post() maps
        // the selected string to a number.
        String[] modes = getResources().getStringArray(R.array.posting_privacy_mode);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown_item, modes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mModeSpinner.setAdapter(adapter);
        mModeSpinner.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        // An open back-to-album dialog is dismissed, and the default handling then closes the
        // screen. A gallery caller gets the dialog and the press is consumed. Any other caller
        // just goes back.
        if (mBackToAlbumDialog != null && mBackToAlbumDialog.isShowing()) {
            mBackToAlbumDialog.dismiss();
        } else if (mFrom.equals(GalleryActivity.class.getSimpleName())) {
            showBackToAlbumDialog();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Only the done label is registered here; getUploadable returns true, so every tap starts a
     * new posting run.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.ap_tv_top_sub:
                if (getUploadable()) {
                    startPosting();
                }
                break;
        }
    }

    /**
     * Runs once all uploads succeed. It reads the S3 base URL and object values from the uploader,
     * so s3 and obj must both be non-null.
     */
    private void post(final PostingDialog dialog) {
        mUploadInfo = mUploader.getUploadInfo();
        String baseUrl = mUploadInfo.s3.url;
        ResRequestUpload.Obj objs = mUploadInfo.obj;

        String postingMode = (String) mModeSpinner.getSelectedItem();
        // Case-insensitive mapping: PUBLIC gives 0, LINKED 10, PRIVATE 100, and any other string
        // keeps the default 0. For example "Private" gives 100.
        int pMode = 0;
        if ("PUBLIC".equalsIgnoreCase(postingMode)) {
            pMode = 0;
        } else if ("LINKED".equalsIgnoreCase(postingMode)) {
            pMode = 10;
        } else if ("PRIVATE".equalsIgnoreCase(postingMode)) {
            pMode = 100;
        }

        // Each media argument is baseUrl joined directly to the matching Obj field with no
        // separator added, so any slash must come from one of the two values.
        Call<ResContents> resContentsCall = FoldioService.retrofit.create(FoldioService.class).requestContents(
                LoginManager.getAuthorizationHeader(),
                mTitle.getText().toString(),
                mTag.getText().toString(),
                mDesc.getText().toString(),
                baseUrl + objs.thumbApp,
                baseUrl + objs.thumbWeb,
                baseUrl + objs.thumbGif,
                baseUrl + objs.mp4,
                baseUrl + objs.film,
                baseUrl + objs.singleShot,
                "0",
                DeviceUtil.getVendor(),
                DeviceUtil.getModelName(),
                pMode
        );

        Log.d(TAG, "upload : " + baseUrl + objs.thumbApp);
        Log.d(TAG, "upload : " + baseUrl + objs.thumbWeb);
        Log.d(TAG, "upload : " + baseUrl + objs.thumbGif);
        Log.d(TAG, "upload : " + baseUrl + objs.mp4);
        Log.d(TAG, "upload : " + baseUrl + objs.film);
        Log.d(TAG, "upload : " + baseUrl + objs.singleShot);
        Log.d(TAG, "pmode : " + pMode);

        // enqueue sends the request off the calling thread; on Android, Retrofit delivers these
        // callbacks on the main thread, so they can update the dialog and views.
        resContentsCall.enqueue(new Callback<ResContents>() {
            @Override
            public void onResponse(Call<ResContents> call, Response<ResContents> response) {
                Logger.d(call, response);

                // Retrofit leaves body() null for non-2xx replies, which the check below guards.
                ResContents result = response.body();

                // Success needs an HTTP 2xx status, a body, and code 0. Other non-401 replies and
                // onFailure show the failed UI.
                if (response.isSuccessful() && result != null && result.code == 0) {
                    String url = result.url;
                    Log.d(TAG, "onResponse: SHARE_URL: " + " " + result.url);

                    // Json 파일에 올린 URL을 기록
                    ImageInfo imageInfo = FileUtil.loadImageInfoJson(mDirToUpload);
                    // The loaded image info is used without a null check, so the folder must
                    // already hold readable image info JSON.
                    imageInfo.setUploadedUrl(url);
                    FileUtil.saveImageInfoJson(mDirToUpload, imageInfo);

                    // A gallery caller gets the reload broadcast; any other caller gets the
                    // uploaded-status broadcast instead.
                    if (mFrom.equals("GalleryActivity")) {
                        Intent intent = new Intent("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_GALLERY_ACTIVITY");
                        sendBroadcast(intent);
                    } else {
                        updateUploadedOfGalleryItem();
                    }

                    Propagate.postCompleted();

                    // The complete UI's button closes the dialog and finishes this activity.
                    dialog.setCompleteUI(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                } else if (response.code() == 401) {
                    // An expired login shows a toast and logs out; the dialog is switched to
                    // neither the failed nor the complete UI.
                    Toast.makeText(
                            PostActivity.this,
                            getString(R.string.error_authorization_expired),
                            Toast.LENGTH_LONG
                    ).show();

                    LoginManager.logout(PostActivity.this);
                } else {
                    dialog.setFailedUI();
                }
            }

            // Network errors and errors building the request or reading the reply come here and
            // get the same failed UI as a non-zero code.
            @Override
            public void onFailure(Call<ResContents> call, Throwable t) {
                Logger.d(call, null);
                dialog.setFailedUI();
            }
        });
    }

    /**
     * Sends the uploaded-status action with no extras attached.
     */
    private void updateUploadedOfGalleryItem() {
        Intent intent = new Intent("com.dralevik.foldio360.BROADCAST_FOR_UPLOADED_STATUS");
        sendBroadcast(intent);
    }

    /**
     * Order matters here. The dialog comes first because its progress bar is handed to
     * AWSUploader, and prepareUpload runs before preparation starts. Files are queued and uploaded
     * only in onPreparePostingFinished.
     */
    private void startPosting() {
        // Reset on each run, so a retry after a failure counts from zero and is not left
        // cancelled.
        mFileSent = 0;
        mCancelled = false;

        final PostingDialog dialog = new PostingDialog(this, PostingDialog.MODE_UPLOADING, mDirToUpload);
        // Cancel stops the run: no upload starts after it and nothing is posted.
        dialog.setOnCancelClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCancelled = true;
                dialog.dismiss();
            }
        });
        dialog.show();

        final ProgressBar progressBar = dialog.getProgressBar();
        // The six prepare callbacks add 10000 each, filling 60000 of the 100000 total; the same
        // bar is passed to AWSUploader.
        progressBar.setMax(100000);

        mUploader = new AWSUploader(this, progressBar,
                new AWSUploader.AWSUploaderEventListener() {
                    @Override
                    public void onUploadFinished(File file, String url) {
                        // The test is equality: if mArrPostingFileName had six entries, the sixth
                        // success would make mFileSent 6 and trigger post(), and a seventh would
                        // not.
                        mFileSent++;
                        String message = "uploaded : " + file.getName()
                                + ", url : " + url
                                + " sent : " + mFileSent;

                        Log.d(TAG, message);

                        // post() runs only when the count equals the number of posting file names.
                        // onUploadFailed does not increment it, so one failed file means post() is
                        // never called. The complete UI appears once the server has registered it.
                        if (mFileSent == FoldioMediaFormat.mArrPostingFileName.length && !mCancelled) {
                            post(dialog);
                        }
                    }

                    @Override
                    public void onUploadFailed(File file) {
                        String message = "uploading failed : " + file.getName();
                        Log.d(TAG, message);
                        dialog.setFailedUI();
                    }
                }
        );

        mUploader.prepareUpload();

        // Adds this message to the Crashlytics log so it travels with any later crash report.
        Crashlytics.log("From PostActivity.java");

        PreparePostingAsyncTask preparePostingTask =
                new PreparePostingAsyncTask(this, mDirToUpload,
                        new PreparePostingAsyncTask.OnPreparePostingListener() {
                            // Each prepared-file callback only advances the bar and logs the file
                            // name.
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
                            public void onPreparePostingFinished(ArrayList<File> listOfFileOnlyToPost) {
                                if (mCancelled) return;
                                // Sums the byte sizes of the queued files; startUploadToS3
                                // receives this total along with the timeout.
                                long totalLength = 0;

                                // listFiles returns null when the folder is missing or not a
                                // directory, so mDirToUpload must exist. Files whose names are not
                                // in mArrPostingFileName are not uploaded.
                                File[] arrFiles = mDirToUpload.listFiles();
                                for (File file : arrFiles) {
                                    for (String targetName : FoldioMediaFormat.mArrPostingFileName) {
                                        if (targetName.equals(file.getName())) {
                                            totalLength += file.length();
                                            mUploader.enqueue(file);
                                        }
                                    }
                                }

                                int timeout = 60000;
                                mUploader.startUploadToS3(totalLength, timeout);
                            }
                        });

        // The task starts last, so the uploader and every listener are set before any callback can
        // run.
        preparePostingTask.execute();
    }

    /**
     * Confirms leaving when opened from the gallery. Back finishes the activity. Cancel dismisses
     * the dialog and clears the field, so the next back press builds a new dialog.
     */
    private void showBackToAlbumDialog() {
        mBackToAlbumDialog = new FoldioAlertDialog(
                this,
                getString(R.string.back_to_album),
                FoldioAlertDialog.ButtonPosition.PositiveLeft
        );

        mBackToAlbumDialog.setPositiveButton(getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackToAlbumDialog.dismiss();
                finish();
            }
        });

        mBackToAlbumDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackToAlbumDialog.dismiss();
                mBackToAlbumDialog = null;
            }
        });

        mBackToAlbumDialog.show();
    }

    /**
     * One watcher is shared by all three fields, so an edit in any of them re-evaluates the done
     * label's colour.
     */
    private void setEditTextEvent() {
        mTitle.addTextChangedListener(mTextWatcher);
        mTag.addTextChangedListener(mTextWatcher);
        mDesc.addTextChangedListener(mTextWatcher);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Runs on every keystroke; since getUploadable returns true, the done label is set
            // black each time.
            boolean isUploadable = getUploadable();
            setUploadable(isUploadable);
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Colours the done label black when posting is allowed, and otherwise uses the fixed ARGB
     * value below.
     */
    private void setUploadable(boolean able) {
        if (able) {
            mDone.setTextColor(Color.BLACK);
        } else {
            mDone.setTextColor(0xffb5b4b3);
        }
    }

    /**
     * Gate used by onClick and the text watcher; it ignores the field contents and returns true.
     */
    private boolean getUploadable() {
        return true;
    }
}
