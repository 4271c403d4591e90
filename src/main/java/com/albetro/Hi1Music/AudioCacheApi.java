/*
 * Declares what a bound client may call on the download cache, each call keyed by the item's
 * filename: starting downloads, asking for an item's record, state and cache path, and setting its
 * progress, status and pinned flag.
 */
package com.albetro.Hi1Music;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the download cache.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String filename);

    boolean deleteFile(String filename);

    CacheItem getItem(String filename);

    boolean isKnown(String filename);

    boolean isCached(String filename);

    String getCachePath(String filename);

    void setProgress(String filename, int progress);

    void setStatus(String filename, CacheItem.State status);

    void setPinned(String filename, boolean value);
}
