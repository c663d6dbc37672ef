// Stand-in for the FFmpeg-Android library (com.github.hiteshsondhi88.libffmpeg): callbacks of
// FFmpeg.loadBinary.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {
    void onFailure();

    void onSuccess();
}
