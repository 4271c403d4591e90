package com.albetro.Hi1Music;

class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        return StreamMetadata.empty();
    }
}
