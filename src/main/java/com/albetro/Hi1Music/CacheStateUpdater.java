/*
 * Turns each cache state change, reported from any thread, into a full redraw of the track list's
 * adapter on the main thread.
 */
package com.albetro.Hi1Music;

import android.support.v7.widget.RecyclerView;

/**
 * The activity's listener on the cache service (its external status listener): the track list is
 * redrawn on the main thread whenever an item's cache state changes.
 */
class CacheStateUpdater implements StatusListener {

    private final Audio525247 activity;

    CacheStateUpdater(Audio525247 activity) {
        this.activity = activity;
    }

    @Override
    public void onStatusChanged(String filename, CacheItem.State status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the activity has no list yet, or the list has no adapter, the change is
                // ignored.
                RecyclerView.Adapter adapter = activity.recyclerView != null ? activity.recyclerView.getAdapter() : null;
                if (adapter != null) {
                    // Every row is redrawn, because the callback gives only a file name and not a
                    // position in the list.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
