/*
 * The cache's state of one item. Its changing fields are volatile, so a write made on one thread
 * is seen by readers on other threads without locking.
 */
package com.albetro.Hi1Music;

/**
 * The cache's record of one item. fileName is the item's key, its address; path is where its
 * download is kept, and progress the saved play position.
 */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One shared record that empty() always returns. Its fields can be changed, so a write through
     * any holder reaches every other holder.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String fileName;
    public volatile State state = State.NONE;
    public volatile boolean downloaded;
    public volatile String path = "";
    public volatile int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
