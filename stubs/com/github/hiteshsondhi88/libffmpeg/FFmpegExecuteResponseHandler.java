// Stand-in for the FFmpeg-Android library (com.github.hiteshsondhi88.libffmpeg): callbacks of one
// ffmpeg run (see FFmpeg).
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler extends ResponseHandler {
    void onSuccess(String message);

    void onProgress(String message);

    void onFailure(String message);
}
