/*
 * Declares the calls a bound client makes on the audio cache, all keyed by URL: set an item's
 * status or progress, check availability, start a download.
 */
package com.mivorio.dev137436.app336144;

import android.app.PendingIntent;

/**
 * What the audio cache offers its bound clients.
 */
public interface AudioCacheController {
    void setItemStatus(String url, CacheItem.CacheItemState value);

    void setItemProgress(String url, int value);

    boolean isAvailable(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}
