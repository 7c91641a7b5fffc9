package com.mivorio.dev137436.app336144;

/**
 * One cached URL: where its file is, whether it is there, and how its download goes.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Not null by default, so saving an untouched item writes an empty path.
     */
    volatile String path = "";
    volatile boolean cached;
    volatile CacheItemState state = CacheItemState.READY;
    volatile int progress;

    /**
     * A new object each call; changes to it are never kept.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
