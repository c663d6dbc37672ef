/*
 * Runs a photo editor over the image folder named by the launching intent's "dir" extra. On create
 * it rebuilds a private working area, shrinks each source to 720 pixels into working/src and
 * copies it to working, then writes filtered copies and builds a thumbnail strip from them. Moving
 * a slider re-renders the displayed image on the UI thread, and releasing it re-renders every
 * working copy in the background. Saving applies light, color, background fill, optional radar
 * relocation and crop to the full-size images, writes 720-wide results into the root folder,
 * broadcasts a reload and finishes. Three AsyncTasks share the activity's fields through weak
 * references, and cancel flags let the back dialog stop them between files.
 */
package com.dralevik.foldio360.editor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.commonview.FoldioAlertDialog;
import com.dralevik.foldio360.gallery.ImageInfo;
import com.dralevik.foldio360.gallery.gallery.MType;
import com.dralevik.foldio360.gallery.gallery.ThumbImageView;
import com.dralevik.foldio360.gallery.gallery.ThumbScrollView;
import com.dralevik.foldio360.mediaprocessing.FoldioMediaFormat;
import com.dralevik.foldio360.purchase.PurchaseDialogFragment;
import com.dralevik.foldio360.util.DeviceUtil;
import com.dralevik.foldio360.util.FileUtil;
import com.dralevik.foldio360.util.GoTo;
import com.dralevik.foldio360.util.JBitmapUtil;
import com.dralevik.foldio360.util.OpenCvHelper;
import com.dralevik.foldio360.util.PrefUtil;
import com.dralevik.foldio360.util.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Acts as the single click listener for the save button, the six menu buttons and the
 * auto-relocate button, and owns all editing state that the nested AsyncTasks read and write
 * through their weak references.
 */
