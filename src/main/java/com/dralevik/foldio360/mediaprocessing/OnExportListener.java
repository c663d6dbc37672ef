/*
 * Callback contract that receives the file produced by an export.
 */
package com.dralevik.foldio360.mediaprocessing;

import java.io.File;

public interface OnExportListener {
    void onExportFinished(File exportedFile);
}
