package com.albetro.Hi1Music;

final class TrackInfoLoader {

    interface OnLoadListener {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        void onProgress(String page, int progress);
    }
}
