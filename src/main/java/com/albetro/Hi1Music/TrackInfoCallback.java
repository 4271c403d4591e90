/*
 * Receives a track's tags once a tag lookup finishes.
 */
package com.albetro.Hi1Music;

interface TrackInfoCallback {
    void onResult(TrackInfoResult result);
}
