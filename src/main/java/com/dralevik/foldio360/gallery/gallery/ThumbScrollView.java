package com.dralevik.foldio360.gallery.gallery;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.dralevik.foldio360.gallery.DisplayVideoActivity;
import com.dralevik.foldio360.util.UiHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Horizontal strip of thumbnails, one per file in mListFile and each ITEM_WIDTH wide. The scroll
 * position picks the nearest file, and when a VideoView and MediaPlayer are attached, that file's
 * number picks a video time.
 */
public class ThumbScrollView extends HorizontalScrollView {
    private final String TAG = ThumbScrollView.class.getSimpleName();

    private MediaPlayer mMediaPlayer;
    private VideoView mVideoView;
    private DisplayVideoActivity mActivity;
    private boolean mPausedByDrag = false;

    private ArrayList<ThumbImageView> mListImageView;

    private int ITEM_WIDTH;
    private int CENTER;

    private int mCurrentX = 0;
    private ImageView mImageView;
    private boolean mEnableSeekByThumb;
    private File mCurrentFile;
    private ArrayList<File> mListFile;
    private boolean mIsFling;
    private Target<GlideDrawable> mImageLoad;

    public ThumbScrollView(Context context) {
        super(context);
        init();
    }

    public ThumbScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThumbScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /*
        Initialize variables
     */

    public void init() {
        mListImageView = new ArrayList<>();
        ITEM_WIDTH = UiHelper.dpToPx(46);
        CENTER = ITEM_WIDTH;
    }

    /*
        Save ThumbImageViews according to indices
     */
    public void registerScrollChangeListener(ThumbImageView view) {
        mListImageView.add(view);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // set current scroll position:
        mCurrentX = l;
        showImage(l);


        // conditions of reaching fling end
        if (mIsFling && Math.abs(l - oldl) < 2) {
            onScrollFinished(l);
            mIsFling = false;

            if(mMediaPlayer != null && !mMediaPlayer.isPlaying() && mPausedByDrag) {
                seekTo();
                mActivity.play();
                mPausedByDrag = false;
            }
        }
    }

