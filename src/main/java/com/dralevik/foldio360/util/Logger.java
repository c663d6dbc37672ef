package com.dralevik.foldio360.util;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Logs a service call and its response; a null response means the call failed.
 */
public class Logger {
    private static final String TAG = "FoldioService";

    public static void d(Call<?> call, Response<?> response) {
        String request = call.request().method() + " " + call.request().url();
        if (response == null) {
            Log.d(TAG, request + " -> failed");
        } else {
            Log.d(TAG, request + " -> " + response.code() + " " + response.body());
        }
    }
}
