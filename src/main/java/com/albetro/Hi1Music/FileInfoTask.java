/*
 * Opens the file at the first path in the background and passes its descriptor, offset 0 and whole
 * size to TrackInfoResult.read. Any I/O or runtime failure returns null instead of a result.
 */
package com.albetro.Hi1Music;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags of the track file at a path.
 */
class FileInfoTask extends TagInfoTask<String> {

    FileInfoTask(TrackInfoCallback callback, Runnable onError) {
        super(callback, onError);
    }

    @Override
    protected TrackInfoResult doInBackground(String... params) {
        try (FileInputStream in = new FileInputStream(params[0])) {
            return TrackInfoResult.read(in.getFD(), 0, in.getChannel().size());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
