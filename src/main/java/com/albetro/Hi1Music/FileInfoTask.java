package com.albetro.Hi1Music;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags of the track file at a path. The tags go to the callback; a file that cannot be
 * read runs onError instead.
 */
class FileInfoTask extends TrackInfoTask<String, TrackInfoResult> {

    private final TrackInfoCallback callback;
    private final Runnable onError;

    FileInfoTask(TrackInfoCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected TrackInfoResult doInBackground(String... params) {
        try (FileInputStream in = new FileInputStream(params[0])) {
            return TrackInfoResult.read(in.getFD(), 0, in.getChannel().size());
        } catch (IOException | RuntimeException e) {
            return null;
        }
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
