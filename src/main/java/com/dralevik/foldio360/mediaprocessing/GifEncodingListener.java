/*
 * Callbacks for GIF encoding: progress steps against a maximum, then the finished file.
 */
package com.dralevik.foldio360.mediaprocessing;

import java.io.File;

public interface GifEncodingListener  {
    public void onEncode(int progress, int max);
    public void onEncodingFinished(File result);
}
