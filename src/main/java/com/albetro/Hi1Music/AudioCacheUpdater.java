/*
 * Marks one key as downloaded in a named cache file, on the IntentService worker thread. It takes
 * the registered map when there is one; otherwise it reads the file, or starts a new map when the
 * file is missing. It then sets the path, the pinned flag and the DOWNLOADED status, and writes
 * the file through AudioCacheSaver.write. The reply carries the key, the path and the autoplay
 * extras, so the receiver can start playing the finished download.
 */
package com.albetro.Hi1Music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.albetro.Hi1Music.AudioCacheService.Names;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the cache service's current one, and answers SAVED (with the autoplay extras it was given)
 * or ERROR. The map registered under that name is updated too. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a reply.
        if (intent == null || !"com.albetro.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(Names.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(Names.EXTRA_KEY);
        String path = intent.getStringExtra(Names.EXTRA_PATH);
        String result = "ERROR";
        try {
            // A registered map is changed in place, so everything holding it sees the new record
            // too.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the record goes into a new empty map, and
                    // the write creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // The path and pinned flag are set before the status, so a status listener told about
            // DOWNLOADED already finds them in place.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            if (AudioCacheSaver.write(this, filename, map)) {
                result = "SAVED";
            }
        } catch (IOException e) {
            // a cache file that cannot be read is left as it is
        }
        // result stays ERROR both for a file that cannot be read and for a failed write.
        Intent reply = new Intent("com.albetro.Hi1Music.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(Names.EXTRA_KEY, key);
        reply.putExtra(Names.EXTRA_PATH, path);
        reply.putExtra(Names.EXTRA_AUTOPLAY, intent.getBooleanExtra(Names.EXTRA_AUTOPLAY, false));
        // The autoplay intent is copied into the reply only when the request carried one.
        PendingIntent autoplayIntent = intent.getParcelableExtra(Names.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            reply.putExtra(Names.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
