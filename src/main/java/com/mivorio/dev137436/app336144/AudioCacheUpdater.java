package com.mivorio.dev137436.app336144;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED records KEY as cached at PATH in the cache of AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file) and saves that file:
 * AudioCacheUpdater.broadcast.SAVED, or ERROR, each carrying the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground under the same notification id as AudioCacheSaver.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored, with no broadcast.
        if (!"com.mivorio.dev137436.app336144.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.PATH");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so whoever holds it sees the item too.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // Otherwise the file's map is used, and it is not registered.
                cache = new AudioCacheMap(null);
                try {
                    cache.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the item starts a new one.
                }
            }
            cache.setPath(key, path);
            cache.setCached(key, true);
            // Writes the whole map back, replacing the file.
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcastResult(this, "AudioCacheUpdater.broadcast." + result, intent);
    }
}
