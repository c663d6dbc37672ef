package com.dralevik.foldio360.mediaprocessing;

/**
 * Zip progress: ZipManager calls it once per file added, with (files done, total files).
 */
public interface ZipListener {
    public void onEncode(int progress, int max);
}
