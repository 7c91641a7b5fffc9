package com.mivorio.dev137436.app336144;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name: AudioCacheSaver.broadcast.SAVED, or ERROR, carrying the extras it was started
 * with (FILENAME).
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheUpdater through startInForeground.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    static void startInForeground(final IntentService service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /** Sends the service's result broadcast, which carries the extras the service was started with. */
    static void broadcastResult(final IntentService service, final String action, final Intent startIntent) {
        final Intent broadcast = new Intent("com.mivorio.dev137436.app336144." + action);
        // A receiver's filter must list the default category, since every category of an intent
        // has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all start extras, so the receiver gets FILENAME back to match the result to its
        // request.
        broadcast.putExtras(startIntent);
        // Local broadcast: only receivers in this process get it.
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground before any intent is handled.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // With no registered map nothing is written and the result is ERROR.
            if (cache == null) throw new IOException("No cache registered as " + filename);
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcastResult(this, "AudioCacheSaver.broadcast." + result, intent);
    }
}
