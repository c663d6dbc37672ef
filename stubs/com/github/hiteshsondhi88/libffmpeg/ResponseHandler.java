// Stand-in for the FFmpeg-Android library (com.github.hiteshsondhi88.libffmpeg): its Android-only
// binary does not run here; FFmpeg runs Debian's ffmpeg. Callbacks common to every command.
package com.github.hiteshsondhi88.libffmpeg;

public interface ResponseHandler {
    void onStart();

    void onFinish();
}
