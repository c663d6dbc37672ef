/*
 * Checks and requests runtime permissions through the AndroidX compat helpers, and holds request
 * codes for callers to match in result callbacks.
 */
package com.dralevik.foldio360.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    public static final int START_IMAGE_CHOOSER = 101;
    public static final int READ_EXTERNAL_PERM_FOR_IMAGE = 100;

    public static boolean hasPermission(Context context, String permission) {
        // A null permission counts as not granted instead of reaching the platform check.
        if (permission == null) return false;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    public static void requestReadExternalPermission(Activity activity, int requestCode){
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Both branches only log. The request below is made either way, so the rationale check
        // changes nothing the user sees.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Log.d("xy.dev", "a");
        } else { // 최초 권한 요청 또는 사용자가 "다시 묻지 않음" 사용자가 체크 한 경우
            Log.d("xy.dev", "b");
        }
        // 권한 요청
        ActivityCompat.requestPermissions(activity,new String[]{permission},requestCode);
    }
}
