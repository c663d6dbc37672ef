package com.dralevik.foldio360.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dralevik.foldio360.editor.EditActivity;
import com.dralevik.foldio360.gallery.gallery.GalleryModel;
import com.dralevik.foldio360.post.PostActivity;
import com.dralevik.foldio360.post.PostMultipleActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen navigation and the share choosers. Shared files go out through the app's FileProvider,
 * whose authority the manifest declares with the same literal.
 */
public class GoTo {

    public static final String FILE_PROVIDER_AUTHORITY = "com.dralevik.foldio360.fileprovider";

    /**
     * EditActivity reads "dir" as a path String.
     */
    public static void Edit(Activity activity, File dir) {
        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra("dir", dir.getAbsolutePath());
        activity.startActivity(intent);
    }

    /**
     * PostActivity reads "dir" as a Serializable File and "from" as the caller's name.
     */
    public static void Post(Activity activity, String from, File dir) {
        Intent intent = new Intent(activity, PostActivity.class);
        intent.putExtra("dir", dir);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    /**
     * PostMultipleActivity reads "dir" as the Serializable list of selected items.
     */
    public static void PostMultiple(Activity activity, String from, ArrayList<GalleryModel> items) {
        Intent intent = new Intent(activity, PostMultipleActivity.class);
        intent.putExtra("dir", items);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    /**
     * Shares an exported zip. A null file (nothing was exported) opens nothing.
     */
    public static void ExportChooser(Activity activity, File zip) {
        shareFile(activity, zip, "application/zip");
    }

    public static void ExportSingleShotChooser(Activity activity, File jpg) {
        shareFile(activity, jpg, "image/jpeg");
    }

    public static void ExportVideoChooser(Activity activity, File mp4) {
        shareFile(activity, mp4, "video/mp4");
    }

    public static void ExportShareUrlChooser(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void WebViewActivity(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, title);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        activity.startActivity(intent);
    }

    private static void shareFile(Activity activity, File file, String mimeType) {
        if (file == null) return;
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
