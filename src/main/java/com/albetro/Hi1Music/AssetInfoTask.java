package com.albetro.Hi1Music;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track, then closes its descriptor. The tags go to the callback; a
 * track that cannot be read runs onError instead.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfoResult> {

    private final TrackInfoCallback callback;
    private final Runnable onError;

    AssetInfoTask(TrackInfoCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected TrackInfoResult doInBackground(AssetFileDescriptor... params) {
        try (AssetFileDescriptor asset = params[0]) {
            return TrackInfoResult.read(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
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
