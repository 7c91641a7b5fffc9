package com.mivorio.dev137436.app336144;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a cache map and registers it under that name
 * (AudioCacheService.putCache): AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, each
 * carrying the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
        String result = "LOADED";
        try {
            // A map with no delete listener, filled only from the file.
            final AudioCacheMap cache = new AudioCacheMap(null);
            cache.load(this, filename);
            // Registered only after a complete read, so a failed read leaves any registered map as
            // it was.
            AudioCacheService.putCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on every outcome.
        AudioCacheSaver.broadcastResult(this, "AudioCacheLoader.broadcast." + result, intent);
    }
}
