/*
 * Subclasses read tags on a background thread in doInBackground; this class only decides, on the
 * main thread, which of the two endings runs, never both.
 */
package com.albetro.Hi1Music;

/**
 * A lookup of a track's tags: they go to the callback; a track that cannot be read (a null
 * result) runs onError instead.
 */
abstract class TagInfoTask<P> extends TrackInfoTask<P, TrackInfoResult> {

    private final TrackInfoCallback callback;
    private final Runnable onError;

    TagInfoTask(TrackInfoCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected void onPostExecute(TrackInfoResult result) {
        if (result != null) {
            callback.onResult(result);
        } else {
            onError.run();
        }
    }
}
