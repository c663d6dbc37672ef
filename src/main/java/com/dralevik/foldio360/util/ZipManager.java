/*
 * Packs files into one zip at destPath, either flat or each under a given folder name. Each file
 * streams through a fixed-size buffer, and progress is reported after each entry; both methods
 * return the zip File on success.
 */
package com.dralevik.foldio360.util;

import android.util.Log;

import com.dralevik.foldio360.mediaprocessing.ZipListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    private final String TAG = ZipManager.class.getSimpleName();
    private final int BUF_SIZE = 4096;

    public ZipManager() { }

    /**
     * Entries are named by file name only, so two files with the same name cause a ZipException.
     * On any I/O error the caller gets null, not the partial zip.
     */
    public File zipFiles(File[] target, String destPath, ZipListener listener) {
        File zip = new File(destPath);
        // mkdir creates only the last folder, so a missing grandparent makes the output stream
        // below fail and the method return null.
        File parent = new File(zip.getParent());
        if(!parent.exists()) {
            parent.mkdir();
        }

        try {
            FileOutputStream         fos = null;
            ZipOutputStream          zos = null;
            FileInputStream         fis = null;

            fos = new FileOutputStream(zip);
            zos = new ZipOutputStream(fos);

            // An empty array yields a zip with no entries and no listener calls.
            for(int i = 0; i < target.length; i++) {
                byte[] buf = new byte[BUF_SIZE];

                fis = new FileInputStream(target[i]);

                zos.putNextEntry(new ZipEntry(target[i].getName()));

                int len;
                // read returns -1 at end of file, ending the copy, and each pass writes only the
                // len bytes actually read.
                while((len = fis.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }

                zos.closeEntry();
                fis.close();
                // Reports the count done so far, so three files give (1, 3), (2, 3), (3, 3).
                if(listener != null)
                    listener.onEncode(i+1, target.length);
            }
            // Closing the zip stream writes the zip's trailing directory and closes fos; the file
            // is a valid zip only after this runs.
            zos.close();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }

        return zip;
    }

    /**
     * dirName is read in step with target, so it needs at least as many elements. Each entry
     * becomes "dir/name". On any I/O error the caller gets null.
     */
    public File zipMultipleDirs(File[] target, String[] dirName, String destPath, ZipListener listener) {
        File zip = new File(destPath);
        File parent = new File(zip.getParent());
        // As in zipFiles, only one missing folder level is created.
        if(!parent.exists()) {
            parent.mkdir();
        }

        try {
            FileOutputStream         fos = null;
            ZipOutputStream          zos = null;
            FileInputStream         fis = null;

            fos = new FileOutputStream(zip);
            zos = new ZipOutputStream(fos);

            for(int i = 0; i < target.length; i++) {
                byte[] buf = new byte[BUF_SIZE];

                fis = new FileInputStream(target[i]);

                // Entries that share both folder and file name still collide with a ZipException.
                zos.putNextEntry(new ZipEntry(dirName[i] + "/" + target[i].getName()));

                int len;
                while((len = fis.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }

                zos.closeEntry();
                fis.close();
                if(listener != null)
                    listener.onEncode(i+1, target.length);
            }
            zos.close();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }

        return zip;
    }

}
