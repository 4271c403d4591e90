package com.albetro.Hi1Music;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records, keyed by the item's address.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean isKnown(String uri) {
        return items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    String getPath(String uri) {
        return getItem(uri).fileName;
    }

    void setPath(String uri, String path) {
    }

    String createPath(String uri) {
        return "";
    }

    String getCacheDirectory() {
        return "";
    }

    void setStatus(String uri, CacheItem.State state) {
    }

    void setPinned(String uri, boolean pinned) {
    }

    void setProgress(String uri, int progress) {
    }

    void mergeFrom(AudioCacheMap other) {
    }
}
