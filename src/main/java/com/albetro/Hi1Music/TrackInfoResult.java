/*
 * Tags are read once through MediaMetadataRetriever; a field is null where the track has no such
 * tag.
 */
package com.albetro.Hi1Music;

import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A track's tags.
 */
class TrackInfoResult {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the media in fd from offset for length bytes; throws a RuntimeException
     * where the data is not a readable track.
     */
    static TrackInfoResult read(FileDescriptor fd, long offset, long length) throws IOException {
        // The retriever is released in finally, so it is freed on failure too; fd is never closed
        // here, so the caller keeps owning it.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // offset and length let a region inside a larger file be read.
            retriever.setDataSource(fd, offset, length);
            TrackInfoResult result = new TrackInfoResult();
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return result;
        } finally {
            retriever.release();
        }
    }
}
