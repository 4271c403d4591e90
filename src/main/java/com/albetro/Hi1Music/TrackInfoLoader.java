/*
 * Only declares OnLoadListener. StreamInfoTask calls onProgress from its background thread and
 * onTrackInfoLoaded on the main thread, and StreamInfoListener implements it for the activity.
 */
package com.albetro.Hi1Music;

/**
 * Holds the listener that a stream's info lookup reports to.
 */
final class TrackInfoLoader {

    interface OnLoadListener {
        /**
         * The lookup's answer; {@link StreamMetadata#empty()} where the page was not had.
         */
        void onTrackInfoLoaded(StreamMetadata trackInfo);

        /**
         * Progress of the lookup of page: -1 the page could not be fetched, -3 it could not be
         * read. Called on the lookup's thread.
         */
        void onProgress(String page, int progress);
    }
}