    /*
        Show the image according to scroll position
     */
    public void showImage(int x) {
        // if playing video and video view is connected
        // do not show image
        if (mVideoView != null && mVideoView.isPlaying()) return;

        File targetFile = getNearestFile(x);

        if (targetFile == null) return;

        // Reference comparison against the File held in mListFile, so Glide loads again only when
        // the nearest thumbnail changes.
        if (mCurrentFile == targetFile) return;

        // load targetFile in image view
        if(mImageView != null) {
            if (mImageView.getVisibility() != VISIBLE) {
                mImageView.setVisibility(VISIBLE);
            }
            // Memory and disk caching are off, so each change decodes the file again. A load still
            // running for an earlier thumbnail is cleared, so it cannot land after this one.
            if (mImageLoad != null) Glide.clear(mImageLoad);
            mImageLoad = Glide.with(getContext()).load(targetFile)
                    .dontAnimate().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            mImageView.setImageDrawable(resource);
                        }
                    });
        }

        // if video is connected
        // seek to the position of target file
        if(connectedWithVideo()) {   // seek to position
            // The name must hold "-N." where N is a 1-based second count, and the first '.' must
            // come after N. For example "img-5.jpg" gives index 5 and a seek to 4000 ms. A part
            // that is not a number makes Integer.valueOf throw.
            int fileIndex = targetFile.getName().indexOf('-');
            int extIndex = targetFile.getName().indexOf('.');
            int index = Integer.valueOf(targetFile.getName().substring(fileIndex+1, extIndex));
            int seekPosition = (index - 1) * 1000;   //ms

            // seek video for every image change
            if (!mMediaPlayer.isPlaying())
                mVideoView.seekTo(seekPosition);
        }

        mCurrentFile = targetFile;
    }

    /**
     * Seeks the player to the current scroll file's time whether or not it is playing.
     */
    public void seekTo() {
        if(mVideoView == null) return;
        if(mMediaPlayer == null) return;

        File targetFile = getNearestFile(mCurrentX);

        if (targetFile == null) return;

        int fileIndex = targetFile.getName().indexOf('-');
        int extIndex = targetFile.getName().indexOf('.');
        int index = Integer.valueOf(targetFile.getName().substring(fileIndex+1, extIndex));
        int seekPosition = (index - 1) * 1000;   //ms

        // also seek when the thumb bar is dragged while the video isn't playing
        mMediaPlayer.seekTo(seekPosition);
    }


    public File getCurrentFile() {
        return mCurrentFile;
    }

    private File getNearestFile(int x) {
        // Rounds to the nearest item. With ITEM_WIDTH at 46 px, x=70 gives 1 with remainder 24,
        // which is more than 23, so the index is 2. An index past the end of the list returns
        // null.
        int index = x / ITEM_WIDTH;

        if(x % ITEM_WIDTH > ITEM_WIDTH / 2) {
            index += 1;
        }
        // get the file of the thumbnail nearest to the scroller position
        if (index >=  mListFile.size()) return null;

        return mListFile.get(index);
    }


    private int getCurrentIndex(int x) {
        int index = x / ITEM_WIDTH;

        if(x % ITEM_WIDTH > ITEM_WIDTH / 2) index += 1;

        if (index >=  mListFile.size()) return index;
        else return -1;
    }

    /**
     * Must run before any scrolling, because getNearestFile reads mListFile. The video fields keep
     * whatever they held before.
     */
    public void prepareDisplay(ImageView imageView, ArrayList<File> listFile) {
        mImageView = imageView;
        mListFile = listFile;
    }

    /**
     * mActivity is used whenever mMediaPlayer is non-null, so an activity must be passed together
     * with a player.
     */
    public void prepareDisplay(ImageView imageView, VideoView videoView, ArrayList<File> listFile,
                               MediaPlayer mediaPlayer, DisplayVideoActivity activity) {
        mImageView = imageView;
        mVideoView = videoView;
        mListFile = listFile;
        mMediaPlayer = mediaPlayer;
        mActivity = activity;
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        mIsFling = true;
    }

    private void onScrollFinished(int x) {
        // get index nearest to scrollX / ITEM_WIDTH
        int index = x / ITEM_WIDTH;
        int target = index * ITEM_WIDTH;

        if (x % ITEM_WIDTH > ITEM_WIDTH / 2) {
            index += 1;
            target = index * ITEM_WIDTH;
        }

        // snapping to center
        final int finalTarget = target;
        // Posted to the current thread's queue, so the snap starts after the running scroll or
        // touch callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(finalTarget, 0);

                // if video is connected update time
                if(mMediaPlayer != null) {
                    mActivity.updateTimeString();
                }
            }
        });
    }

    public void scrollToCenter(View view) {
        // Scrolls so the view's center sits CENTER px, one item width, from the left edge.
        smoothScrollTo(view.getLeft() - CENTER + (view.getWidth() / 2), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seek and show relative image when drag the thumb scroller view
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // if dragged, pause playing video
            if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // This records that dragging caused the pause, so only that pause is undone on
                // release or at fling end.
                mPausedByDrag = true;
            }

            // seek and update time display
            if(mMediaPlayer != null) {
                seekTo();
                mActivity.updateTimeString();
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // check and snap when scroll finished
            // if paused by dragging, start playing again
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!mIsFling) {
                        onScrollFinished(getScrollX());
                        mIsFling = false;
                    }
                    if(!mIsFling && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                        if(mPausedByDrag) {
                            mActivity.play();
                            mPausedByDrag = false;
                        }
                    }
                }
            }, 200);
        }


        return super.onTouchEvent(ev);
    }

    private boolean connectedWithVideo() {
        return mVideoView != null && mMediaPlayer != null;
    }

    public void setEnableSeekByThumb(boolean b) {
        mEnableSeekByThumb = b;
    }
}
