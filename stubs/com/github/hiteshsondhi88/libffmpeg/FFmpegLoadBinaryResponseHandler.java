// Stand-in for the FFmpeg-Android library (com.github.hiteshsondhi88.libffmpeg): the type of
// FFmpeg.loadBinary's handler; callers pass null, so none of its callbacks is used.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {
}
