/*
 * Keeps the in-memory record of cached audio for one cache file, the current one, and runs
 * downloads, loads and saves through helper services. Commands arrive through onStartCommand or
 * the public methods. They start FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater, and four inner receivers take those services' local broadcasts, update
 * cacheMap and rebroadcast AudioCache events. The guard names savingFilename and loadingFilename
 * stop duplicate saves and loads, and the lastChangeTime/lastSaveTime pair decides whether a save
 * is due. pendingDownloads and activeDownloads keep the service in the foreground until the last
 * download ends, when it saves if changed. onCreate must run first, because it sets
 * localBroadcastManager, which every broadcast and receiver uses.
 */
package com.albetro.Hi1Music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that maintains a persistent on-device record of downloaded files.
 */
public class AudioCacheService extends Service implements AudioCacheApi  {

    /**
     * Handles FileDownloader broadcasts. An event counts only if it names the current cache file
     * or its URI is already known to cacheMap. The one exception is DOWNLOADED for another cache
     * file, which is still handed to AudioCacheUpdater. The DOWNLOADING test stands apart from the
     * if/else chain below, but the action strings differ, so each broadcast runs at most one
     * branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra(Names.EXTRA_AUDIO_CACHE_FILENAME);
            // A missing or null cache filename gives false, so such events count only through
            // cacheMap.isKnown.
            boolean currentFile = (filename != null && filename.equals(currentFilename));
            if ("com.albetro.Hi1Music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean changed = currentFile || cacheMap.isKnown(uri);
                    if (changed) {
                        String path = intent.getStringExtra(Names.EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheItem.State.DOWNLOADING);
                        // The URI is recorded as pending here so that a later DOWNLOADED,
                        // CANCELLED or ERROR for it is treated as a pending download and ends the
                        // foreground count.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.albetro.Hi1Music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean changed = currentFile || cacheMap.isKnown(uri);
                    if (changed) {
                        String path = intent.getStringExtra(Names.EXTRA_TO_PATH);
                        // A finished download is pinned before its status becomes DOWNLOADED.
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(Names.EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // The PendingIntent travels with the download request. If it has been
                            // cancelled, the exception is swallowed and the rest of the handling
                            // goes on.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(Names.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // intent was cancelled
                                }
                            }
                        }
                        // This is read before removePendingDownload, which would otherwise make
                        // isPendingDownload false and skip onDownloadFinished.
                        boolean pending = (currentFile || isPendingDownload(uri));
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (pending) {
                            onDownloadFinished();
                        }
                    }
                    // A download made for a different cache file does not touch the current map.
                    // The updater is given that file's name, the URI and the path, and its reply
                    // comes back to AudioCacheUpdaterReceiver. startUpdater does nothing if any of
                    // the three is null or empty.
                    if (!currentFile) {
                        String path = intent.getStringExtra(Names.EXTRA_TO_PATH);
                        startUpdater(filename, uri, path, intent);
                    }
                }
            } else if("com.albetro.Hi1Music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean changed = currentFile || cacheMap.isKnown(uri);
                    if (changed) {
                        long current = intent.getLongExtra(Names.EXTRA_PROGRESS_BYTES, 0L);
                        long size = intent.getLongExtra(Names.EXTRA_TOTAL_BYTES, 0L);
                        String path = intent.getStringExtra(Names.EXTRA_TO_PATH);
                        // Only the last path segment is shown, for example "/cache/a.mp3" becomes
                        // "a.mp3".
                        String filtered = (path != null ? fileName(path) : "");
                        // The builder is shared, so each progress event overwrites the content
                        // text and progress bar set by the previous one.
                        Notification notification = createNotificationBuilder()
                                .setContentText(filtered)
                                .setProgress((int)size, (int)current, false)
                                .build();
                        // The same id that download passes to startForeground, so this replaces
                        // the foreground notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.albetro.Hi1Music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean changed = currentFile || cacheMap.isKnown(uri);
                    if (changed) {
                        cacheMap.setStatus(uri, CacheItem.State.CANCELLED);
                        // Unlike DOWNLOADED, cancellation removes the URI and ends the count only
                        // when it was pending.
                        boolean pending = (currentFile || isPendingDownload(uri));
                        if (pending) {
                            removePendingDownload(uri);
                            onDownloadFinished();
                        }
                    }
                }
            } else if("com.albetro.Hi1Music.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    boolean changed = currentFile || cacheMap.isKnown(uri);
                    if (changed) {
                        cacheMap.setStatus(uri, CacheItem.State.ERROR);
                        // When the downloader supplies a message, it is passed on under
                        // EXTRA_FILE. Otherwise broadcastError sends the same action with an empty
                        // EXTRA_FILE.
                        String error = intent.getStringExtra(Names.EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(Names.EXTRA_FILE, error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean pending = (currentFile || isPendingDownload(uri));
                        if (pending) {
                            removePendingDownload(uri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose filename equals savingFilename is acted
     * on. Each of the three outcomes clears savingFilename, so startSaving accepts that name
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.Hi1Music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on SAVED, to the time the save started, so a change
                    // made while it ran still counts. After CANCELLED or ERROR, hasChanged stays
                    // true and the next saveIfChanged tries again.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    // Cleared after the broadcast. Until this point, startSaving would refuse to
                    // start another save of the same file.
                    savingFilename = "";
                    // check if there is a queued loading request
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.albetro.Hi1Music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // check if there is a queued loading request
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.albetro.Hi1Music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // check if there is a queued loading request
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Plain loads count only for the current file (a load of another one
     * just ends), while merge-and-delete replies fold into or mark the named file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.Hi1Music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean deleting = intent.getBooleanExtra(Names.EXTRA_MERGE_AND_DELETE, false);
                    if (deleting) {
                        // mergeCache returns true only if a map is registered under this other
                        // filename. Only then is the change recorded and LOADED sent; otherwise
                        // the reply is dropped.
                        if (mergeCache(filename)) {
                            // Marks the merged map as unsaved, so the next saveIfChanged writes it
                            // under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else  if (filename.equals(currentFilename)) {
                        // Merges the live cacheMap into the map registered under this name and
                        // makes it current. If no map is registered, setCurrentFile calls
                        // startLoading. While loadingFilename still holds this name, that call
                        // does nothing, so no second load starts.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The merge may have added entries, so the map is marked unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.albetro.Hi1Music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.albetro.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
                boolean deleting = intent.getBooleanExtra(Names.EXTRA_MERGE_AND_DELETE, false);
                // A merge-and-delete source that is missing is recorded in preferences, so
                // isNotFound reports it from then on. No error is broadcast.
                if (deleting) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.albetro.Hi1Music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
                boolean deleting = intent.getBooleanExtra(Names.EXTRA_MERGE_AND_DELETE, false);
                // Errors for merge-and-delete loads are ignored. Only the active plain load
                // reports one.
                if (!deleting && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, keyed by download URI in EXTRA_KEY. It does not change
     * cacheMap. It fires the autoplay intent, sends DOWNLOADED and ends the pending count for URIs
     * still pending. Those are downloads for another cache file whose DOWNLOADED event did not
     * count in FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.albetro.Hi1Music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(Names.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(Names.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(Names.EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Names.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent was cancelled
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a pending key also releases
                    // its share of the foreground count.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.albetro.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(Names.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                 }
            } else if ("com.albetro.Hi1Music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(Names.EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Actions that onStartCommand understands. START and SET_ITEM cause no work.
     */
    public static final class Action {
        public static final String START = "com.albetro.Hi1Music.AudioCache.action.START";
        public static final String DOWNLOAD = "com.albetro.Hi1Music.AudioCache.action.DOWNLOAD";
        public static final String DELETE = "com.albetro.Hi1Music.AudioCache.action.DELETE";
        public static final String LOAD_CACHE = "com.albetro.Hi1Music.AudioCache.action.LOAD_CACHE";
        public static final String SET_ITEM = "com.albetro.Hi1Music.AudioCache.action.SET_ITEM";
        public static final String SAVE_CACHE = "com.albetro.Hi1Music.AudioCache.action.SAVE_CACHE";
    }

