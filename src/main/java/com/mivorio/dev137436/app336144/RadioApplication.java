package com.mivorio.dev137436.app336144;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkUtils,
 * AudioCacheMap).
 */
public class RadioApplication extends Application {
    /**
     * Null until onCreate runs; NetworkUtils and AudioCacheMap.getDirectory need it set.
     */
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
