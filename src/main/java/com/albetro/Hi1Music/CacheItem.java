package com.albetro.Hi1Music;

/**
 * The cache's record of one item.
 */
public class CacheItem {

    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public State state = State.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
