package com.albetro.Hi1Music;

class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        return StreamMetadata.empty();
    }
}
