/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named cache file
 * with AudioCacheMap.read, registers the result through AudioCacheService.putCache, and sends a
 * local broadcast whose action ends in the outcome. The reply echoes the filename and the
 * merge-and-delete flag, so the receiver can match it to its request and decide what to do with
 * the loaded map.
 */
package com.albetro.Hi1Music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.albetro.Hi1Music.AudioCacheService.Names;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into AudioCacheService's registry under its name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
        String result;
        try {
            // putCache is reached only after a complete read; any exception skips it, so a partly
            // read map is never registered.
            AudioCacheService.putCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught before the general IOException, of which it is a subclass, so a missing file
            // is reported apart from a file that cannot be read.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action
        // com.albetro.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.albetro.Hi1Music.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(Names.EXTRA_FILENAME, filename);
        // Passed back unchanged, and false when the request did not carry it.
        reply.putExtra(Names.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(Names.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
