/*
 * Saves a registered cache map from the IntentService worker thread. It reports by a local
 * broadcast whose action ends in the outcome, and the broadcast echoes the filename. The map is
 * looked up when the intent is handled, not when it was sent, so the latest state is written, and
 * a map removed in between gives CANCELLED. write is shared with AudioCacheUpdater, and
 * notification serves as the foreground notice of both services.
 */
package com.albetro.Hi1Music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.albetro.Hi1Music.AudioCacheService.Names;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file of the app's
 * private files, and answers SAVED, CANCELLED when no map is registered any more, or ERROR. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on the cache service's channel.
     */
    static Notification notification(Context context) {
        // Posted on the channel whose id is AudioCacheService.Category.CACHE, so on systems with
        // notification channels that channel has to exist for the notice to show.
        return new NotificationCompat.Builder(context, AudioCacheService.Category.CACHE)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes beside the file and then moves it there, so a failed write leaves the old file whole.
     */
    static boolean write(Context context, String filename, AudioCacheMap map) {
        File file = context.getFileStreamPath(filename);
        // The temporary file is the target's name with .tmp added, for example
        // audio_cache.dat.tmp, in the same folder, so the rename stays within one file system.
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            map.write(out);
        } catch (IOException e) {
            // A failed write removes the partial temporary file and leaves the target untouched.
            temp.delete();
            return false;
        }
        // Success is the result of the rename, so a failed move gives false and leaves the
        // temporary file behind.
        return temp.renameTo(file);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground on creation, before any intent is handled, so the service keeps running
        // while the file is written.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // For example, a registered map that writes without error gives SAVED, and an unregistered
        // filename gives CANCELLED without touching the file.
        String result = map == null ? "CANCELLED" : write(this, filename, map) ? "SAVED" : "ERROR";
        Intent reply = new Intent("com.albetro.Hi1Music.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(Names.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