    public static final class Category {

        private Category() {
        }

        /**
         * Used both as the notification channel id in onCreate and as the channel of the shared
         * notification builder.
         */
        public static final String CACHE = "audio_cache";
    }

    /**
     * Extra keys shared with the helper services and listeners. AUDIO_CACHE_SERVICE also names the
     * SharedPreferences file.
     */
    public static final class Names {
        public static final String AUDIO_CACHE_SERVICE = AudioCacheService.class.getSimpleName();
        public static final String EXTRA_FROM_URI = "com.albetro.Hi1Music.extra.FROM_URI";
        public static final String EXTRA_TO_PATH = "com.albetro.Hi1Music.extra.TO_PATH";
        public static final String EXTRA_PROGRESS_BYTES = "com.albetro.Hi1Music.extra.PROGRESS_BYTES";
        public static final String EXTRA_TOTAL_BYTES = "com.albetro.Hi1Music.extra.TOTAL_BYTES";
        public static final String EXTRA_FILE = "com.albetro.Hi1Music.extra.FILE";
        public static final String EXTRA_ERROR_MESSAGE = "com.albetro.Hi1Music.extra.ERROR_MESSAGE";
        public static final String EXTRA_FILENAME = "com.albetro.Hi1Music.extra.FILENAME";
        public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.albetro.Hi1Music.extra.AUDIO_CACHE_FILENAME";
        public static final String EXTRA_MERGE_AND_DELETE = "com.albetro.Hi1Music.extra.MERGE_AND_DELETE";
        public static final String EXTRA_ONLY_IF_CHANGED = "com.albetro.Hi1Music.extra.ONLY_IF_CHANGED";
        public static final String EXTRA_OVERWRITE = "com.albetro.Hi1Music.extra.OVERWRITE";
        public static final String EXTRA_ACCEPT_HEADER = "com.albetro.Hi1Music.extra.ACCEPT_HEADER";
        public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.albetro.Hi1Music.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String EXTRA_AUTOPLAY = "com.albetro.Hi1Music.extra.AUTOPLAY";
        public static final String EXTRA_AUTOPLAY_INTENT = "com.albetro.Hi1Music.extra.AUTOPLAY_INTENT";
        public static final String EXTRA_STATUS = "com.albetro.Hi1Music.extra.STATUS";
        public static final String EXTRA_TIMESTAMP = "com.albetro.Hi1Music.extra.TIMESTAMP";
        public static final String EXTRA_KEY = "com.albetro.Hi1Music.extra.KEY";
        public static final String EXTRA_PATH = "com.albetro.Hi1Music.extra.PATH";
    }

