// Stand-in for ExoPlayer's player interface (com.google.android.exoplayer2): no served version
// still has SimpleExoPlayerView, so only the types DisplayVideoExoPlayerActivity declares exist.
package com.google.android.exoplayer2;

public interface ExoPlayer {

    interface EventListener {
    }
}
