/*
 * Holds the download cache's records in a concurrent map keyed by the item's address. A record is
 * created on the first write to it, while reads of an unknown address get CacheItem.empty()
 * instead. Setters change records in place, and setStatus also tells the status listener. write
 * and read turn the whole map into a binary stream and back, and mergeFrom folds a newer map into
 * this one, deleting files that are no longer pointed to. createPath and getCacheDirectory need
 * the static context to be set first.
 */
package com.albetro.Hi1Music;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records, keyed by the item's address. Downloads are kept in one folder of the app's
 * external files (its internal files while there is no external storage).
 */
public class AudioCacheMap {

    /**
     * Told about each file that mergeFrom tried to delete, with whether the file is now gone.
     */
    interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The application context, set by AudioCacheService when it is created.
     */
    static Context context;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Uses putIfAbsent and then reads back, so when two threads create the same record at once,
     * both get the one instance that went in.
     */
    private CacheItem record(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            items.putIfAbsent(uri, new CacheItem(uri));
            item = items.get(uri);
        }
        return item;
    }

    boolean isKnown(String uri) {
        return uri != null && items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Callers never get null: a null or unknown address gives CacheItem.empty(), whose fields
        // getState, isCached and getPath then read.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    void setPath(String uri, String path) {
        record(uri).path = path;
    }

    /**
     * Example: "http://host/a b.mp3" gives "<cache folder>/<hash of the address>_a_b.mp3".
     */
    String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores; an
        // address with no path segment gives an empty name, leaving only the hash and the
        // underscore.
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // The hex hash prefix keeps two addresses with the same last segment apart in the one
        // folder, for example a.mp3 on two different hosts, unless their hashes collide.
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    String getCacheDirectory() {
        // getExternalFilesDir gives null while shared storage is unavailable.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (directory == null) {
            directory = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        return directory.getPath();
    }

    /**
     * The status listener hears only real changes.
     */
    void setStatus(String uri, CacheItem.State state) {
        CacheItem item = record(uri);
        if (item.state != state) {
            item.state = state;
            // Read once into a local, so a concurrent change of the field cannot null it between
            // the check and the call.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    void setPinned(String uri, boolean pinned) {
        // The pinned flag is stored in downloaded, the same field that isCached reads.
        record(uri).downloaded = pinned;
    }

    void setProgress(String uri, int progress) {
        record(uri).progress = progress;
    }

    /**
     * Takes every record of other, which is newer, in place of this map's own. When other keeps a
     * download elsewhere, this map's file for it is no longer referred to: it is deleted and the
     * delete listener told.
     */
    void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            // put stores other's own instance, so both maps share that record afterwards.
            CacheItem old = items.put(item.fileName, item);
            // A file is deleted only when both records are downloaded and their paths differ. For
            // example, old /a/x.mp3 and new /b/x.mp3 deletes /a/x.mp3, while the same path, or a
            // record that is not downloaded, deletes nothing.
            if (old != null && old.downloaded && item.downloaded && !old.path.equals(item.path)) {
                File file = new File(old.path);
                // A file that is already gone counts as deleted.
                boolean deleted = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(old.fileName, old.path, deleted);
                }
            }
        }
    }

    /**
     * The file format: the record count, then per record its address, state, downloaded flag,
     * path and saved position.
     */
    void write(DataOutputStream out) throws IOException {
        // Copied to a list first, so the count that is written matches the records that follow
        // even if the map changes during the write.
        List<CacheItem> records = new ArrayList<>(items.values());
        out.writeInt(records.size());
        for (CacheItem item : records) {
            out.writeUTF(item.fileName);
            // The state is stored by its enum name, so renaming or removing a CacheItem.State
            // constant makes earlier files unreadable.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A count of zero or less gives an empty map; a stream that ends early throws
            // EOFException from the reads.
            for (int n = in.readInt(); n > 0; n--) {
                // Goes through record, so an address that appears twice in the file keeps the
                // values of its last entry.
                CacheItem item = map.record(in.readUTF());
                // valueOf throws IllegalArgumentException for an unknown name, and the catch below
                // turns it into an IOException so callers see one kind of failure.
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.path = in.readUTF();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file", e);
        }
        return map;
    }
}
