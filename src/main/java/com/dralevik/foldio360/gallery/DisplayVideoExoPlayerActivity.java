/*
 * Sets up a second video screen on the same activity_video_viewer layout. onCreate only inflates
 * the layout, and the click, strip and delete methods have empty bodies. export() runs
 * ExportAsyncTask on mDir and opens the export chooser for the resulting output directory.
 */
package com.dralevik.foldio360.gallery;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.dralevik.foldio360.R;
import com.dralevik.foldio360.gallery.gallery.ThumbScrollView;
import com.dralevik.foldio360.mediaprocessing.ExportAsyncTask;
import com.dralevik.foldio360.mediaprocessing.OnExportListener;
import com.dralevik.foldio360.util.GoTo;

import java.io.File;
import java.util.ArrayList;

public class DisplayVideoExoPlayerActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = DisplayVideoExoPlayerActivity.class.getSimpleName();

    private int DEVICE_WIDTH;

    private ThumbScrollView mScrollView;

    private LinearLayout mContainer;

    private SimpleExoPlayerView simpleExoPlayerView;
    private SimpleExoPlayer player;
    private ImageView mPlayBtn;

    private File mDir;

    private ExoPlayer.EventListener exoPlayerEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);
    }

    @Override
    public void onClick(View v) {
    }

    private void export() {
        // The chooser opens from the listener with the directory the task reports, not with mDir
        // itself.
        new ExportAsyncTask(this, mDir, new OnExportListener() {
            @Override
            public void onExportFinished(File outputDir) {
                GoTo.ExportChooser(DisplayVideoExoPlayerActivity.this, outputDir);
            }
        }).execute();
    }

    private void initScrollView(ArrayList<File> files, MediaPlayer mp) {
    }

    private void showDeleteConfirmDialog() {
    }

}
