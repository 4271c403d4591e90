/*
 * Runs TrackInfoResult.read in the background over the byte range that an asset descriptor covers
 * inside the packaged file, and gives null on any failure. The try-with-resources closes the
 * descriptor whether reading succeeds or not.
 */
package com.albetro.Hi1Music;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track, then closes its descriptor.
 */
class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback, Runnable onError) {
        super(callback, onError);
    }

    @Override
    protected TrackInfoResult doInBackground(AssetFileDescriptor... params) {
        try (AssetFileDescriptor asset = params[0]) {
            return TrackInfoResult.read(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
