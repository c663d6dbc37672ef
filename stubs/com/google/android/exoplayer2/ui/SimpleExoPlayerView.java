// Stand-in for ExoPlayer's SimpleExoPlayerView (com.google.android.exoplayer2.ui): a type only,
// declared by DisplayVideoExoPlayerActivity and never used.
package com.google.android.exoplayer2.ui;

public class SimpleExoPlayerView {
}
