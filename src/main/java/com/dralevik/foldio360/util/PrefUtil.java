/*
 * Reads and writes typed values in one private SharedPreferences file, reopening it on every call.
 * Focus mode is the one setting with its own accessors, defaulting to "auto" when unset.
 */
package com.dralevik.foldio360.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PrefUtil {
    /**
     * Every method uses this one file name, so a key written by any put method is visible to every
     * get method.
     */
    private static String SCHEME = "pref_foldio360";

    public static String KEY_FOCUS_MODE = "key_focus_mode";

    /**
     * Has the same effect as putString. commit writes synchronously on the calling thread, and its
     * success result is dropped.
     */
    public static void putPreference(Context c, String key, String value) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null when the key is absent, the same as getString.
     */
    public static String getPreference(Context c, String key) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * dftValue comes back only when the key is missing. A key stored under another type makes the
     * typed getters throw ClassCastException.
     */
    public static boolean getBoolean(Context c, String key, boolean dftValue) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, dftValue);
    }

    public static void putBoolean(Context c, String key, boolean value) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences pref = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(Context context, String key, long dftValue) {
        SharedPreferences pref = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        return pref.getLong(key, dftValue);
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences pref = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static float getFloat(Context context, String key, float dftValue) {
        SharedPreferences pref = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        return pref.getFloat(key, dftValue);
    }


    public static void putInt(Context c, String key, int value) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(Context c, String key, int dftValue) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        return pref.getInt(key, dftValue);
    }

    public static void putString(Context c, String key, String value) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context c, String key) {
        SharedPreferences pref = c.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
        return pref.getString(key, null);
    }

    /**
     * Null means the key was never set, so "auto" serves as the default.
     */
    public static String getFocusMode(Context c) {
        String mode = getString(c, KEY_FOCUS_MODE);
        if (mode == null) {
            return "auto";
        }

        return mode;
    }

    public static void setFocusMode(Context c, String focusMode) {
        // A null context or a null or empty mode is ignored, so the stored mode can never be
        // cleared through here.
        if (c == null || TextUtils.isEmpty(focusMode)) return;

        putString(c, KEY_FOCUS_MODE, focusMode);
    }
}
