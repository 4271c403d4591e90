package com.albetro.Hi1Music;

import android.os.AsyncTask;

/**
 * Base of the cancellable tasks that look up a track's info.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }

    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }
}
