package com.mivorio.dev137436.app336144;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name: AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    static void startForeground(final IntentService service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            if (cache == null) throw new IOException("No cache registered as " + filename);
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.mivorio.dev137436.app336144.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app336144.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