    private static final String PREFS_FILE = Names.AUDIO_CACHE_SERVICE;
    /**
     * The preference key is this prefix plus the cache filename, for example "notfound_" + "songs"
     * gives "notfound_songs".
     */
    private static final String KEY_NOTFOUND = "notfound_";
    /**
     * Static registry of maps by cache filename, shared across service instances. It stays null
     * until the first putCache and is then a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs with a download in flight. It is set to null whenever it becomes empty and recreated on
     * demand.
     */
    private Set<String> pendingDownloads;
    /**
     * "" means no current cache file. Its value is sent with each download request, so replies can
     * be matched back through EXTRA_AUDIO_CACHE_FILENAME.
     */
    String currentFilename = "";
    private String queuedFilename = "";
    /**
     * Name of the file being saved, or "" when idle. It is null until onCreate sets it.
     */
    private String savingFilename;
    /**
     * Start time of the running save. It becomes lastSaveTime only when that save reports SAVED.
     */
    private long savingTime;
    /**
     * Name of the file being loaded, or "" when idle. startLoading ignores a request for the same
     * name while it is set.
     */
    private String loadingFilename;
    /**
     * Both times start at 0, so a new service has nothing to save until a status change, a load or
     * a merge sets lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts downloads that hold the service in the foreground. onDownloadFinished keeps it from
     * going below 0.
     */
    private int activeDownloads;
    StatusListener externalListener;

