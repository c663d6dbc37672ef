/*
 * Shows the contents of one capture folder, given as the "path" intent extra, as a large preview
 * with a horizontal thumbnail strip, plus buttons to edit, post, delete and share it. onCreate
 * reads the folder's sorted images and its MType, then picks the layout: single-shot folders hide
 * the strip and zoom controls, while every other type shows the 360 viewer. initScrollView fills
 * the strip and loads the first image, and the broadcast receiver calls it again when the folder
 * changes on disk. The isUpdated and isUploaded flags record those changes so the gallery is told
 * to refresh on back press.
 */
package com.dralevik.foldio360.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.camera.CameraUtil;
import com.dralevik.foldio360.commonview.FoldioAlertDialog;
import com.dralevik.foldio360.gallery.gallery.MType;
import com.dralevik.foldio360.gallery.gallery.ThumbImageView;
import com.dralevik.foldio360.gallery.gallery.ThumbScrollView;
import com.dralevik.foldio360.mediaprocessing.ExportAsyncTask;
import com.dralevik.foldio360.util.DeviceUtil;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.GoTo;
import com.dralevik.foldio360.util.Propagate;
import com.dralevik.foldio360.util.UiHelper;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class DisplayActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = DisplayActivity.class.getSimpleName();
    /**
     * Request code shared by requestPermission, the rationale dialog and
     * onRequestPermissionsResult, so a grant for it can be told apart from other requests.
     */
    private final int REQUEST_PERM_WRITE_EXTERNAL_STORAGE = 1;
    MType type;
    /**
     * Cached once in onCreate and read by each thumbnail's click listener to centre that thumbnail
     * on screen.
     */
    private int DEVICE_WIDTH;

    private View mWorkingProgressView;

    private ImageView mDisplay;
    private ImageView mDisplayForSingleShot;

    private RecyclerView mRecycler;

    private ThumbScrollView mScrollView;
    private LinearLayout mContainer;

    /**
     * Images shown in the strip and handed to the export dialogs; the reload broadcast replaces
     * this list, so the share callbacks always read the field at click time.
     */
    private ArrayList<File> listSources;
    private ArrayList<File> listExtra;

    private File mDir;
    private ThumbnailAdapter mAdapter;

    private BroadcastReceiver mReceiver;

    /**
     * Set by the reload broadcast; with isUploaded it decides in onBackPressed whether the gallery
     * is asked to refresh.
     */
    private boolean isUpdated = false;
    private boolean isUploaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);

        DEVICE_WIDTH = DeviceUtil.getDeviceWidth(this);

        // There is no null check: a missing "path" extra makes new File(path) throw, so callers
        // must always supply it.
        String path = getIntent().getStringExtra("path");
        mDir = new File(path);

        String dirname = mDir.getName();
        String timestamp;

        // The folder name is expected to match SAVING_DIR_SDF; any name that fails to parse falls
        // back to the app name as the title.
        try {
            Date d = CameraUtil.SAVING_DIR_SDF.parse(dirname);
            timestamp = CameraUtil.DISPLAYING_SDF.format(d);
        }catch (ParseException e){
            timestamp = getString(R.string.app_name);
        }
        TextView tv_title = findViewById(R.id.av_tv_title);
        tv_title.setText(timestamp);


        // working_view
        mWorkingProgressView = findViewById(R.id.saving_working_progress_view);

        mDisplay         = findViewById(R.id.image);
        mDisplayForSingleShot = findViewById(R.id.image_singleshot);


        listSources = new ArrayList<>();
        listExtra   = new ArrayList<>();
        // Fills both lists in place, so they must be created before the call; only listSources is
        // shown and exported.
        FileUtil.getOriginalSortedImages(mDir, listSources, listExtra);

        // check : single or not
        type = FileUtil.getType(mDir);

        View btnUpload = findViewById(R.id.av_iv_upload);
        findViewById(R.id.zoom_button).bringToFront();
        // A single shot cannot be posted, and it has no strip or zoom, so those views are hidden
        // and the single-shot viewer replaces the 360 viewer.
        if(type == MType.SINGLE_SHOT){ // single shot
            btnUpload.setEnabled(false);
            findViewById(R.id.square_layout).bringToFront();
            // View for singleshot image
            findViewById(R.id.zoom_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.bottom_scroll_image_view).setVisibility(View.GONE);
            findViewById(R.id.av_hs_thumb).setVisibility(View.GONE);
            findViewById(R.id.av_rv_thumb).setVisibility(View.GONE);

            findViewById(R.id.image_viewer_for_image360).setVisibility(View.GONE);
            findViewById(R.id.image_viewer_for_singleshot34).setVisibility(View.VISIBLE);

        }else{ // image360
            findViewById(R.id.image_viewer_for_image360).setVisibility(View.VISIBLE);
            findViewById(R.id.image_viewer_for_singleshot34).setVisibility(View.GONE);
        }

        // Must run after type is set, because initScrollView uses it to choose the preview view.
        initScrollView(listSources);



        // OnClick
        findViewById(R.id.av_iv_edit).setOnClickListener(this);
        btnUpload.setOnClickListener(this);
        findViewById(R.id.av_iv_delete).setOnClickListener(this);
        findViewById(R.id.av_iv_share).setOnClickListener(this);

        findViewById(R.id.zoom_button).setOnClickListener(this);
        findViewById(R.id.cancel_zoom_button).setOnClickListener(this);
        // The overlay has no case in onClick; setting a listener makes it clickable, so in zoom
        // mode it absorbs taps meant for views behind it.
        findViewById(R.id.untouchable_overlay).setOnClickListener(this);

        // Registered here and unregistered in onDestroy, so each create is matched by exactly one
        // unregister.
        initBroadcastReceiver();

    }

    /**
     * Builds a RecyclerView strip backed by ThumbnailAdapter as an alternative to the
     * ThumbScrollView strip built in initScrollView.
     */
    private void initRecyclerView(ArrayList<File> list){
        LinearLayoutManager manager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        mAdapter = new ThumbnailAdapter(list);
        mRecycler = findViewById(R.id.av_rv_thumb);
        mRecycler.setLayoutManager(manager);
        mRecycler.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel_zoom_button:
                quitZoomMode();
                break;
            case R.id.zoom_button:
                startZoomMode();
                break;
            case R.id.av_iv_edit:
                GoTo.Edit(this, mDir);
                break;
            case R.id.av_iv_delete:
                showDeleteConfirmDialog();
                break;
            case R.id.av_iv_upload:
                GoTo.Post(this, TAG, mDir);
                break;
            case R.id.av_iv_share:
                showShareDialog();
                break;
        }
    }

    /**
     * Zoom mode is made from visibility and z-order alone: the overlay is raised above the page,
     * then the 360 viewer and the cancel button above the overlay, so only those two stay
     * reachable.
     */
    private void startZoomMode(){
        findViewById(R.id.cancel_zoom_button).setVisibility(View.VISIBLE);
        findViewById(R.id.zoom_button).setVisibility(View.INVISIBLE);

        findViewById(R.id.untouchable_overlay).setVisibility(View.VISIBLE);
        findViewById(R.id.untouchable_overlay).bringToFront();
        findViewById(R.id.image_viewer_for_image360).bringToFront();
        findViewById(R.id.cancel_zoom_button).bringToFront();
    }

    /**
     * Undoes startZoomMode by hiding the overlay and raising the thumbnail strip and the zoom
     * button back above the viewer.
     */
    private void quitZoomMode(){
        findViewById(R.id.untouchable_overlay).setVisibility(View.INVISIBLE);
        findViewById(R.id.cancel_zoom_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.zoom_button).setVisibility(View.VISIBLE);
        findViewById(R.id.av_hs_thumb).bringToFront();
        findViewById(R.id.zoom_button).bringToFront();
    }

    /**
     * Rebuilds the strip from scratch, so it is safe to call again on reload; the argument shadows
     * the field and is what the deferred first-image load uses.
     */
    private void initScrollView(final ArrayList<File> listSources){
        mScrollView = findViewById(R.id.av_hs_thumb);
        mContainer = findViewById(R.id.ll_container);

        mContainer.removeAllViews();
        // 서문단 공백
        int width = UiHelper.dpToPx(46.0F);
        int width_device = DeviceUtil.getDeviceWidth(this);
        View view = new View(this);
        // Padding of half the screen minus half a thumbnail lets the first thumbnail sit centred;
        // for a 1080 px screen and a 138 px thumbnail it is 540 - 69 = 471 px.
        view.setLayoutParams(new LinearLayout.LayoutParams(width_device/2-width/2, width));
        mContainer.addView(view);

        // 썸네일 리스트
        for(File imageFile : listSources){
            ThumbImageView thumb_img = new ThumbImageView(this);
            thumb_img.setLayoutParams(new LinearLayout.LayoutParams(width, width));

            // With disk and memory caching off, each load reads the file itself, so a reload after
            // the images were changed shows the current files.
            Glide.with(this).
                    load(imageFile).
                    diskCacheStrategy(DiskCacheStrategy.NONE).
                    skipMemoryCache(true).
                    into(thumb_img);


            mContainer.addView(thumb_img);

            thumb_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scroll offset that puts this thumbnail's centre at the screen centre; with
                    // the 471 px padding, the second item (left 609, width 138) gives 609 - 540 +
                    // 69 = 138, one thumbnail width.
                    int move = v.getLeft() - DEVICE_WIDTH/2+v.getWidth()/2;
                    mScrollView.smoothScrollTo(move,0);
                }
            });

            // Each thumbnail is registered with the scroll view as it is added, after
            // mScrollView.init() on reload has reset the scroll view.
            mScrollView.registerScrollChangeListener(thumb_img);
        }

        // 서미단 공백
        View view2 = new View(this);
        // Trailing padding of the same size, so the last thumbnail can also scroll to the centre.
        view2.setLayoutParams(new ViewGroup.LayoutParams(width_device/2-width/2, width));
        mContainer.addView(view2);


        // Only MType.IMAGE uses the 360 preview; every other type, single shot included, uses the
        // single-shot view.
        ImageView
            displayView = type==MType.IMAGE ? mDisplay : mDisplayForSingleShot;
        // 뷰 스크롤 뷰에 등록
        mScrollView.prepareDisplay(displayView, listSources);

        // 화면 구성 완료 후 콜백
        displayView.post(new Runnable() {
            @Override
            public void run() {
                if(listSources==null || listSources.size()<=0){
                    return;
                }

                // 첫번째 사진을 띄운다.
                final ImageView v = displayView;
                Glide.with(DisplayActivity.this).load(listSources.get(0))
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        v.setImageDrawable(resource);
                    }
                });

            }
        });
    }

    /**
     * Deleting removes the whole folder, reports it through Propagate, broadcasts so thumbnail
     * lists reload, and then closes this screen, since it has nothing left to show.
     */
    private void showDeleteConfirmDialog(){
        final FoldioAlertDialog dialog = new FoldioAlertDialog(this, getString(R.string.delete_photo), FoldioAlertDialog.ButtonPosition.PositiveRight);
        dialog.setPositiveButton(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FileUtil.deleteDir(mDir);
                Propagate.foldioDirDeleted(mDir.getPath());

                Intent intentForReload = new Intent("com.dralevik.foldio360.BROADCAST_FOR_UPDATE_THUMBNAIL");
                sendBroadcast(intentForReload);

                dialog.dismiss();
                finish();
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

    /**
     * Exports the folder to the public save directory in the background; this is reached only
     * after the storage permission is granted.
     */
    private void saveToAlbum(){
        File dirToSave = CameraUtil.getDirToPublicSave();
        Crashlytics.log("SingleShot Export -> Save To Album");
        ExportAsyncTask task = new ExportAsyncTask(this, mDir, dirToSave, null);
        task.execute();
    }

    /**
     * If the user has already declined, an explanation dialog is shown first and asks again from
     * its confirm button; otherwise the system prompt is shown at once.
     */
    private void requestPermission(Activity activityContext, String perm, int requestCodePermission){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activityContext, perm)) {

            // Provide additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example if the user has previously denied the permission.
            showDescriptionOfPermission(perm);

        } else {

            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(activityContext, new String[]{perm},
                    requestCodePermission);
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE has an explanation; for any other permission nothing is shown
     * and no request is made. The dialog cannot be cancelled, and declining closes the activity.
     */
    private void showDescriptionOfPermission(final String perm){
        if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String message = "카메라 권한을 허용하지 않으면 앱을 사용할 수 없습니다.\n확인 버튼을 누르면 권한 승인 다이얼로그가 생성됩니다.";

            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    ActivityCompat.requestPermissions(DisplayActivity.this, new String[]{perm},
                                            REQUEST_PERM_WRITE_EXTERNAL_STORAGE);
                                }
                            })
                    .setNegativeButton("거부",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
            final AlertDialog alert = builder.create();
            alert.setTitle("권한 확인");
            alert.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is read, which is enough because every request here asks for one
        // permission; an empty array, as when the prompt is interrupted, counts as not granted.
        boolean isAllGranted = (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if(requestCode == REQUEST_PERM_WRITE_EXTERNAL_STORAGE && isAllGranted){
            saveToAlbum();
        }
    }

    /**
     * Offers four export routes; the 360 URL and all-data routes go straight to Export, while
     * single shot and video open a second dialog to choose between the album and an external
     * export.
     */
    private void showShareDialog(){
        // One Export instance, tied to the progress view, serves every callback of this dialog.
        final Export exp = new Export(this, mWorkingProgressView);
        ExportDialog dialog = new ExportDialog(this, mDir, new ExportDialog.ExportDialogClickListener() {
            @Override
            public void OnSingleShotClick() {
                DisplayActivity.this.openShareDialogSingleShot();
            }

            @Override
            public void OnVideoClick() {
                DisplayActivity.this.openShareDialogForVideo();
            }

            @Override
            public void On360ImageUrlClick() {
                exp.export360ImageUrl(mDir);
            }

            @Override
            public void OnAllDataClick() {
                Crashlytics.log("Gallery -> Image Viewer(Image360) -> Export -> All Data");
                exp.exportToApp(mDir);
            }
        });

        dialog.show();
    }

    /**
     * Both choices export listSources as a single-shot image; they differ only in the second flag,
     * which is true for the album choice.
     */
    private void openShareDialogSingleShot(){

        final Export exp = new Export(this, mWorkingProgressView);
        ShareDialog dialog = new ShareDialog(this, new ShareDialog.ShareDialogClickListener() {
            @Override
            public void OnSaveToAlbumClick() {
                exp.exportSingleShotImage(listSources, true, false);
            }

            @Override
            public void OnExportClick() {
                exp.exportSingleShotImage(listSources, false, false);
            }
        });
        dialog.show();
    }

    /**
     * Exports listSources from mDir as a video clip; the last flag is true for the album choice
     * and false for the external export.
     */
    private void openShareDialogForVideo(){
        final Export exp = new Export(this, mWorkingProgressView);
        ShareDialog dialog = new ShareDialog(this, new ShareDialog.ShareDialogClickListener() {
            @Override
            public void OnSaveToAlbumClick() {
                exp.exportVideoClip(listSources, mDir, true);
            }

            @Override
            public void OnExportClick() {
                exp.exportVideoClip(listSources, mDir, false);
            }
        });

        dialog.show();
    }

    private void initBroadcastReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_DISPLAY_ACTIVITY");
        intentFilter.addAction("com.dralevik.foldio360.BROADCAST_FOR_UPLOADED_STATUS");

        // The reload action re-reads the folder into new lists and rebuilds the strip, while the
        // uploaded action only records that a post happened.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(intent.getAction().equals("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_DISPLAY_ACTIVITY")){
                    ArrayList<File> reloadedSources = new ArrayList<>();
                    ArrayList<File> reloadedExtra   = new ArrayList<>();
                    FileUtil.getOriginalSortedImages(mDir
                            , reloadedSources
                            , reloadedExtra);

                    // The scroll view is reset before initScrollView registers the new thumbnails
                    // with it again.
                    mScrollView.init();
                    initScrollView(reloadedSources);
                    // The share dialogs export what is now on disk.
                    listSources = reloadedSources;
                    isUpdated = true;
                }else
                if(intent.getAction().equals("com.dralevik.foldio360.BROADCAST_FOR_UPLOADED_STATUS")){
                    isUploaded = true;

                }
            }
        };

        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * The gallery is told to refresh only on this path; leaving another way, such as after a
     * delete, relies on the delete broadcast instead.
     */
    @Override
    public void onBackPressed() {

        if(isUpdated || isUploaded){
            Intent intentForReload = new Intent("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_GALLERY_ACTIVITY");
            sendBroadcast(intentForReload);
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in initBroadcastReceiver.
        unregisterReceiver(mReceiver);
    }


    /**
     * Adapter for the RecyclerView strip, with one padding item at each end around the thumbnails,
     * so the count is list size + 2; with 3 images, positions 0 and 4 are padding and positions 1
     * to 3 show images 0 to 2.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<File> mListImage;

        private final int TYPE_LEFT_PADDING = 0;
        private final int TYPE_THUMBNAIL = 1;
        private final int TYPE_RIGHT_PADDING = 2;

        public ThumbnailAdapter(ArrayList<File> list){
            mListImage = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case TYPE_LEFT_PADDING:
                case TYPE_RIGHT_PADDING:
                    View view = new View(parent.getContext());
                    int width = UiHelper.dpToPx(46.0F);
                    int device_width = DeviceUtil.getDeviceWidth(DisplayActivity.this);

                    // Same padding width as in initScrollView, so the end thumbnails can scroll to
                    // the centre.
                    view.setLayoutParams(new ViewGroup.LayoutParams(device_width/2-width/2, width));
                    holder = new PaddingViewHolder(view);
                    break;
                case TYPE_THUMBNAIL:
                    View v =LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_thumbnail, parent, false);
                    holder = new ThumbnailViewHolder(v);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Padding holders need no binding, so only thumbnail positions are handled, shifted
            // back by one to skip the leading padding.
            switch (getItemViewType(position)){
                case TYPE_THUMBNAIL:
                    File image = mListImage.get(position - 1);
                    final ImageView img = ((ThumbnailViewHolder)holder).image;

                    Glide.with(DisplayActivity.this).
                            load(image).
                            centerCrop().
                            diskCacheStrategy(DiskCacheStrategy.NONE).
                            skipMemoryCache(true).
                            into(img);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListImage.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is tested first, so with an empty list (count 2) position 0 is left
            // padding and position 1 is right padding.
            if(position==0){
                return TYPE_LEFT_PADDING;
            }else if(getItemCount()-1 == position){
                return TYPE_RIGHT_PADDING;
            }
            return TYPE_THUMBNAIL;
        }

        class ThumbnailViewHolder extends RecyclerView.ViewHolder{

            public ImageView image;

            public ThumbnailViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.iv_thumb);
            }
        }

        class PaddingViewHolder extends RecyclerView.ViewHolder {

            public PaddingViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

}
