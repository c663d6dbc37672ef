/*
 * Overlay image view that sits over a display image and can re-center itself on a chosen point.
 * setImage loads the overlay through Glide without caching and records the center point once the
 * load completes. It also decodes the file to learn the bitmap's pixel size. autoRelocate shifts
 * the view so that center lands at the view's middle, then runs an OpenCV radar step in the
 * background and reloads 1.jpg from the working directory into the display. The radar inputs and
 * working directory are static, so they are shared by all instances, and they must be set before
 * autoRelocate.
 */
package com.dralevik.foldio360.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dralevik.foldio360.util.OpenCvHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class OverlayControl extends AppCompatImageView {
    private final String TAG = OverlayControl.class.getSimpleName();
    int x;
    int y;
    /**
     * Center point in overlay bitmap pixels, assigned only when Glide finishes loading the image.
     */
    int autoCenterX;
    int autoCenterY;
    int nextCenterX;
    int nextCenterY;
    /**
     * Static so the static RadarAutoRelocateAsyncTask can read them; the last setter call wins for
     * every instance.
     */
    static int numImg;
    static String path;
    static String radarPath;
    static File mWorkingDir;
    EditActivity editActivity;
    Context mContext;
    ImageView mDisplay;
    RequestManager mGlideRequestManager;
    /**
     * Pixel size of the decoded overlay file, used to scale the center point to view coordinates.
     */
    int overlayBitmapWidth;
    int overlayBitmapHeight;

    public OverlayControl(Context context) {
        super(context);
        mContext = context;
        // Glide requests are bound to the given context's lifecycle.
        mGlideRequestManager = Glide.with(context);
    }

    public OverlayControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mGlideRequestManager = Glide.with(context);
    }

    public void setWorkingDir(File workingDir) {
        mWorkingDir = workingDir;
    }

    public void setEditActivity(EditActivity editActivity){
        this.editActivity = editActivity;
    }

    public void setXY(int x, int y) {
        setX(x);
        setY(y);
    }

    /**
     * The position resets to 0,0 at once, but the center fields update only in the asynchronous
     * Glide callback. Until that callback runs, autoRelocate uses the previous center values. The
     * file is also fully decoded synchronously on the calling thread just to read its size.
     * mDisplay is set last, which is what enables autoRelocate.
     */
    public void setImage(File file, final int centerX, final int centerY, final ImageView display) {
        setXY(0, 0);

        final ImageView imageView = this;
        mGlideRequestManager
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        imageView.setImageDrawable(resource);
                        // Raises this view above its siblings so the overlay draws on top of the
                        // display.
                        imageView.bringToFront();
                        autoCenterX = centerX;
                        autoCenterY = centerY;
                        nextCenterX = centerX;
                        nextCenterY = centerY;
                    }
                });
        Bitmap bitmap = getOverlayBitmap(file);
        overlayBitmapWidth = bitmap.getWidth();
        overlayBitmapHeight = bitmap.getHeight();
        mDisplay = display;
    }

    /**
     * Full ARGB_8888 decode of the file; BitmapFactory returns null when the file cannot be
     * decoded.
     */
    public Bitmap getOverlayBitmap(File file){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Stores the radar inputs statically for the background task.
     */
    public void setRadar(int numImg, String path,String radarPath) {
        OverlayControl.numImg = numImg;
        OverlayControl.path = path;
        OverlayControl.radarPath = radarPath;
    }

    public void autoRelocate() {
        // Nothing to relocate until setImage has handed over the overlay and the display.
        if (mDisplay == null) return;

        // Maps the bitmap-space center to view space. With a width of 1000, a bitmap width of 2000
        // and autoCenterX 1500, newX is 750 and oldX is 500. The view then moves by -250, which
        // puts that point at the view's center.
        float newX = ((float) getWidth() * autoCenterX) / overlayBitmapWidth;
        float newY = ((float) getHeight() * autoCenterY) / overlayBitmapHeight;
        float oldX = (float) getWidth() / 2;
        float oldY = (float) getHeight() / 2;
        setXY(x + (int) (oldX - newX), y + (int) (oldY - newY));

        // A new task runs on each call, since an AsyncTask can execute only once.
        RadarAutoRelocateAsyncTask radarAutoRelocateAsyncTask = new RadarAutoRelocateAsyncTask(editActivity, mDisplay, mGlideRequestManager);
        radarAutoRelocateAsyncTask.execute();

    }

    /**
     * Static and holding only weak references, so a running task does not keep the activity or
     * display alive.
     */
    public static class RadarAutoRelocateAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<EditActivity> ref;
        private final WeakReference<ImageView> refDisplay;

        RequestManager glideRequestManager;
        RadarAutoRelocateAsyncTask(EditActivity activity, ImageView display, RequestManager glideRequestManager) {
            super();
            this.refDisplay = new WeakReference<>(display);
            this.ref = new WeakReference<>(activity);
            this.glideRequestManager = glideRequestManager;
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
        protected Void doInBackground(Void... voids) {

            final ImageView display = refDisplay.get();
            OpenCvHelper opcv = new OpenCvHelper();
            opcv.radarWithCenter(numImg, path, radarPath);
            // The display may have been collected with its screen; there is then nothing to reload.
            if (display != null) display.post(new Runnable() {
                @Override
                public void run() {
                    // Reads 1.jpg from the static working directory, uncached so the freshly
                    // written result is shown.
                    glideRequestManager
                            .load(mWorkingDir.getAbsolutePath() + "/1.jpg")
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(new SimpleTarget<GlideDrawable>() {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                    display.setImageDrawable(resource);
                                }
                                });
                }
            });

            return null;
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
}
