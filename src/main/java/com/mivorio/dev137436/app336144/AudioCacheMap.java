package com.mivorio.dev137436.app336144;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached items by URL. Status changes go to statusListener. It is saved to and loaded from an
 * app-private file, each item as its URL, path and cached flag.
 */
public class AudioCacheMap {
    /** A shared placeholder that is never filled. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface FileDeleteListener {
        void onFileDeleted(String url, String path, boolean successful);
    }

    volatile AudioCacheController.ItemStatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    /**
     * Keys must not be null, since a concurrent map rejects null keys. Iteration in save, merge
     * and createPath tolerates concurrent changes.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(final FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the item when the URL is new, then notifies.
     */
    void setStatus(final String url, final CacheItem.CacheItemState state) {
        item(url).state = state;
        // Read once, so a listener cleared between the check and the call is never called as null.
        final AudioCacheController.ItemStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, state);
    }

    void setCached(final String url, final boolean cached) {
        item(url).cached = cached;
    }

    void setProgress(final String url, final int progress) {
        item(url).progress = progress;
    }

    void setPath(final String url, final String path) {
        item(url).path = path;
    }

    boolean contains(final String url) {
        return items.containsKey(url);
    }

    boolean isCached(final String url) {
        // Unknown URLs read as not cached, with an empty path.
        return getItem(url).cached;
    }

    String getPath(final String url) {
        return getItem(url).path;
    }

    /** The item of the URL, or an empty one that is not kept. */
    CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    /** Takes in the items of the other map that this one lacks. */
    void merge(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Items already here win. Taken items are the same objects, not copies, so later
            // changes show in both maps.
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /** The folder of the downloaded files, in the app's own storage. */
    String getDirectory() {
        return new File(RadioApplication.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A path in the folder named after the URL that no file and no item has yet. */
    String createPath(final String url) {
        // Paths of all items count as taken, so two queued URLs that guess the same name get
        // different files before either file exists.
        final Set<String> taken = new HashSet<>();
        for (CacheItem item : items.values()) taken.add(item.path);
        final String name = URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), name);
        // The first clash gets "1-" in front of the name, the next "2-"; e.g. tune.mp3, then
        // 1-tune.mp3.
        for (int i = 1; file.exists() || taken.contains(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getAbsolutePath();
    }

    /** Writes the items to the app's private file of that name. */
    void save(final Context context, final String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Item count, then per item URL, path and cached flag; load reads them in the same
            // order. A string over 65535 encoded bytes throws.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().cached);
            }
        }
    }

    /** Reads the items of the app's private file of that name; a missing file throws FileNotFoundException. */
    void load(final Context context, final String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less reads nothing. Items are added or updated, not replaced, and
            // their state and progress stay as they were.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
            }
        }
    }

    private CacheItem item(final String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // putIfAbsent keeps one item per URL when two threads create it at once.
            final CacheItem existing = items.putIfAbsent(url, item);
            if (existing != null) item = existing;
        }
        return item;
    }
}
