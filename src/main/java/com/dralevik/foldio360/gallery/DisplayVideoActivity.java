/*
 * Plays a recorded spin video from the directory passed in the intent's "path" extra, under a
 * horizontal strip of thumbnail images that scrolls in step with playback and can seek the video
 * when touched. onCreate wires up the VideoView. Only once the player is prepared are the strip
 * built and mMaxScrollX fixed. While playing, the handler's SHOW_PROGRESS loop maps the playback
 * position to a scroll offset and a mm:ss label every 15 ms. Delete removes the directory's files
 * and then the directory. Share offers either a first frame extracted with FFmpeg or a copy of the
 * video; either one is staged under the cache's export folder and then saved to a public Pictures
 * folder or handed to a chooser.
 */
package com.dralevik.foldio360.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.commonview.FoldioAlertDialog;
import com.dralevik.foldio360.commonview.FoldioToast;
import com.dralevik.foldio360.gallery.gallery.ThumbImageView;
import com.dralevik.foldio360.gallery.gallery.ThumbScrollView;
import com.dralevik.foldio360.mediaprocessing.FoldioMediaFormat;
import com.dralevik.foldio360.util.DeviceUtil;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.GoTo;
import com.dralevik.foldio360.util.Propagate;
import com.dralevik.foldio360.util.UiHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as the click listener only for the delete and share icons; every other view gets its own
 * anonymous listener in onCreate.
 */
