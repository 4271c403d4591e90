/*
 * Callback for cache state changes, keyed by the item's filename.
 */
package com.albetro.Hi1Music;

/**
 * Told when an item's cache state changes; it may be called from any thread.
 */
interface StatusListener {
    void onStatusChanged(String filename, CacheItem.State status);
}
