// Stand-in for ExoPlayer's SimpleExoPlayer (com.google.android.exoplayer2): a type only, declared
// by DisplayVideoExoPlayerActivity and never used.
package com.google.android.exoplayer2;

public class SimpleExoPlayer implements ExoPlayer {
}
