/*
 * A plain holder of the parsed status fields. The single empty instance is shared, so changing its
 * public fields would change what every later empty() returns.
 */
package com.albetro.Hi1Music;

/**
 * What a live stream's status page says about it. {@link #empty()} stands for no page.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