    /**
     * An empty name gives false without reading preferences. The name must not be null, since
     * length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(KEY_NOTFOUND + filename, false);
            }
        }
        return result;
    }

    /**
     * Null and empty names are ignored. apply() writes the flag asynchronously, but reads through
     * the same SharedPreferences see it at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean(KEY_NOTFOUND + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Installed on every map that becomes current. It turns the map's delete results into a
     * DELETED broadcast, or an ERROR carrying a message that names the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This field initializer runs before onCreate, which replaces the map only if it is null or
     * the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Every status change marks the cache as unsaved by moving lastChangeTime. It then broadcasts
     * the change and passes it to externalListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    private boolean hasChanged() {
        // For example, a save started at 1000 sets lastSaveTime to 1000 on SAVED. A change at 1500
        // makes this true again, but a change at 900 does not.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            // Always saves under currentFilename. If that is "", startSaving ignores the call.
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Folds the live map into the map registered under another cache filename. That map then
     * becomes current and is re-registered under currentFilename. The other file's private stream
     * file is deleted in the background, the name is marked not found, and its registry entry is
     * dropped. It returns false, changing nothing, for an empty name, the current name, or a name
     * with no registered map.
     */
    private boolean mergeCache(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap otherCacheMap = getCache(filename);
                if (otherCacheMap != null) {
                    result = true;
                    AudioCacheMap resultingCacheMap = otherCacheMap;
                    if (resultingCacheMap != null) {
                        resultingCacheMap.deleteListener = cacheMapListener;
                        resultingCacheMap.statusListener = statusListener;
                        // When both are the same object, merging is skipped, so a map is never
                        // merged into itself.
                        if (resultingCacheMap != this.cacheMap) {
                            if (this.cacheMap != null) {
                                resultingCacheMap.mergeFrom(this.cacheMap);
                            }
                        }
                        this.cacheMap = resultingCacheMap;
                        putCache(currentFilename, this.cacheMap);
                    }
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The delete result is ignored. Even a failed delete leaves the file
                        // marked not found.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // do nothing
                            }
                        }).execute(path);
                    }
                    markNotFound(this, filename);
                    if (filename != null) {
                        if (filename.length() > 0) {
                            if (cachesByKey != null) {
                                cachesByKey.remove(filename);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        // Built once and reused for every download notification. setOnlyAlertOnce keeps repeated
        // progress updates from alerting again, and setOngoing stops the user from swiping it
        // away.
        if (notificationBuilder == null) {
            String status = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), Category.CACHE)
                    .setContentTitle(status)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the text after the last '/'. Only when there is no '/' does it try '\\'. For example,
     * "C:\\x\\y.mp3" gives "y.mp3", "song" stays "song", and null gives "".
     */
    private static String fileName(String path) {
        String result = "";
        if (path != null) {
            result = path;
            int result_index = path.lastIndexOf('/');
            if (result_index < 0) {
                result_index = path.lastIndexOf('\\');
            }
            if (result_index >= 0) {
                result = result.substring(result_index + 1);
            }
        }
        return result;
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null
                && pendingDownloads.contains(uri));
    }

    /**
     * For example, with two downloads running, the first finish takes the count from 2 to 1 and
     * nothing else happens. The second takes it to 0, saves if changed, and removes the foreground
     * notification. Extra calls at 0 are clamped and repeat the save check.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * All extras of the downloader's broadcast are copied, including the autoplay flag and its
     * PendingIntent. Then the cache filename, key and path are set explicitly, so they override
     * any copied values with the same keys.
     */
    private void startUpdater(String filename, String uri, String path, Intent inputIntent) {
        if (filename != null && !filename.isEmpty()) {
            if (uri != null && !uri.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.albetro.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (inputIntent != null) {
                        intent.putExtras(inputIntent.getExtras());
                    }
                    intent.putExtra(Names.EXTRA_AUDIO_CACHE_FILENAME, filename);
                    intent.putExtra(Names.EXTRA_KEY, uri);
                    intent.putExtra(Names.EXTRA_PATH, path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null) {
            if (filename.length() > 0) {
                if (cachesByKey != null) {
                    result = cachesByKey.get(filename);
                }
            }
        }
        return result;
    }

    /**
     * Passing a null map removes the entry. A null or empty name is ignored, and the registry is
     * not even created.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<>();
            }
            if (cachesByKey != null) {
                if (cacheMap != null) {
                    cachesByKey.put(filename, cacheMap);
                } else {
                    cachesByKey.remove(filename);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind. It wraps this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These static contexts are set before anything else, so the static helpers work once the
        // service exists.
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.context = getApplicationContext();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Low importance, hidden on the lock
        // screen, and no badge, lights or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Category.CACHE,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        // The status listener is attached to whichever map is current, so status changes mark the
        // cache as unsaved.
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only once, because the null check skips any that
        // already exist.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.albetro.Hi1Music.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.albetro.Hi1Music.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.albetro.Hi1Music.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.albetro.Hi1Music.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.albetro.Hi1Music.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.albetro.Hi1Music.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.albetro.Hi1Music.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.albetro.Hi1Music.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.albetro.Hi1Music.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.albetro.Hi1Music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.albetro.Hi1Music.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.albetro.Hi1Music.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.albetro.Hi1Music.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.albetro.Hi1Music.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.albetro.Hi1Music.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Expects a non-null intent with an action, because getAction() results are dereferenced
     * directly. START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(Action.START)) {
            // nothing to do, the service is already running
        } else if (action.equals(Action.SAVE_CACHE)) {
            String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
            // With no filename given, the current cache file is used. If that is also empty, the
            // save or load request is ignored further down.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null)
                    && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = (intent.getBooleanExtra(Names.EXTRA_ONLY_IF_CHANGED, false));
            // Without EXTRA_ONLY_IF_CHANGED, a save is requested even if nothing has changed.
            if (!onlyIfChanged || hasChanged()) {
                requestSave(filename);
            }
        } else if (action.equals(Action.LOAD_CACHE)) {
            String filename = intent.getStringExtra(Names.EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null)
                    && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if(action.equals(Action.SET_ITEM)) {
            // pass
        } else if(action.equals(Action.DOWNLOAD)) {
            String fromUri = intent.getStringExtra(Names.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(Names.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(Names.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(Names.EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals(Action.DELETE)) {
            String fromUri = intent.getStringExtra(Names.EXTRA_FROM_URI);
            deleteFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no replies reach a service being torn down. Both guards
     * are reset to "", so the save below is not blocked by a stale savingFilename.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started even though its SAVED reply will no longer be received here.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the public accessors return their defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item and a readable message, unlike broadcastError.
     */
    final void broadcastErrorFor(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(Names.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Names.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Names.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name. A null status would throw here.
     */
    final void broadcastStatusChange(String filename, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_STATUS, status.name());
        intent.putExtra(Names.EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void requestSave(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A null map, or an empty or null name, is ignored. A second request for a file already being
     * saved is dropped. The map is registered under the name before the saver starts, and
     * savingTime is recorded so a SAVED reply can move lastSaveTime.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, map);
                intent.putExtra(Names.EXTRA_FILENAME, filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If a map is registered under the name, it gets this service's listeners. With merge set, the
     * old current map's entries are folded in, and then it becomes current. If none is registered,
     * a fresh empty map replaces the current one without merging, is registered, and a load is
     * started to fill it.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap item = getCache(filename);
        if (item == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            startLoading(filename);
        } else {
            item.deleteListener = cacheMapListener;
            item.statusListener = statusListener;
            if (merge && (this.cacheMap != null) && (item != this.cacheMap)) {
                item.mergeFrom(this.cacheMap);
            }
            this.cacheMap = item;
        }
        currentFilename = filename;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null, empty or already-loading name is ignored. A started load also clears a matching
     * queued name. The loader is started as an ordinary service, not a foreground one.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(Names.EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file present, or a
     * download was started. It returns false when offline, when there is no map, or when the URI
     * is null or empty. An already-pending URI returns at once without touching the foreground
     * count.
     */
    public final boolean download(String fromUri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPendingDownload(fromUri)) {
            result = true;
        }
        else {
            Notification notification = createNotificationBuilder()
                    .setContentText("")
                    .build();
            // The download is counted and the service moved to the foreground before any check
            // below. A call that leaves no download pending is uncounted again at the end.
            activeDownloads++;
            // Entering the foreground here, before starting FileDownloader, lets the service keep
            // running for the length of the download.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // already downloaded
                if (!overwrite) {
                    boolean good = false;
                    // A cached entry counts only if its file still exists. If the file has gone,
                    // the code falls through to a fresh download.
                    if (cacheMap.isCached(fromUri)) {
                        String path = cacheMap.getPath(fromUri);
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setStatus(fromUri, CacheItem.State.READY);
                            Intent cachedIntent = new Intent();
                            cachedIntent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.ALREADY_IN_CACHE");
                            cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedIntent.putExtra(Names.EXTRA_FROM_URI, fromUri);
                            cachedIntent.putExtra(Names.EXTRA_TO_PATH, path);
                            localBroadcastManager.sendBroadcast(cachedIntent);
                            good = true;
                        }
                    }
                    if (good) {
                        result = true;
                    }
                }

                if (!result) {
                    if (NetworkChecker.isOnline()) {
                        cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);

                        // The cache directory is created before the item's path is made and
                        // stored, so the downloader can write to it.
                        File directory = new File(cacheMap.getCacheDirectory());
                        directory.mkdirs();
                        String path = cacheMap.createPath(fromUri);
                        cacheMap.setPath(fromUri, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(Names.EXTRA_FROM_URI, fromUri);
                        intent.putExtra(Names.EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                        intent.putExtra(Names.EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(Names.EXTRA_AUTOPLAY, autoplay);
                        intent.putExtra(Names.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        intent.putExtra(Names.EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra(Names.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        intent.putExtra(Names.EXTRA_OVERWRITE, false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(Names.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                        startService(intent);

                        // Marked pending only after the downloader has been started. The check
                        // below relies on this to decide whether the call still holds a foreground
                        // count.
                        addPendingDownload(fromUri);

                        result = true;
                    }
                }
            }
            // For example, a cached hit or an offline call leaves nothing pending. The count goes
            // back down, and at 0 the foreground notification is removed.
            if (!isPendingDownload(fromUri)) {
                onDownloadFinished();
            }
        }
        return result;
    }

    public final boolean downloadFile(String filename) {
        // The argument is used as the download URI. The cached copy is not overwritten and there
        // is no autoplay.
        return download(filename, false, false, null);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.albetro.Hi1Music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FROM_URI, fromUri);
        intent.putExtra(Names.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true for any cached entry while online, even one with an empty path that is left
     * untouched. It returns false when offline, for unknown entries, or with no map. An existing
     * file is deleted in the background, and the entry is unpinned, set to READY and DELETED is
     * broadcast only after success. A file already missing is unpinned and set to READY at once,
     * with no broadcast.
     */
    public final boolean deleteFile(final String filename) {
        boolean result = false;
        if (cacheMap != null && filename != null && filename.length() > 0) {
            if (NetworkChecker.isOnline()) {
                if (cacheMap.isCached(filename)) {
                    String path = cacheMap.getPath(filename);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setPinned(filename, false);
                                        cacheMap.setStatus(filename, CacheItem.State.READY);
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setPinned(filename, false);
                            cacheMap.setStatus(filename, CacheItem.State.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String filename) {
        // After onDestroy this returns CacheItem.empty() instead of null.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(filename);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isKnown(String filename) {
        boolean known = false;
        if (cacheMap != null) {
            known = cacheMap.isKnown(filename);
        }
        return known;
    }

    public final boolean isCached(String filename) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isCached(filename);
        }
        return cached;
    }

    /**
     * Returns "" when there is no map, otherwise whatever the map stores for the entry.
     */
    public final String getCachePath(String filename) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(filename);
        }
        return path;
    }

    /**
     * This and the two setters below only delegate to the current map, and do nothing once
     * onDestroy has cleared it.
     */
    public final void setProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public final void setStatus(String filename, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    public final void setPinned(String filename, boolean value) {
        if (cacheMap != null) {
            cacheMap.setPinned(filename, value);
        }
    }

}