public class EditActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = EditActivity.class.getSimpleName();

    /**
     * Registered in initBroadcastReceiver, which onCreate calls, and unregistered in onDestroy, so
     * exactly one registration lives for the activity's lifetime.
     */
    BroadcastReceiver mReceiver;
    /**
     * Preference keys. onCreate resets both trial flags to false each time the editor opens;
     * onClick and the broadcast receiver read them again on every event rather than caching them,
     * so a change made elsewhere takes effect on the next tap.
     */
    private final String IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT = "isTrialModeOfBgFillForEdit";
    private final String IS_TRIAL_MODE_OF_RADAR_FOR_EDIT = "isTrialModeOfRadarForEdit";
    private final String IS_PURCHASED_PRO = "isPurchasedPro";
    private FoldioAlertDialog mBackToAlbumDialog;
    /**
     * Each flag is set by the back dialog just before cancel(true) on its task. The per-file loops
     * in doInBackground test these flags, so a running task stops at the next file boundary even
     * if the interrupt does not break a decode in progress. SavingBmpAsyncTask checks its flag
     * only in working-file mode.
     */
    boolean isCancelledSavingBmpAsyncTask = false;
    boolean isCancelledLoadRadarAsyncTask = false;
    boolean isCancelledCopySrcAsyncTask = false;
    RequestManager mGlideRequestManager;
    CopySrcAsyncTask copySrcAsyncTask;
    SavingBmpAsyncTask savingBmpAsyncTask;
    LoadRadarAsyncTask loadRadarAsyncTask;
    /**
     * Pixel size of the first editing-scale image, set in CopySrcAsyncTask.onPostExecute and
     * exposed through the getters below; both stay 0 until that task has finished.
     */
    private float bmpWidth;
    private float bmpHeight;
    private ArrayList<File> mListSources;
    /**
     * Filtered editing-scale copies live here, one per source under the same file name; the
     * thumbnail strip shows these files, and LoadRadarAsyncTask reads radarOverlay.png from this
     * folder.
     */
    private File mWorkingDir; // /working
    /**
     * Unfiltered editing-scale copies written once by CopySrcAsyncTask. Every re-render decodes
     * from here, so filters are always applied to clean pixels and never stack.
     */
    private File mWorkingSrcDir; // /working/src
    private File mWorkingSrcAppliedRadarDir;
    /**
     * Receives copies of the images that radar processing reads: the filtered working copies from
     * LoadRadarAsyncTask, or the filtered full-size originals during a final save with relocation
     * applied.
     */
    private File mRadarOriginalDir; // /working/radar


    private File mDirRoot;
    private File mDir; // <root>/original, or the root itself
    /**
     * Set during copying to the working/src file named 1.jpg, then replaced in onPostExecute by
     * the first entry of the sorted working/src list; getCurrentBitmap falls back to it before any
     * thumbnail is current.
     */
    private File mFirstFile; // The first ordered file in the mListSources

    /**
     * Screen width in pixels, used when a thumbnail is tapped to compute the scroll offset that
     * puts that thumbnail under the screen's horizontal center.
     */
    private int DEVICE_WIDTH;
    // BG_FILL
    private final int BG_FILL = 5;
    // adj_light
    private final int LIGHT = 1;
    // adj_color
    private final int COLOR_TEMPERATURE = 2;
    // adj_radar
    private final int RADAR = 6;
    // adj_crop
    private final int CROP = 3;

    /**
     * mSelectedMenu decides at save time whether cropping runs, since only CROP enables it.
     * mPreviousSelectedMenu lets each select method know whether it is leaving the crop menu,
     * which needs its box released, or entering it from another menu, which needs a fresh box.
     */
    private int mSelectedMenu;
    private int mPreviousSelectedMenu;

    /**
     * Set only by autoRelocate and cleared when a light, color or background fill menu is chosen
     * or the radar broadcast arrives outside trial mode. While true, the final save copies
     * filtered originals into working/radar and runs radarWithRelocate, and getCurrentBitmap
     * forces the first thumbnail to be shown.
     */
    private boolean isApplyingRadar = false;

    /**
     * Held in editing-scale coordinates, where the longest image side is 720. It is filled by
     * LoadRadarAsyncTask from the radar computation or replaced by the center-XY broadcast, and
     * the final save scales it to full size.
     */
    private int[] centerXY; // The target center position used to applying radar

    /**
     * Slider values. Light and color are passed on as value minus 20, so 20 means no change: 35
     * gives +15 and 5 gives -15. Background fill is passed unchanged, and 0 means none in
     * applyFilters.
     */
    private int mBgFill;
    private int mLight;
    private int mColor;


    // Widget
    private ThumbScrollView mScrollView;
    private LinearLayout mContainer;
    private ImageView mDisplay;
    private OverlayControl mOverlayImageView;
    private View mTargetOverlayView;
    private CropControl mCropView;
    private View mMenuAndToolbarView;
    private View mSavingProgressView;
    private View mWorkingProgressView;
    private View mAutoRelocate;
    /**
     * Shared scratch bitmap: getCurrentBitmap writes it on the UI thread and SavingBmpAsyncTask
     * writes it from its background thread in working-file mode, so its content depends on which
     * ran last.
     */
    private Bitmap oribmp;
    private TextView mDescription, aeTvTitle;
    private SeekBar mSeekBarBgFill, mSeekBarLight, mSeekBarColor;

    /**
     * Longest side, in pixels, of every editing-scale copy. It is also the divisor when centerXY
     * is scaled to full-size coordinates.
     */
    private final static int EDITING_BASE_SIZE = 720;
    /**
     * Detected from mDir in onCreate. SINGLE_SHOT disables the radar menu and switches the crop
     * description text.
     */
    private MType imageType;


    /**
     * Setup order matters: working folders are wiped and recreated before the copy task starts,
     * the copy task is queued before the filtered-save task, and slider listeners are attached
     * before loadImageInfo sets saved values, so restoring values runs the same code path as a
     * user moving a slider.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // init the trial mode of bg_fill menu
        PrefUtil.putBoolean(this, IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT, false);
        // init the trial mode of radar menu
        PrefUtil.putBoolean(this, IS_TRIAL_MODE_OF_RADAR_FOR_EDIT, false);

        DEVICE_WIDTH = DeviceUtil.getDeviceWidth(this);

        String dir = getIntent().getStringExtra("dir");

        // The folder of an editing session is either root/original, when it holds a 1.jpg, or the
        // root itself. File.length() returns 0 for a missing file as well as an empty one, so both
        // cases fall back to the root.
        mDirRoot = new File(dir);
        mDir = new File(dir, "original");
        File file = new File(mDir.getAbsolutePath(), "1.jpg");
        if (file.length() == 0) {
            // No original image: use the root directory as the source
            mDir = mDirRoot;
        }

        // All three working folders sit under the app's internal files directory, so they are
        // private to the app and shared by every editing session.
        String working = getFilesDir() + "/working";
        String src = getFilesDir() + "/working/src";
        String radar = getFilesDir() + "/working/radar";

        mWorkingDir = new File(working);
        mWorkingSrcDir = new File(src);
        mRadarOriginalDir = new File(radar);
        // Wiping first keeps leftovers of an earlier session out of the sorted listings, which
        // would otherwise mix old files into the thumbnail strip and into radar processing.
        FileUtil.deleteDir(mWorkingDir);
        FileUtil.deleteDir(mWorkingSrcDir);
        FileUtil.deleteDir(mRadarOriginalDir);

        mWorkingDir.mkdirs();
        mWorkingSrcDir.mkdirs();
        mRadarOriginalDir.mkdirs();

        aeTvTitle = findViewById(R.id.ae_tv_title);
        mDisplay = findViewById(R.id.image_editor);
        mTargetOverlayView = findViewById(R.id.target_overlay);
        // Defaults hold only until loadImageInfo at the end of onCreate replaces them with values
        // read from the folder's stored image info.
        mBgFill = 0;
        mLight = 20;
        mColor = 20;
        // Starting with a non-crop menu means the first tap on crop sees a previous menu of
        // BG_FILL and initializes the crop box.
        mSelectedMenu = BG_FILL;
        mScrollView = findViewById(R.id.av_hs_thumb_editor);

        mWorkingProgressView = findViewById(R.id.saving_working_progress_view);
        mWorkingProgressView.setVisibility(View.GONE);
        mWorkingProgressView.bringToFront();
        // Returning true consumes every touch while the overlay is visible, blocking taps on the
        // editor underneath during background work. When the view is GONE it receives no touches,
        // so nothing is blocked.
        mWorkingProgressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Glide bound to this activity's lifecycle, so loads into thumbnails and the display stop
        // with the activity.
        mGlideRequestManager = Glide.with(this);

        // AsyncTask.execute runs tasks one after another on the default serial executor. The
        // filtered-save task queued next therefore starts only after this copy has filled
        // working/src, which it lists as its input.
        copySrcAsyncTask = new CopySrcAsyncTask(this);
        copySrcAsyncTask.execute();

        // Writes the first set of filtered working copies and, once finished, builds the thumbnail
        // strip from them. The strip is built only here, because initScrollView appends views on
        // every call.
        saveFilterAppliedWorkingImages();
        imageType = FileUtil.getType(mDir);

        // Radar relocation needs a sequence of images, so for a single shot its menu button is
        // disabled and dimmed.
        if (imageType == MType.SINGLE_SHOT) {
            findViewById(R.id.adj_radar).setEnabled(false);
            findViewById(R.id.adj_radar).setSelected(false);
            findViewById(R.id.adj_radar).setAlpha(0.5f);
        }

        findViewById(R.id.ae_tv_save).setOnClickListener(this);
        findViewById(R.id.adj_bg_fill).setOnClickListener(this);
        findViewById(R.id.adj_light).setOnClickListener(this);
        findViewById(R.id.adj_color).setOnClickListener(this);
        findViewById(R.id.adj_radar).setOnClickListener(this);
        findViewById(R.id.adj_crop).setOnClickListener(this);
        findViewById(R.id.adj_info).setOnClickListener(this);
        findViewById(R.id.auto_relocate).setOnClickListener(this);

        mCropView = findViewById(R.id.crop_view);
        mOverlayImageView = findViewById(R.id.radar_overlay_control);
        mOverlayImageView.setEditActivity(this);
        mOverlayImageView.setWorkingDir(mWorkingDir);
        mMenuAndToolbarView = findViewById(R.id.menu_and_toolbar_view);
        mSavingProgressView = findViewById(R.id.saving_progress_view);
        mAutoRelocate = findViewById(R.id.auto_relocate);

        /** Init description */
        mDescription = findViewById(R.id.editor_description);

        /** Init sliders */
        mSeekBarBgFill = findViewById(R.id.editor_seek_bar_bg_fill);
        mSeekBarLight = findViewById(R.id.editor_seek_bar_light);
        mSeekBarColor = findViewById(R.id.editor_seek_bar_color);
        // The three slider listeners share one pattern. Dragging re-renders only the displayed
        // image through applyFilters, which is cheap. Releasing shows the working overlay and
        // re-renders every working copy in the background, and that task hides the overlay when it
        // finishes.
        mSeekBarBgFill.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mBgFill = i;
                applyFilters();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showProgressForWorking();
                saveFilterAppliedWorkingImagesWithoutInitScrollView();
            }
        });
        mSeekBarLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mLight = i;
                applyFilters();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showProgressForWorking();
                saveFilterAppliedWorkingImagesWithoutInitScrollView();
            }
        });
        mSeekBarColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mColor = i;
                applyFilters();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showProgressForWorking();
                saveFilterAppliedWorkingImagesWithoutInitScrollView();
            }
        });
        // setProgress triggers onProgressChanged when the value changes, but applyFilters returns
        // early here because the display has no drawable until CopySrcAsyncTask's Glide load
        // completes.
        mSeekBarBgFill.setProgress(mBgFill);
        mSeekBarLight.setProgress(mLight);
        mSeekBarColor.setProgress(mColor);
        mSeekBarLight.setVisibility(View.VISIBLE);
        /* the end of init sliders */

        initMenus();
        // Light is the only slider made visible above, so its button is marked selected to match.
        findViewById(R.id.adj_light).setSelected(true);
        initBroadcastReceiver();

        // Restores the values stored for this folder. Each setProgress updates the matching field
        // through the listeners, and the drawable check still prevents rendering at this point.
        loadImageInfo();
    }

    /**
     * Load openCV
     */
    void loadOpenCV() {
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only after onCreate. Repeated native library loads in the
        // callback are ignored by System.loadLibrary once a library is loaded.
        loadOpenCV();
    }

    /**
     * Reads the stored image info from the root folder, not from mDir, and pushes each value into
     * its slider so the slider, the field and the rendered image agree.
     */
    private void loadImageInfo() {
        ImageInfo imageInfo = FileUtil.loadImageInfoJson(mDirRoot);
        mLight = imageInfo.getLight();
        mColor = imageInfo.getColor();
        mBgFill = imageInfo.getBgFill();

        mSeekBarLight.setProgress(mLight);
        mSeekBarColor.setProgress(mColor);
        mSeekBarBgFill.setProgress(mBgFill);
    }

    /**
     * Called at the end of a final save, once the filters are written into the image files. It
     * resets the loaded info object and deletes info.json from the root folder.
     */
    private void initImageInfoJson() {
        // Clear the imageinfo.json
        ImageInfo imageInfo = FileUtil.loadImageInfoJson(mDirRoot);
        imageInfo.init();
        new File(mDirRoot, "info.json").delete();
    }

    /**
     * Copies src over dst in one FileChannel.transferTo call covering the source's full size,
     * replacing any existing dst. Exceptions while opening or transferring are printed and not
     * rethrown, so a caller's catch sees only failures from the close calls in finally.
     */
    private void filecopy(String src, String dst) throws Exception {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel fcin = null;
        FileChannel fcout = null;

        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(dst);
            fcin = inputStream.getChannel();
            fcout = outputStream.getChannel();

            long size = fcin.size();
            fcin.transferTo(0, size, fcout);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fcout != null) {
                fcout.close();
            }
            if (fcin != null) {
                fcin.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Saving filter applied images
     */
    private void saveFilterAppliedWorkingImages() {
        savingBmpAsyncTask = new SavingBmpAsyncTask(this, false, new SavingBmpEventListener() {
            @Override
            public void onFinished() {
                ArrayList<File> workingSources = new ArrayList<>();
                ArrayList<File> temp = new ArrayList<>();
                FileUtil.getOriginalSortedImages(mWorkingDir, workingSources, temp);
                initScrollView(workingSources);
            }
        });
        savingBmpAsyncTask.execute();
    }

    /**
     * Saving filter applied images
     */
    private void saveFilterAppliedWorkingImagesWithoutInitScrollView() {
        savingBmpAsyncTask = new SavingBmpAsyncTask(this, false, new SavingBmpEventListener() {
            @Override
            public void onFinished() {
                ArrayList<File> workingSources = new ArrayList<>();
                ArrayList<File> temp = new ArrayList<>();
                FileUtil.getOriginalSortedImages(mWorkingDir, workingSources, temp);
            }
        });
        savingBmpAsyncTask.execute();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Until Glide has put the first image into mDisplay there is nothing to render, so this
     * returns. Otherwise the current image is decoded fresh from working/src, light and color are
     * offset by 20, and background fill is applied only when above 0. For example, light 30, color
     * 20 and fill 0 give light(10), color(0) and no segmentation, drawn into mDisplay.
     */
    public void applyFilters() {
        if (mDisplay.getDrawable() == null) {
            return;
        }

        oribmp = getCurrentBitmap();

        OpenCvHelper helper = new OpenCvHelper(this, oribmp, mDisplay);
        helper.light(mLight - 20)
                .color(mColor - 20);
        if (mBgFill > 0) {
            helper.segmentation(mBgFill);
        }
        helper.draw();
    }

    /**
     * Returns the bitmap by scrollview's index or mFirstFile
     */
    public Bitmap getCurrentBitmap() {
        // The strip shows filtered files from working, so the current thumbnail's file name is
        // mapped onto working/src to get unfiltered pixels: working/3.jpg becomes
        // working/src/3.jpg. Before any thumbnail is current it falls back to mFirstFile, which
        // CopySrcAsyncTask sets before calling this.
        File currentFile;

        // If no file is selected while applying radar, show the first image
        if (mScrollView.getCurrentFile() == null && isApplyingRadar) {
            // During relocation with nothing selected, the first image is shown so the check below
            // finds a current file.
            mScrollView.showImage(0);
        }

        if (mScrollView != null && mScrollView.getCurrentFile() != null) {
            currentFile = mScrollView.getCurrentFile();
            currentFile = new File(mWorkingSrcDir.getAbsolutePath() + "/" + currentFile.getName());

        } else {
            currentFile = mFirstFile;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The decoded bitmap is also stored in the shared oribmp field as well as returned.
        oribmp = BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);
        return oribmp;
    }

    /**
     * Shown only before a final save. The toolbar and menu fade out over 200 ms and are then
     * hidden, while the saving overlay fades in from 30% to full opacity over 350 ms with an
     * overshoot curve.
     */
    public void showProgress() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(mMenuAndToolbarView, "alpha", 0f);
        anim.setDuration(200);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mMenuAndToolbarView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();

        mSavingProgressView.setVisibility(View.VISIBLE);
        ObjectAnimator anim_progress_animator = ObjectAnimator.ofFloat(mSavingProgressView, "alpha", 0.3f, 1.0f);
        AnimatorSet anim_progress_set = new AnimatorSet();
        anim_progress_set.setInterpolator(new OvershootInterpolator());
        anim_progress_set.play(anim_progress_animator);
        anim_progress_set.setDuration(350);
        anim_progress_set.start();
    }

    /**
     * Shown for background work on working copies. bringToFront keeps the overlay above the
     * display, crop view and radar overlay, and its touch listener from onCreate blocks input
     * beneath it.
     */
    public void showProgressForWorking() {
        mWorkingProgressView.setVisibility(View.VISIBLE);
        mWorkingProgressView.bringToFront();

        ObjectAnimator anim_progress_animator = ObjectAnimator.ofFloat(mWorkingProgressView, "alpha", 0.3f, 1.0f);
        AnimatorSet anim_progress_set = new AnimatorSet();
        anim_progress_set.setInterpolator(new OvershootInterpolator());
        anim_progress_set.play(anim_progress_animator);
        anim_progress_set.setDuration(350);
        anim_progress_set.start();
    }

    /**
     * Ends a final save. After starting the fade it broadcasts a reload to the image display
     * screen and finishes at once, without waiting for the 200 ms fade.
     */
    public void hideProgress() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(mSavingProgressView, "alpha", 0f);
        anim.setDuration(200);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSavingProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();

        Intent intent = new Intent("com.dralevik.foldio360.BROADCAST_FOR_RELOAD_IMAGE_DISPLAY_ACTIVITY");
        sendBroadcast(intent);
        finish();
    }

    /**
     * Called from each task's onPostExecute and from initScrollView. The overlay is set to GONE
     * only when the fade ends, so it keeps blocking touches for those 200 ms.
     */
    public void hideProgressForWorking() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(mWorkingProgressView, "alpha", 0f);
        anim.setDuration(200);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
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
        anim.start();
    }

    /**
     * Clears the selected state of all six menu buttons, so each caller can then mark exactly one
     * as selected.
     */
    private void initMenus() {
        findViewById(R.id.adj_bg_fill).setSelected(false);
        findViewById(R.id.adj_light).setSelected(false);
        findViewById(R.id.adj_color).setSelected(false);
        findViewById(R.id.adj_radar).setSelected(false);
        findViewById(R.id.adj_crop).setSelected(false);
        findViewById(R.id.adj_info).setSelected(false);
    }

    /**
     * The three preference values are read on every click. Saving opens the purchase dialog only
     * when pro is not purchased and a trial of background fill or radar was in use; otherwise it
     * saves. Background fill and radar open only under their own trial or with pro. Light, color,
     * crop, info and auto-relocate need neither.
     */
    @Override
    public void onClick(View view) {
        boolean isTrialModeOfBgFill = PrefUtil.getBoolean(this, IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT, false);
        boolean isTrialModeOfRadar = PrefUtil.getBoolean(this, IS_TRIAL_MODE_OF_RADAR_FOR_EDIT, false);
        boolean isPurchasedPro = PrefUtil.getBoolean(this, IS_PURCHASED_PRO, false);

        switch (view.getId()) {
            case R.id.ae_tv_save: {
                if (!isPurchasedPro && (isTrialModeOfBgFill || isTrialModeOfRadar)) {
                    PurchaseDialogFragment.newInstance("B", "Edit", "saving").show(getSupportFragmentManager(), "tag");
                } else {
                    saveImages();
                }
                break;
            }
            case R.id.adj_bg_fill: {
                if (isTrialModeOfBgFill || isPurchasedPro) {
                    selectBgFill(view);
                } else {
                    PurchaseDialogFragment.newInstance("A", "Edit", "bgfill").show(getSupportFragmentManager(), "tag");
                }
                break;
            }
            case R.id.adj_light: {
                selectLight(view);
                break;
            }
            case R.id.adj_color: {
                selectColor(view);
                break;
            }
            case R.id.adj_radar: {
                if (isTrialModeOfRadar || isPurchasedPro) {
                    selectRadar(view);
                } else {
                    PurchaseDialogFragment.newInstance("A", "Edit", "radar").show(getSupportFragmentManager(), "tag");
                }
                break;
            }
            case R.id.adj_crop: {
                selectCrop(view);
                break;
            }
            case R.id.adj_info: {
                openInfo();
                break;
            }
            case R.id.auto_relocate: {
                autoRelocate();
                break;
            }
        }
    }

    /**
     * The crop rectangle is always passed, but doInBackground crops only when mSelectedMenu is
     * CROP when it runs. The saving overlay appears before the task is queued, so it shows even
     * while an earlier task is still running.
     */
    private void saveImages() {
        showProgress();
        savingBmpAsyncTask = new SavingBmpAsyncTask(this, true)
                .setConfig(
                        mCropView.getPosLeft(),
                        mCropView.getPosTop(),
                        mCropView.getPosRight(),
                        mCropView.getPosBottom(),
                        mCropView.limitLeft,
                        mCropView.limitTop,
                        mCropView.limitRight,
                        mCropView.limitBottom);
        savingBmpAsyncTask.execute();
    }

    /**
     * Pattern shared by the light, color and radar selectors. It records the previous menu and
     * shows only the matching slider. On leaving crop it releases the box and hides the crop view
     * 360 ms later. If a relocation was applied, it is dropped: the display is redrawn from the
     * unfiltered source and the working copies are re-rendered without it.
     */
    private void selectBgFill(View view) {
        mPreviousSelectedMenu = mSelectedMenu;
        mSelectedMenu = BG_FILL;
        aeTvTitle.setText(R.string.editor_bg_fill);
        mSeekBarBgFill.setProgress(mBgFill);
        mSeekBarBgFill.setVisibility(View.VISIBLE);
        mSeekBarLight.setVisibility(View.GONE);
        mSeekBarColor.setVisibility(View.GONE);
        mDescription.setVisibility(View.GONE);

        if (mPreviousSelectedMenu == CROP) {
            mCropView.releaseCropBox();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCropView.setVisibility(View.GONE);
                }
            }, 360);
        }
        initMenus();
        view = findViewById(view.getId());
        view.setSelected(true);
        mTargetOverlayView.setVisibility(View.GONE);
        mAutoRelocate.setVisibility(View.GONE);
        if (isApplyingRadar) {
            isApplyingRadar = false;
            showProgressForWorking();
            applyFilters();
            saveFilterAppliedWorkingImagesWithoutInitScrollView();
        }
    }

    /**
     * Same switch as selectBgFill, showing the light slider at its current value.
     */
    private void selectLight(View view) {
        mPreviousSelectedMenu = mSelectedMenu;
        mSelectedMenu = LIGHT;
        aeTvTitle.setText(R.string.editor_light);

        mSeekBarBgFill.setVisibility(View.GONE);
        mSeekBarLight.setProgress(mLight);
        mSeekBarLight.setVisibility(View.VISIBLE);
        mSeekBarColor.setVisibility(View.GONE);
        mDescription.setVisibility(View.GONE);

        if (mPreviousSelectedMenu == CROP) {
            mCropView.releaseCropBox();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCropView.setVisibility(View.GONE);
                }
            }, 360);
        }
        initMenus();
        view = findViewById(view.getId());
        view.setSelected(true);
        mTargetOverlayView.setVisibility(View.GONE);
        mAutoRelocate.setVisibility(View.GONE);

        if (isApplyingRadar) {
            isApplyingRadar = false;
            showProgressForWorking();
            applyFilters();
            saveFilterAppliedWorkingImagesWithoutInitScrollView();
        }
    }

    /**
     * Same switch as selectBgFill for the color slider. This one does not call setProgress, so the
     * slider keeps whatever position it last had.
     */
    private void selectColor(View view) {
        mPreviousSelectedMenu = mSelectedMenu;
        mSelectedMenu = COLOR_TEMPERATURE;
        aeTvTitle.setText(R.string.editor_color_temperature);
        mSeekBarBgFill.setVisibility(View.GONE);
        mSeekBarLight.setVisibility(View.GONE);
        mSeekBarColor.setVisibility(View.VISIBLE);
        mDescription.setVisibility(View.GONE);

        if (mPreviousSelectedMenu == CROP) {
            mCropView.releaseCropBox();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCropView.setVisibility(View.GONE);
                }
            }, 360);
        }
        initMenus();
        view = findViewById(view.getId());
        view.setSelected(true);
        mTargetOverlayView.setVisibility(View.GONE);
        mAutoRelocate.setVisibility(View.GONE);

        if (isApplyingRadar) {
            isApplyingRadar = false;
            showProgressForWorking();
            applyFilters();
            saveFilterAppliedWorkingImagesWithoutInitScrollView();
        }
    }

    /**
     * Unlike the slider menus, this leaves isApplyingRadar untouched and starts LoadRadarAsyncTask
     * on every selection. That task recomputes the center from the current working copies and
     * places the radar overlay, and the target overlay and auto-relocate button become visible.
     */
    private void selectRadar(View view) {
        mPreviousSelectedMenu = mSelectedMenu;
        mSelectedMenu = RADAR;
        aeTvTitle.setText(R.string.editor_radar);
        mSeekBarBgFill.setVisibility(View.GONE);
        mSeekBarLight.setVisibility(View.GONE);
        mSeekBarColor.setVisibility(View.GONE);
        mDescription.setVisibility(View.GONE);

        if (mPreviousSelectedMenu == CROP) {
            mCropView.releaseCropBox();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCropView.setVisibility(View.GONE);
                }
            }, 360);
        }
        initMenus();
        view = findViewById(view.getId());
        view.setSelected(true);

        loadRadarAsyncTask = new LoadRadarAsyncTask(this);
        loadRadarAsyncTask.execute();

        mTargetOverlayView.setVisibility(View.VISIBLE);
        mAutoRelocate.setVisibility(View.VISIBLE);
    }

    /**
     * Made visible first so the crop view can be laid out. A new box is created only when arriving
     * from another menu; tapping crop again keeps the current box. initCropBox is posted 10 ms
     * later so it runs after this visibility change has been handled, instead of inside this call.
     */
    private void selectCrop(View view) {
        mCropView.setVisibility(View.VISIBLE);
        mPreviousSelectedMenu = mSelectedMenu;
        mSelectedMenu = CROP;
        aeTvTitle.setText(R.string.editor_crop);
        mSeekBarBgFill.setVisibility(View.GONE);
        mSeekBarLight.setVisibility(View.GONE);
        mSeekBarColor.setVisibility(View.GONE);

        if (imageType == MType.SINGLE_SHOT) {
            mDescription.setText(getString(R.string.editor_crop_single_shot_description));
        } else {
            mDescription.setText(getString(R.string.editor_crop_360_description));
        }

        mDescription.setVisibility(View.VISIBLE);
        if (mPreviousSelectedMenu == BG_FILL || mPreviousSelectedMenu == LIGHT
                || mPreviousSelectedMenu == RADAR || mPreviousSelectedMenu == COLOR_TEMPERATURE) {
            mCropView.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCropView.initCropBox();
                }
            }, 10);
        }
        initMenus();
        view = findViewById(view.getId());
        view.setSelected(true);
        mTargetOverlayView.setVisibility(View.GONE);
        mAutoRelocate.setVisibility(View.GONE);
    }

    /**
     * Opens the help page in the in-app web view, titled with the edit information string.
     */
    private void openInfo() {
        GoTo.WebViewActivity(this, getString(R.string.edit_information), "https://vendor.example/helpcenter/en/");
    }

    /**
     * Marks relocation as applied, so the final save runs radarWithRelocate on the originals, and
     * asks the overlay control to move to the automatically found position.
     */
    private void autoRelocate() {
        isApplyingRadar = true;
        mOverlayImageView.autoRelocate();
    }

    /**
     * The first back press shows the confirmation dialog. Back pressed while that dialog is
     * showing dismisses it and performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        if (mBackToAlbumDialog != null && mBackToAlbumDialog.isShowing()) {
            mBackToAlbumDialog.dismiss();
            super.onBackPressed();
        } else {
            showBackToAlbumDialog();
        }
    }

    /**
     * The positive button stops at most one task, checked in order: saving, radar, copy. The first
     * running one gets its flag set and is cancelled, and its onCancelled finishes the activity.
     * When none is running the activity finishes directly. The negative button nulls the dialog,
     * so the next back press builds a new one.
     */
    private void showBackToAlbumDialog() {
        mBackToAlbumDialog = new FoldioAlertDialog(this,
                getString(R.string.back_to_album), FoldioAlertDialog.ButtonPosition.PositiveLeft);
        mBackToAlbumDialog.setPositiveButton(getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackToAlbumDialog.dismiss();
                try {
                    if (savingBmpAsyncTask != null &&
                            savingBmpAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        isCancelledSavingBmpAsyncTask = true;
                        savingBmpAsyncTask.cancel(true);

                    } else if (loadRadarAsyncTask != null &&
                            loadRadarAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        isCancelledLoadRadarAsyncTask = true;
                        loadRadarAsyncTask.cancel(true);

                    } else if (copySrcAsyncTask != null &&
                            copySrcAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        isCancelledCopySrcAsyncTask = true;
                        copySrcAsyncTask.cancel(true);
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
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
     * Spacer views of half the screen width minus half a thumbnail at both ends let the first and
     * last thumbnails scroll to the center. For example, a 1080 px screen with 46 dp thumbnails at
     * density 3 gives 138 px thumbnails and 540 - 69 = 471 px spacers.
     */
    private void initScrollView(ArrayList<File> listSrc) {
        mContainer = findViewById(R.id.ll_container_editor);

        int thumb_size = UiHelper.dpToPx(46.0f);
        int nTargetWidth = DeviceUtil.getDeviceWidth(this) / 2 - thumb_size / 2;

        View view = new View(this);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(nTargetWidth, thumb_size);
        view.setLayoutParams(parameters);
        mContainer.addView(view);

        for (final File src : listSrc) {
            ThumbImageView thumb = new ThumbImageView(this);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(thumb_size, thumb_size));
            // Disk and memory caching are off because working files are rewritten under the same
            // names after each re-render, and a cached bitmap would show the old pixels.
            mGlideRequestManager
                    .load(src)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(thumb);

            mContainer.addView(thumb);

            // Centers the tapped thumbnail: scroll = left - screen/2 + width/2. A 138 px thumbnail
            // at left 609 on a 1080 px screen gives 609 - 540 + 69 = 138.
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Center the tapped thumbnail
                    int val = v.getLeft() - DEVICE_WIDTH / 2 + v.getWidth() / 2;
                    mScrollView.smoothScrollTo(val, 0);
                }
            });

            mScrollView.registerScrollChangeListener(thumb);
        }
        view = new View(this);
        ViewGroup.LayoutParams last = new ViewGroup.LayoutParams(nTargetWidth, thumb_size);
        view.setLayoutParams(last);
        mContainer.addView(view);

        // Hands the display and file list to the scroll view, which shows the centered thumbnail's
        // file in mDisplay and reports it through getCurrentFile.
        mScrollView.prepareDisplay(mDisplay, listSrc);

        hideProgressForWorking();
    }

    /**
     * Returns the editing-scale image size; both values stay 0 until
     * CopySrcAsyncTask.onPostExecute has run.
     */
    public float getBmpWidth() {
        return bmpWidth;
    }

    public float getBmpHeight() {
        return bmpHeight;
    }


    public MType getImageType() {
        return imageType;
    }

    /**
     * Background writer with two modes. Working-file mode re-renders each working/src image into
     * working. Final mode filters the full-size images in place, optionally relocates and crops
     * them, then writes 720-wide copies into the root. The weak reference lets a finished activity
     * be collected; the task reads the activity's fields directly from the background thread.
     */
    public static class SavingBmpAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<EditActivity> ref;
        final int SAVING_FINAL_TARGETS = 1;
        final int SAVING_WORKING_FILES = 2;

        SavingBmpEventListener listener;
        int mode;

        // for adj_crop
        float left, top, right, bottom;
        float limitLeft, limitTop, limitRight, limitBottom;

        /**
         * Without a listener; saveImages uses this form for final mode, and onPostExecute skips
         * the listener when it is null.
         */
        public SavingBmpAsyncTask(EditActivity c, boolean isResultMode) {
            setMode(isResultMode);
            ref = new WeakReference<EditActivity>(c);
        }

        public SavingBmpAsyncTask(EditActivity c, boolean isResultMode, SavingBmpEventListener listener) {
            setMode(isResultMode);
            this.listener = listener;
            ref = new WeakReference<EditActivity>(c);
        }

        private void setMode(boolean isResultMode) {
            if (isResultMode) {
                mode = SAVING_FINAL_TARGETS;
            } else {
                mode = SAVING_WORKING_FILES;
            }
        }

        /**
         * Crop box and image bounds, both in the crop view's coordinate space. The limits mark
         * where the image sits inside the view, and the box lies inside those limits. Returns this
         * so it can be chained on the constructor.
         */
        public SavingBmpAsyncTask setConfig(float left, float top, float right, float bottom,
                                            float limitLeft, float limitTop, float limitRight, float limitBottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.limitLeft = limitLeft;
            this.limitTop = limitTop;
            this.limitRight = limitRight;
            this.limitBottom = limitBottom;
            return this;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final EditActivity activity = ref.get();
            if (activity == null) {
                return null;
            }

            // Output width for the root copies. Final mode forces width to this value, while
            // CopySrcAsyncTask fits the longest side to EDITING_BASE_SIZE instead.
            int targetEditBaseSize = 720;

            ArrayList<File> listOriginal = new ArrayList<>();
            ArrayList<File> listSrc = new ArrayList<>();
            ArrayList<File> workingWithBgFillFiles = new ArrayList<>();

            ArrayList<File> temp = new ArrayList<>();
            ArrayList<File> temp2 = new ArrayList<>();
            ArrayList<File> temp3 = new ArrayList<>();

            // list original
            FileUtil.getOriginalSortedImages(activity.mDir, listOriginal, temp);

            // Covers a root-only folder: when mDir has no images, the root is listed instead.
            if (listOriginal.size() == 0) { // Nothing in mDir, list the root
                FileUtil.getOriginalSortedImages(activity.mDirRoot, listOriginal, temp);
            }

            // working/src and working are listed only when non-empty. In final mode neither list
            // is used.
            if (activity.mWorkingSrcDir.listFiles().length > 0) {
                FileUtil.getOriginalSortedImages(activity.mWorkingSrcDir, listSrc, temp2);
            }

            if (activity.mWorkingDir.listFiles().length > 0) {
                FileUtil.getOriginalSortedImages(activity.mWorkingDir, workingWithBgFillFiles, temp3);
            }

            if (mode == SAVING_FINAL_TARGETS) { // FOR FINAL IMAGES

                int i = 0;
                // Step one of a final save overwrites each full-size image with its filtered
                // version. Here segmentation always runs, even when the fill is 0. targetFile is
                // the same entry as file, because i counts in step with the loop.
                for (File file : listOriginal) {
                    // apply the filters to the original image

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap sourceBmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    Bitmap filteredBmp = sourceBmp.copy(Bitmap.Config.ARGB_8888, true);

                    OpenCvHelper helper = new OpenCvHelper(activity, sourceBmp);
                    helper.light(activity.mLight - 20)
                            .color(activity.mColor - 20)
                            .segmentation(activity.mBgFill);

                    Mat mat = helper.getTargetMat();
                    Utils.matToBitmap(mat, filteredBmp);
                    File targetFile = listOriginal.get(i);
                    FileOutputStream fos;

                    try {
                        fos = new FileOutputStream(targetFile);
                        filteredBmp.compress(Bitmap.CompressFormat.JPEG, FoldioMediaFormat.IMAGE_COMPRESS_QUALITY, fos);
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // With relocation applied, the filtered original is also copied into
                    // working/radar, which radarWithRelocate reads below.
                    if (activity.isApplyingRadar) {
                        String src = file.getAbsolutePath();
                        String dst = activity.mRadarOriginalDir.getAbsolutePath() + "/"
                                + file.getName();

                        try {
                            activity.filecopy(src, dst);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    i++;
                }

                // If applying radar, process here
                if (activity.isApplyingRadar) {
                    // Only the first image's size is used to scale the center, so every image in
                    // the sequence is expected to share that size. radarWithRelocate reads
                    // working/radar and writes its output into mDir.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap sourceBmp = BitmapFactory.decodeFile(listOriginal.get(0).getAbsolutePath(), options);

                    // Scale the target center to the original image size: both axes by its longest side
                    int longestSide = Math.max(sourceBmp.getWidth(), sourceBmp.getHeight());
                    // Worked example: a 3000x2000 original has longest side 3000, so an editing
                    // center of (360, 300) becomes (3000*360/720, 3000*300/720) = (1500, 1250).
                    int[] centerXY = {
                            (longestSide * activity.centerXY[0]) / EDITING_BASE_SIZE,
                            (longestSide * activity.centerXY[1]) / EDITING_BASE_SIZE
                    };

                    OpenCvHelper opencvhelper = new OpenCvHelper();
                    opencvhelper.radarWithRelocate(
                            centerXY,
                            listOriginal.size(),
                            activity.mRadarOriginalDir.getAbsolutePath(),
                            activity.mDir.getAbsolutePath() + "/");
                }

                // Cropping runs only when crop is the selected menu at save time, and it
                // overwrites each image in mDir with the cropped pixels.
                if (activity.mSelectedMenu == activity.CROP) {
                    for (File file : listOriginal) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap inputBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        Mat original = new Mat();
                        Utils.bitmapToMat(inputBitmap, original);

                        // The box is moved to the image's origin and scaled by image size over
                        // on-screen image size. Example: limits 0..1000 wide and 100..1100 high
                        // with box left 100, top 200, right 600, bottom 700 give offsets 100, 100
                        // and size 500x500. On a 3000x3000 image that is Rect(300, 300, 1500,
                        // 1500).
                        float excessWidth = limitRight - limitLeft;
                        float excessHeight = limitBottom - limitTop;
                        float shouldBeWidth = right - limitLeft;
                        float shouldBeHeight = bottom - limitTop;
                        float leveledLeft = left - limitLeft;
                        float leveledTop = top - limitTop;
                        float leveledWidth = shouldBeWidth - leveledLeft;
                        float leveledHeight = shouldBeHeight - leveledTop;

                        int x = (int) ((leveledLeft * (float) original.width()) / excessWidth);
                        int y = (int) ((leveledTop * (float) original.height()) / excessHeight);
                        int w = (int) ((leveledWidth * (float) original.width()) / excessWidth);
                        int h = (int) ((leveledHeight * (float) original.height()) / excessHeight);

                        // clone copies the region into its own Mat, so the output bitmap gets
                        // exactly the cropped width and height.
                        Mat resultCroppingOut = original.submat(new Rect(x, y, w, h)).clone();
                        Bitmap output = Bitmap.createBitmap(resultCroppingOut.width(), resultCroppingOut.height(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(resultCroppingOut, output);

                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            output.compress(Bitmap.CompressFormat.JPEG, FoldioMediaFormat.IMAGE_COMPRESS_QUALITY, fos);
                            fos.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Resize result image's width to the targetEditBaseSize
                ArrayList<File> listRoot = new ArrayList<>();
                ArrayList<File> temp4 = new ArrayList<>();
                // Last step: each root image is replaced by the edited image from mDir, scaled to
                // width 720 with the height kept in proportion, so 3000x2000 becomes 720x480. When
                // mDir is root/original, the full-size edited files stay in original.
                FileUtil.getOriginalSortedImages(activity.mDirRoot, listRoot, temp4);

                int j = 0;
                // Root file j is paired with listOriginal entry j by sorted order. Both lists must
                // hold the same images in the same order, or get(j) reads the wrong file or runs
                // past the end. When mDir is the root itself, each file is both source and target.
                for (File file : listRoot) {
                    // resize the edited image's width to targetEditBaseSize
                    Bitmap editedBmp = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    editedBmp = BitmapFactory.decodeFile(listOriginal.get(j).getAbsolutePath(), options);

                    int targetWidth = targetEditBaseSize;
                    int targetHeight = editedBmp.getHeight() * targetEditBaseSize / editedBmp.getWidth();
                    editedBmp = JBitmapUtil.resizeBitmap(editedBmp, targetWidth, targetHeight);

                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(file);
                        editedBmp.compress(Bitmap.CompressFormat.JPEG, FoldioMediaFormat.IMAGE_COMPRESS_QUALITY, fos);
                        fos.close();
                        // j advances only after a successful write, so a failed write makes the
                        // next root file read the same source image again.
                        j++;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Runs on the background thread after every file is written, before onPostExecute
                // hides the progress and finishes the activity.
                activity.initImageInfoJson();

            } else if (mode == SAVING_WORKING_FILES) { // FOR WORKING FILES

                // Working-file mode. Each unfiltered working/src image is filtered and written to
                // working under the same name, replacing the thumbnail's file. The cancel flag is
                // tested before each file, so a cancel stops the loop at a file boundary.
                for (File file : listSrc) {
                    if (activity.isCancelledSavingBmpAsyncTask) {
                        return null;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    activity.oribmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    OpenCvHelper helper = new OpenCvHelper(activity, activity.oribmp);
                    helper.light(activity.mLight - 20)
                            .color(activity.mColor - 20)
                            .segmentation(activity.mBgFill);

                    Mat mat = helper.getTargetMat();
                    Bitmap bmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(mat, bmp);

                    String temppath = activity.mWorkingDir.getAbsolutePath() + "/" + file.getName();
                    File tempFile = new File(temppath);
                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(tempFile);
                        bmp.compress(Bitmap.CompressFormat.JPEG, FoldioMediaFormat.IMAGE_COMPRESS_QUALITY, fos);
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Cancellation comes from the back dialog, which expects leaving the editor, so the
         * activity finishes here instead of in the dialog.
         */
        @Override
        protected void onCancelled() {
            EditActivity activity = ref.get();
            if (activity != null) {
                activity.finish();
            }
            super.onCancelled();
        }

        /**
         * Runs on the UI thread. Final mode ends with hideProgress, which broadcasts and finishes.
         * Working mode hides the working overlay and then calls the listener, which in onCreate's
         * case builds the thumbnail strip.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            final EditActivity activity = ref.get();
            if (activity == null) {
                return;
            }
            if (mode == SAVING_FINAL_TARGETS) {
                activity.hideProgress();

            } else if (mode == SAVING_WORKING_FILES) {
                activity.hideProgressForWorking();
                if (listener != null) {
                    listener.onFinished();
                }
            }
        }
    }

    /**
     * First task of a session. It scales every image in mDir to editing size into working/src,
     * copies each result into working so the folder has content before filtering, then shows the
     * first image and renders it.
     */
    public static class CopySrcAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<EditActivity> ref;

        CopySrcAsyncTask(EditActivity c) {
            ref = new WeakReference<EditActivity>(c);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EditActivity activity = ref.get();
            if (activity == null) {
                return;
            }
            // The working overlay appears before any file is read, and the filtered-save task's
            // onPostExecute hides it later.
            activity.showProgressForWorking();
        }

        @Override
        protected void onCancelled() {
            EditActivity activity = ref.get();
            if (activity != null) {
                activity.finish();
            }
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            EditActivity activity = ref.get();
            if (activity == null) {
                return null;
            }

            // make temporary files without applying filters
            ArrayList<File> listSrc = new ArrayList<>();
            ArrayList<File> temp = new ArrayList<>();
            FileUtil.getOriginalSortedImages(activity.mDir, listSrc, temp);

            for (final File src : listSrc) {
                if(activity.isCancelledCopySrcAsyncTask) {
                    return null;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The longest side is fitted to 720 with integer arithmetic: 4000x3000 becomes
                // 720x540, 2000x3000 becomes 480x720, and a square becomes 720x720.
                Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), options);

                int targetWidth;
                int targetHeight;
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    targetWidth = EDITING_BASE_SIZE;
                    targetHeight = bitmap.getHeight() * EDITING_BASE_SIZE / bitmap.getWidth();
                } else if (bitmap.getWidth() < bitmap.getHeight()) {
                    targetWidth = bitmap.getWidth() * EDITING_BASE_SIZE / bitmap.getHeight();
                    targetHeight = EDITING_BASE_SIZE;
                } else {
                    targetWidth = EDITING_BASE_SIZE;
                    targetHeight = EDITING_BASE_SIZE;
                }

                // Resizing original images to fit into 720x720
                Bitmap resizedBitmap = JBitmapUtil.resizeBitmap(bitmap, targetWidth, targetHeight);

                // Remove the previous file, re-create the same name
                String tempSrcPath = activity.mWorkingSrcDir + "/" + src.getName();
                // Keeps the source file name, so working/src, working and working/radar files
                // match by name across all steps.
                File temp2 = new File(tempSrcPath);
                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(temp2);
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, FoldioMediaFormat.IMAGE_COMPRESS_QUALITY, fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String src_temp = temp2.getAbsolutePath();
                String dst_temp = activity.mWorkingDir.getAbsolutePath() + "/" + src.getName();

                // Points mFirstFile at the editing copy of 1.jpg; onPostExecute replaces it with
                // the first sorted entry.
                if (src.getName().equals("1.jpg")) {
                    activity.mFirstFile = new File(src_temp);
                }
                try {
                    activity.filecopy(src_temp, dst_temp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            EditActivity activity = ref.get();
            if (activity == null) {
                return;
            }

            // Sort the temp images and put the first file to mFirstFile
            activity.mListSources = new ArrayList<>();
            ArrayList<File> temp = new ArrayList<>();
            FileUtil.getOriginalSortedImages(activity.mWorkingSrcDir, activity.mListSources, temp);
            // get(0) requires at least one image in working/src, which holds when mDir contained
            // images.
            activity.mFirstFile = activity.mListSources.get(0);

            // No thumbnail exists yet, so getCurrentBitmap decodes mFirstFile and its size becomes
            // bmpWidth and bmpHeight.
            Bitmap editorBitmap = activity.getCurrentBitmap();
            activity.bmpWidth = editorBitmap.getWidth();
            activity.bmpHeight = editorBitmap.getHeight();

            // Once Glide has set the first image as mDisplay's drawable, applyFilters passes its
            // null check and renders the slider values restored in onCreate.
            activity.mGlideRequestManager
                    .load(activity.mListSources.get(0))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            activity.mDisplay.setImageDrawable(resource);
                            activity.applyFilters();
                        }
                    });
        }
    }

    /**
     * Prepares radar mode. It copies the current filtered working copies into working/radar,
     * computes the sequence's center from them, stores it in centerXY, and then, on the UI thread,
     * gives the overlay control the radar folders and the overlay image with that center.
     */
    public static class LoadRadarAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<EditActivity> ref;

        LoadRadarAsyncTask(EditActivity c) {
            ref = new WeakReference<EditActivity>(c);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EditActivity activity = ref.get();
            if (activity == null) {
                return;
            }

            activity.showProgressForWorking();
        }

        @Override
        protected Void doInBackground(Void... params) {
            EditActivity activity = ref.get();
            if (activity == null) {
                return null;
            }

            final ArrayList<File> listSrc = new ArrayList<>();
            ArrayList<File> temp2 = new ArrayList<>();
            // Lists working, not working/src, so radar processing sees the images with the current
            // filters applied.
            FileUtil.getOriginalSortedImages(activity.mWorkingDir, listSrc, temp2);

            for (File file : listSrc) {
                if(activity.isCancelledLoadRadarAsyncTask) {
                    return null;
                }
                String src = file.getAbsolutePath();
                String dst = activity.mRadarOriginalDir.getAbsolutePath() + "/" + file.getName();

                try {
                    activity.filecopy(src, dst);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            OpenCvHelper opencvhelper = new OpenCvHelper();
            // The returned center is in editing-scale coordinates and is read by index 0 and 1
            // below. It is assigned to the activity from this background thread.
            final int[] centerXY = opencvhelper.radar(listSrc.size(),
                    activity.mRadarOriginalDir.getAbsolutePath(),
                    activity.mWorkingDir.getAbsolutePath() + "/",
                    false);
            activity.centerXY = centerXY;

            String radarImagePath = activity.mWorkingDir.getAbsolutePath() + "/radarOverlay.png";
            final File f = new File(radarImagePath);
            // OverlayControl is a view, so it is updated on the UI thread. The runnable is posted,
            // so it may run after onPostExecute has hidden the overlay.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.mOverlayImageView.setRadar(listSrc.size(),
                            activity.mRadarOriginalDir.getAbsolutePath(),
                            activity.mWorkingDir.getAbsolutePath() + "/");
                    activity.mOverlayImageView.setImage(f, centerXY[0], centerXY[1], activity.mDisplay);
                }
            });

            return null;
        }

        @Override
        protected void onCancelled() {
            // Cancelled only from the back dialog, so the activity finishes here.
            EditActivity activity = ref.get();
            if (activity != null) {
                activity.finish();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            EditActivity activity = ref.get();
            if (activity == null) {
                return;
            }

            activity.hideProgressForWorking();
        }
    }

    /**
     * Called on the UI thread from SavingBmpAsyncTask.onPostExecute, after the working overlay is
     * hidden, only in working-file mode.
     */
    public interface SavingBmpEventListener {
        void onFinished();
    }

    /*
    acknowledgment callback we need for openCV
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    Log.i(EditActivity.this.TAG, "OpenCV loaded successfully");
                    // Load native libs after ok
                    System.loadLibrary("opencv_java3");
                    System.loadLibrary("mixed_sample");
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }

        }
    };

    /**
     * Listens for three in-app actions. RECEIVER_NOT_EXPORTED keeps other apps from delivering
     * them. Trial flags are read when each broadcast arrives, so the current preference decides
     * the branch.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralevik.foldio360.BROADCAST_SELECT_EDIT_BGFILL");
        filter.addAction("com.dralevik.foldio360.BROADCAST_SELECT_EDIT_RADAR");
        filter.addAction("com.dralevik.foldio360.BROADCAST_SELECT_RADAR_CENTER_XY");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isTrialModeOfBgFill = PrefUtil.getBoolean(EditActivity.this, IS_TRIAL_MODE_OF_BGFILL_FOR_EDIT, false);
                boolean isTrialModeOfRadar = PrefUtil.getBoolean(EditActivity.this, IS_TRIAL_MODE_OF_RADAR_FOR_EDIT, false);

                // With the background fill trial on, the fill menu opens. Otherwise the fill
                // resets to 0 and only the displayed image is redrawn; the working copies keep
                // their old fill until the next working re-render.
                if (intent.getAction().equals("com.dralevik.foldio360.BROADCAST_SELECT_EDIT_BGFILL")) {

                    if (isTrialModeOfBgFill) {
                        initMenus();
                        View bgFillMenu = findViewById(R.id.adj_bg_fill);
                        selectBgFill(bgFillMenu);
                    } else {
                        // Not in trial mode: reset the background fill
                        mBgFill = 0;
                        mSeekBarBgFill.setProgress(mBgFill);
                        applyFilters();
                    }
                } else if (intent.getAction().equals("com.dralevik.foldio360.BROADCAST_SELECT_EDIT_RADAR")) {

                    // With the radar trial on, the radar menu opens and a new radar pass starts.
                    // Otherwise an applied relocation is dropped, and the display and working
                    // copies are re-rendered without it.
                    if (isTrialModeOfRadar) {
                        View radarMenu = findViewById(R.id.adj_radar);
                        initMenus();
                        selectRadar(radarMenu);
                    } else if (isApplyingRadar) {
                        // Not in trial mode: drop the applied relocation and re-render
                        isApplyingRadar = false;
                        showProgressForWorking();
                        applyFilters();
                        saveFilterAppliedWorkingImagesWithoutInitScrollView();
                    }
                } else if (intent.getAction().equals("com.dralevik.foldio360.BROADCAST_SELECT_RADAR_CENTER_XY")) {
                    // Replaces the editing-scale center with the broadcast "xy" pair, which the
                    // next final save scales to full size.
                    centerXY = intent.getIntArrayExtra("xy");
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Passes each result on to every non-null fragment held by the support fragment manager, such
     * as a shown PurchaseDialogFragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forward the result to the attached fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the single registration made in onCreate through initBroadcastReceiver.
        unregisterReceiver(mReceiver);
    }
}
