package com.albetro.Hi1Music;

interface StatusListener {
    void onStatusChanged(String filename, CacheItem.State status);
}
