/*
 * Broadcasts app events as string maps on the application event bus. The "event" key names each
 * one, so subscribers can tell them apart.
 */
package com.dralevik.foldio360.util;

import com.dralevik.foldio360.MainApplication;

import java.util.HashMap;

public class Propagate {

    public static void foldioDirDeleted(String dirPath) {
        // propagate event
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "foldioDirDeleted");
        params.put("dirPath", dirPath);
        MainApplication.getContext().getEventBus().post(params);
    }

    public static void postCompleted() {
        // propagate event
        HashMap<String, String> params = new HashMap<>();
        params.put("event", "postCompleted");
        MainApplication.getContext().getEventBus().post(params);
    }
}
