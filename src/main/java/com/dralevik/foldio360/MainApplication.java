/*
 * Sets up two things when the process starts: a static reference to the application context, and
 * one EventBus instance that the rest of the app reaches through getEventBus.
 */
package com.dralevik.foldio360;

import android.app.Application;
import android.content.Context;

import de.greenrobot.event.EventBus;

public class MainApplication extends Application {
    private static Context context;
    private EventBus mEventBus;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // A private bus rather than EventBus.getDefault(), so only subscribers registered on this
        // instance receive its posts.
        mEventBus = new EventBus();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MainApplication getContext() {
        return (MainApplication)context;
    }

    public EventBus getEventBus() {
        return mEventBus;
    }
}
