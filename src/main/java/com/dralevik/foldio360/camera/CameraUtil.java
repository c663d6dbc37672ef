package com.dralevik.foldio360.camera;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where captures live and how their folders are named. A capture folder is named by the time it
 * was taken in SAVING_DIR_SDF (digits only, so names sort as numbers).
 */
public class CameraUtil {

    public static final SimpleDateFormat SAVING_DIR_SDF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    public static final SimpleDateFormat DISPLAYING_SDF = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US);

    private static final String FOLDIO_DIR = "Foldio360";

    /**
     * Root of the capture folders, in the app's private storage; made when missing.
     */
    public static File getFoldioDir(Context context) {
        File dir = new File(context.getFilesDir(), FOLDIO_DIR);
        dir.mkdirs();
        return dir;
    }

    /**
     * A new folder, named by the current time, under the public Pictures/Foldio360.
     */
    public static File getDirToPublicSave() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + FOLDIO_DIR);
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }
}