public class DisplayVideoActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = DisplayVideoActivity.class.getSimpleName();

    /**
     * Screen width from DeviceUtil, used to centre a tapped thumbnail in the strip.
     */
    private int DEVICE_WIDTH;

    private ThumbScrollView mScrollView;
    /**
     * Strip scroll offset that matches the end of the video; setProgress scales it by
     * position/duration, and STOP_PROGRESS scrolls to it.
     */
    private int mMaxScrollX;

    private LinearLayout mContainer;

    private ImageView mThumb;
    private TextView mTime;
    /**
     * Overlay on the strip: blockScroll shows it and enableScroll hides it; only its visibility is
     * changed here.
     */
    private View mBlockTouchView;

    private VideoView mVideoView;
    /**
     * Assigned only in onPrepared; setProgress checks it for null before reading position and
     * duration.
     */
    private MediaPlayer mMediaPlayer;

    private ImageView mPlayBtn;

    private File mDir;

    /**
     * What codes for mHandler: SHOW_PROGRESS drives the playback loop, STOP_PROGRESS the
     * end-of-video scroll.
     */
    private final int SHOW_PROGRESS = 10;
    private final int STOP_PROGRESS = 11;

    private FoldioToast mToast;

    private FFmpeg mFfmpeg;

    private final int REQUEST_PERM_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Bound to the main looper, since it is created with the activity. SHOW_PROGRESS refreshes the
     * strip and time, then re-posts itself after 15 ms only while the player reports playing, so
     * the loop ends on its own at pause or completion. Messages that arrive after destruction are
     * dropped.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(isDestroyed()) return;
            switch(msg.what) {
                case SHOW_PROGRESS:
                    setProgress();
                    if (mMediaPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 15);
                    }
                    break;

                case STOP_PROGRESS :
                    mScrollView.smoothScrollTo(mMaxScrollX, 0);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        // get display width
        DEVICE_WIDTH = DeviceUtil.getDeviceWidth(this);

        mThumb = findViewById(R.id.thumb);
        mTime = findViewById(R.id.time);
        mBlockTouchView = findViewById(R.id.scrollview_touch_intercept_view);
        // The directory is expected to hold spin_new.mp4 and the thumbnail images; its name
        // doubles as the capture time shown as the title.
        String path = getIntent().getStringExtra("path");
        mDir = new File(path);
        String name  = mDir.getName();
        String displayingName;
        // The title is the directory name parsed with SAVING_DIR_SDF and re-formatted with
        // DISPLAYING_SDF; a name that does not parse falls back to the app name.
        try {
            Date date = CameraUtil.SAVING_DIR_SDF.parse(name);
            displayingName = CameraUtil.DISPLAYING_SDF.format(date);
        } catch (ParseException e) {
            displayingName = getString(R.string.app_name);
        }
        TextView titleTextView = findViewById(R.id.av_tv_title);
        titleTextView.setText(displayingName);

        mVideoView = findViewById(R.id.video);
        mVideoView.setVideoPath(path + "/spin_new.mp4");
        // Touch and play use the strip before the video is prepared.
        mScrollView = findViewById(R.id.av_hs_thumb);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                // Kept for setProgress, getCurrentPosition and updateTimeString, which all read
                // the player directly.
                mMediaPlayer = player;

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion posts STOP_PROGRESS 15 ms later, so the last SHOW_PROGRESS
                        // tick runs first and the final smooth scroll to the end wins.
                        Message msg = mHandler.obtainMessage(STOP_PROGRESS);
                        mHandler.sendMessageDelayed(msg, 15);
                    }
                });

                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        Log.d("jm.lee", "onSeekComplete : " + mp.getCurrentPosition());
                    }
                });

                // FileUtil fills the list from mDir; get(0) below needs at least one image, since
                // an empty list throws IndexOutOfBoundsException.
                ArrayList<File> files = new ArrayList<File>();
                FileUtil.getThumbnailImages(mDir, files);

                // The first thumbnail serves as a poster over the video until play() hides it.
                Glide.with(DisplayVideoActivity.this).load(files.get(0)).crossFade().into(mThumb);
                // mMaxScrollX is set only here, after the player is prepared.
                initScrollView(files, mMediaPlayer);

                // The label starts at 00:00 and stays hidden until the player is ready.
                String timeFormat = String.format("%02d:%02d", 0, 0);
                mTime.setText(timeFormat);
                mTime.setVisibility(View.VISIBLE);
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Pressing the video pauses it and shows the play button. After 200 ms, if it is
                // still not playing, strip scrolling and thumbnail seeking are turned back on.
                // Returning false leaves the event unconsumed.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mVideoView.pause();
                    mPlayBtn.setVisibility(View.VISIBLE);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!mVideoView.isPlaying()) {
                                enableScroll();
                                mScrollView.setEnableSeekByThumb(true);
                            }
                        }
                    }, 200L);
                }
                return false;
            }
        });
        mPlayBtn = findViewById(R.id.play_btn);
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        View deleteIv = findViewById(R.id.av_iv_delete);
        deleteIv.setOnClickListener(this);


        View shareIv = findViewById(R.id.av_iv_share);
        shareIv.setOnClickListener(this);

        final View video_layout_wrapper = findViewById(R.id.video_layout_wrapper);
        video_layout_wrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Runs only when the wrapper's bounds actually change. The square video layout
                // takes the smaller wrapper side, and the time label is placed 30 px below it;
                // e.g. wrapper 1080x1500 with title 120: size 1080, y = 120 + 210 + 1080 + 30 =
                // 1440.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // 비디오 뷰의 크기를 layout wrapper 크기에 맞게 밀어 넣자.
                    final int titleH = findViewById(R.id.av_tv_title).getHeight();
                    final int parentH = video_layout_wrapper.getHeight();
                    final int parentW = video_layout_wrapper.getWidth();

                    int size = Math.min(parentW, parentH);

                    final View vlv = findViewById(R.id.video_layout);
                    vlv.getLayoutParams().width = size;
                    vlv.getLayoutParams().height = size;
                    vlv.requestLayout();

                    // 동영상 시간을 표시해주는 뷰를 위치 시키자.
                    int padding = 30;
                    int y = titleH + ((parentH - size)/2) + size + padding;
                    mTime.setY(y);
                    mTime.bringToFront();
                }
            }
        });

        // Loads the FFmpeg binary once for later frame extraction; an unsupported device only
        // prints the exception.
        try{
            mFfmpeg = FFmpeg.getInstance(this);
            mFfmpeg.loadBinary(null);

        }catch (FFmpegNotSupportedException e){
            e.printStackTrace();
        }
    }

    /**
     * Thumbnail seeking is switched off so the strip follows playback. One setProgress call
     * updates the view at once, and the SHOW_PROGRESS message then starts the 15 ms loop.
     */
    public void play() {
        Log.d("jm.lee", "start : " + mVideoView.getCurrentPosition());
        mScrollView.setEnableSeekByThumb(false);
        mVideoView.start();
        setProgress();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        mPlayBtn.setVisibility(View.GONE);
        mThumb.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.av_iv_delete : {
                showDeleteConfirmDialog();
                break;
            }

            case R.id.av_iv_share : {
                showShareDialog();
                break;
            }
        }
    }

    /**
     * Builds the strip as a leading spacer, one 46 dp square ThumbImageView per file, and a
     * trailing spacer. Each spacer is half the screen minus half a thumbnail wide, so the first
     * and last thumbnails can reach the centre. Every thumbnail is registered with the scroll view
     * and, when tapped, smooth-scrolls to be centred.
     */
    private void initScrollView(ArrayList<File> files, MediaPlayer mp) {
        int padding, width, height;
        View vi;
        ThumbImageView tiv;
        mContainer = findViewById(R.id.ll_container);
        // A new prepare (after leaving the screen and coming back) builds the strip afresh.
        mContainer.removeAllViews();
        mScrollView.init();
        width = height = UiHelper.dpToPx(46);
        padding = DeviceUtil.getDeviceWidth(this) / 2 - (width / 2);
        vi = new View(this);
        vi.setLayoutParams(new LinearLayout.LayoutParams(padding, width));
        mContainer.addView(vi);

        for(File pic : files) {
            tiv = new ThumbImageView(this);
            tiv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            Glide.with(DisplayVideoActivity.this).load(pic).into(tiv);
            mContainer.addView(tiv);
            tiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offset that puts the tapped thumbnail's centre at screen centre; e.g. left
                    // 600, width 120, screen 1080: 600 - 540 + 60 = 120.
                    int scrollAmount = v.getLeft() - (DEVICE_WIDTH / 2) + (v.getWidth() / 2);
                    mScrollView.smoothScrollTo(scrollAmount, 0);
                }
            });
            mScrollView.registerScrollChangeListener(tiv);
        }
        vi = new View(this);
        vi.setLayoutParams(new ViewGroup.LayoutParams(padding, width));
        mContainer.addView(vi);
        // Content width minus screen width; e.g. 120 px thumbnails, 10 files, 1080 screen: padding
        // 480, so 1200 + 960 - 1080 = 1080.
        mMaxScrollX = (width * files.size()) + (padding * 2) - DeviceUtil.getDeviceWidth(this);
        // Hands the scroll view the poster, video view, files and player it needs for seeking by
        // thumbnail.
        mScrollView.prepareDisplay(mThumb, mVideoView, files, mp, this);
    }

    private void showDeleteConfirmDialog() {
        final FoldioAlertDialog dialog;
        dialog = new FoldioAlertDialog(this,
                getString(R.string.delete_photo),
                FoldioAlertDialog.ButtonPosition.PositiveRight);
        dialog.setPositiveButton(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only direct entries are deleted. File.delete on the directory returns false if
                // anything is still inside, though Propagate is notified and the screen closes
                // either way.
                File[] files = mDir.listFiles();
                for (File f : files) {
                    f.delete();
                }

                mDir.delete();
                Propagate.foldioDirDeleted(mDir.getPath());

                dialog.dismiss();
                DisplayVideoActivity.this.finish();
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Pausing first stops the SHOW_PROGRESS loop, because it re-posts only while playing.
        if(mVideoView.isPlaying())
            mVideoView.pause();
        super.onBackPressed();
    }

    /**
     * If the player rejects the read with IllegalStateException, it is reset to idle and read
     * again.
     */
    private int getCurrentPosition(MediaPlayer mp) {
        int currentPosition ;
        try {
            currentPosition = mp.getCurrentPosition();
        } catch (IllegalStateException exception) {
            mp.reset();
            currentPosition = mp.getCurrentPosition();
        }

        return currentPosition;
    }
    private int setProgress() {
        if (mMediaPlayer != null && !isDestroyed()) {
            int currentPosition = getCurrentPosition(mMediaPlayer);
            int currentDuration = mMediaPlayer.getDuration();
            // Linear map from time to scroll; e.g. max 1080, position 2500 ms of 5000 ms gives
            // 540, and the label shows 00:02.
            int scrollX = mMaxScrollX * currentPosition / currentDuration;
            mScrollView.setScrollX(scrollX);

            String timeFormat = String.format("%02d:%02d", (currentPosition / 1000) / 60, (currentPosition / 1000) % 60);
            mTime.setText(timeFormat);

            return currentPosition;
        }
        // Returns 0 and changes nothing when the player is not prepared yet or the activity is
        // destroyed.
        return 0;
    }

    public void updateTimeString() {
        // Same mm:ss text as setProgress but without moving the strip. Minutes are not wrapped, so
        // 65 minutes shows as 65:00.
        int currentPosition = mMediaPlayer.getCurrentPosition();
        String timeFormat = String.format("%02d:%02d", (currentPosition / 1000) / 60, (currentPosition / 1000) % 60);
        mTime.setText(timeFormat);
    }

    private void blockScroll() {
        mBlockTouchView.setVisibility(View.VISIBLE);
    }

    private void enableScroll() {
        mBlockTouchView.setVisibility(View.GONE);
    }

    private void showShareDialog() {
        // The single-shot and video choices each open a ShareDialog; the 360 image URL and
        // all-data choices do nothing.
        ExportDialog exportDialog = new ExportDialog(this, mDir, new ExportDialog.ExportDialogClickListener() {
            @Override
            public void OnSingleShotClick() {
                // 단 샷 공유 다이얼로그를 띄우자.
                openShareDialogSingleShot();
            }

            @Override
            public void OnVideoClick() {
                // 360 영상 공유 다이얼로그를 띄우자.
                openShareDialogForVideo();
            }

            @Override
            public void On360ImageUrlClick() {

            }

            @Override
            public void OnAllDataClick() {

            }
        });
        exportDialog.show();
    }

    private void openShareDialogSingleShot() {
        // Save-to-album passes true and export passes false, for both the single shot here and the
        // video below.
        ShareDialog shareDialog = new ShareDialog(this, new ShareDialog.ShareDialogClickListener() {
            @Override
            public void OnSaveToAlbumClick() {
                extractThumbnailAndExportSingleShot(true);
            }

            @Override
            public void OnExportClick() {
                extractThumbnailAndExportSingleShot(false);
            }
        });
        shareDialog.show();
    }

    private void openShareDialogForVideo() {
        ShareDialog shareDialog = new ShareDialog(this, new ShareDialog.ShareDialogClickListener() {
            @Override
            public void OnSaveToAlbumClick() {
                exportVideo(true);
            }

            @Override
            public void OnExportClick() {
                exportVideo(false);
            }
        });
        shareDialog.show();
    }

    /**
     * Expects shot.jpg to have been written by extractThumbnailAndExportSingleShot. The cache
     * export folder is cleared, the frame is decoded as ARGB_8888, and it is re-saved at
     * SIZE_SINGLE_SHOT_FOR_VIDEO under a timestamped name before going to the album or a chooser.
     */
    private void exportSingleShotImage(boolean isForSaveToAlbum) {
        // delete cache
        FileUtil.deleteFilesInCacheExportDirectory(this);

        File shotImageFile = new File(mDir.getAbsolutePath() +
                "/shot.jpg");

        // 저장하기(파일 만들기 + 저장) 호출
        FileUtil fileUtil = new FileUtil();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(shotImageFile.getAbsolutePath(), options);
        // The timestamp has one-second resolution, so it names the file uniquely per export within
        // the cleared folder.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File savedFile = fileUtil.saveImage(bitmap, getCacheDir() + "/export/shot_" + timeStamp + ".jpg",
                FoldioMediaFormat.SIZE_SINGLE_SHOT_FOR_VIDEO);

        // 종류에 따라서 각각 deligate 호출
        if (isForSaveToAlbum) {
            saveImageToGallery(savedFile);

        } else {
            GoTo.ExportSingleShotChooser(this, savedFile);
        }
    }

    private void saveImageToGallery(File file) {
        // Both save paths copy into Pictures/Foldio360 on public storage and broadcast a media
        // scan so gallery apps pick up the file.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Foldio360");
        dir.mkdirs();
        File exportedFile = new File(dir, file.getName());
        FileUtil.copyFile(file, exportedFile);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(exportedFile)));

        showToast("SAVED");
    }

    private void showToast(String message) {
        // The toast receives the combined height of the thumbnail strip and the bottom bar.
        int controlBarHeight = findViewById(R.id.av_hs_thumb).getHeight() +
                findViewById(R.id.av_ll_bottom).getHeight();
        if (mToast != null)
            mToast.cancel();
        mToast = new FoldioToast(this, controlBarHeight);
        mToast.setMessage(message);
        mToast.show();
    }

    private void exportVideo(boolean isForSaveToAlbum) {
        // delete cache
        FileUtil.deleteFilesInCacheExportDirectory(this);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.exporting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The copy runs after a fixed 3000 ms on this thread, behind a spinner that cannot be
        // cancelled. The spinner is dismissed whether or not the copy succeeds, but only a
        // successful copy is saved or shared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                File savedFile = new File(getCacheDir() + "/export/video_" + timeStamp + ".mp4");

                // 저장하기(파일 만들기 + 저장) 호출
                if (FileUtil.copyFile(new File(mDir, "spin_new.mp4"), savedFile)) {
                    // 저장 성공 여부에 따라서 종류에 따라서 각각 deligate 호출
                    if (isForSaveToAlbum) {
                        saveVideoToGallery(savedFile);
                    } else {
                        GoTo.ExportVideoChooser(DisplayVideoActivity.this, savedFile);
                    }
                }
                progressDialog.dismiss();
            }
        },3000);
    }

    private void saveVideoToGallery(File file) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Foldio360");
        dir.mkdirs();
        File exportedFile = new File(dir, file.getName());
        FileUtil.copyFile(file, exportedFile);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(exportedFile)));

        showToast("SAVED");
    }

    private void requestPermission (Activity activity, String perm, int requestCode) {
        // The system decides whether a rationale is due; if so, the dialog asks first, otherwise
        // the request goes out directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm))
            // 메시지 띄우기
            showDescriptionOfPermission(perm);
        else
            ActivityCompat.requestPermissions(activity, new String[] { perm }, requestCode);
    }

    private void showDescriptionOfPermission(final String perm) {
        // Only the storage permission has a rationale dialog. Its positive button re-requests with
        // REQUEST_PERM_WRITE_EXTERNAL_STORAGE, and its negative button closes the screen.
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("카메라 권한을 허용하지 않으면 앱을 사용할 수 없습니다.\n확인 버튼을 누르면 권한 승인 다이얼로그가 생성됩니다.")
                    .setCancelable(false)
                    .setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(DisplayVideoActivity.this, new String[] { perm }, REQUEST_PERM_WRITE_EXTERNAL_STORAGE);
                                }
                            });
            builder.setNegativeButton("거부",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            DisplayVideoActivity.this.finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle("권한 확인");
            alert.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, since a single permission is requested at a time.
        boolean isPermitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_PERM_WRITE_EXTERNAL_STORAGE && isPermitted) {
            // 앨범에 저장하기 호출
            saveToAlbum();
        }
    }

    private void saveToAlbum() {
        // The task's background step copies spin_new.mp4 as spin.mp4 into the directory from
        // CameraUtil.getDirToPublicSave.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                File dir = CameraUtil.getDirToPublicSave();
                return FileUtil.copyFile(new File(mDir, "spin_new.mp4"), new File(dir, "spin.mp4"));
            }
        };
    }

    private void extractThumbnailAndExportSingleShot(boolean isForSaveToAlbum) {
        // Any FFmpeg command still running is killed, so the execute call below does not hit
        // FFmpegCommandAlreadyRunningException.
        if (mFfmpeg != null) {
            if(mFfmpeg.isFFmpegCommandRunning()) {
                mFfmpeg.killRunningProcesses();
            }
        }

        final String videoFilePath = mDir.getAbsolutePath() + "/spin_new.mp4";
        final String thumbPath = mDir.getAbsolutePath() + File.separator + "shot.jpg";
        final File thumbFile = new File(thumbPath);
        // Removes the previous frame, so a run that fails leaves no old shot.jpg for
        // exportSingleShotImage to pick up.
        if(thumbFile.exists()) {
            thumbFile.delete();
        }

        // Seeks to 00:00:00 and writes one video frame, so shot.jpg is the video's first frame,
        // encoded as JPEG from the output's extension.
        final String[] complexCommand = {"-ss", "00:00:00", "-i", videoFilePath, "-vframes", "1", thumbPath};

        try{
            mFfmpeg.execute(complexCommand, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {}

                @Override
                public void onProgress(String s) {}

                @Override
                public void onSuccess(String s) {
                    if(isDestroyed() || isFinishing()) {
                        // destroyed mean this activity does not exist. in this situation, it's not possible to use toast.
                        return;
                    }

                    // Export is chained only on success; a failure produces no message.
                    exportSingleShotImage(isForSaveToAlbum);
                }

                @Override
                public void onFailure(String s) {

                }

                @Override
                public void onFinish() {

                }
            });
        }catch(FFmpegCommandAlreadyRunningException e){
            Log.d("jm.lee", "failed to execute ffmpeg command : " + e.getMessage());
        }
    }

}
