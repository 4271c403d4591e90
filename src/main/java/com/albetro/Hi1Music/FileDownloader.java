/*
 * Downloads one address to one file per queued request on the IntentService's single worker
 * thread. onHandleIntent streams the body through fetch into a .part file and renames that file
 * into place. Cancels are recorded in the cancels map by onStartCommand on the main thread, so a
 * download that is already running sees a cancel at its next read through isCancelled. Each
 * outcome is sent as a local broadcast whose action is BROADCAST plus the state name. It carries
 * the request's address, target path and cache filename, so a receiver can match it to its
 * request.
 */
package com.albetro.Hi1Music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.albetro.Hi1Music.AudioCacheService.Names;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. The file is written beside TO_PATH
 * and moved there only when complete.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.albetro.Hi1Music.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.albetro.Hi1Music.FileDownloader.broadcast.";

    /**
     * Cancel times by address: a cancel stops every download of its address requested before it.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is handled here, because onHandleIntent would see it only after the download it is
     * meant to stop; a running download stops at its next read. The cancel still goes to the
     * queue, where onHandleIntent answers it if no download took it up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a timestamp counts as now, so it stops every request of that
                // address stamped up to that moment.
                cancels.put(uri, intent.getLongExtra(Names.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Still marked: nothing here was downloading that address, so the cache's record of a
            // download in progress is stale and is answered as cancelled.
            String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
            // remove both checks the mark and clears it, so one cancel is answered only once. If a
            // download of that address has already run and cleared the mark, remove returns null
            // and nothing is sent.
            if (uri != null && cancels.remove(uri) != null) {
                broadcast("CANCELLED", intent, null);
            }
            return;
        }
        String uri = intent.getStringExtra(Names.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(Names.EXTRA_TO_PATH));
        File part = new File(file.getPath() + ".part");
        boolean done = false;
        String error = null;
        try {
            if (!isCancelled(intent)) {
                // renameTo runs only when fetch returns true, so a cancelled, short or refused
                // download is never moved to the target path. If the rename fails, done stays
                // false and the not-saved message is reported as ERROR.
                done = fetch(intent, uri, part) && part.renameTo(file);
            }
        } catch (IOException e) {
            // Some IOExceptions have no message, so the exception's own string is used instead.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // Runs on every path. After a successful rename no .part file is left, so this removes
            // only what a failed, cancelled or refused download left behind.
            part.delete();
        }
        // A cancel that arrived during the download is cleared here whatever the outcome. If the
        // file was already saved, the cancel came too late and DOWNLOADED is still sent.
        if (isCancelled(intent)) {
            cancels.remove(uri);
            if (!done) {
                broadcast("CANCELLED", intent, null);
                return;
            }
        }
        if (done) {
            broadcast("DOWNLOADED", intent, null);
        } else {
            broadcast("ERROR", intent, error != null ? error : getString(R.string.download_not_saved, file.getPath()));
        }
    }

    /**
     * Returns false when cancelled part way.
     */
    private boolean fetch(Intent request, String uri, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Timeouts in milliseconds: 15 s to connect and 30 s per read. Running out throws an
            // IOException, which onHandleIntent reports as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(Names.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 fails the download, including 206 partial content.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_http_error, code, uri));
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(Names.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.download_refused_type, type, uri));
            }
            // This is -1 when the server sends no length, and then the length check after the loop
            // is skipped.
            long total = connection.getContentLength();
            // DOWNLOADING is sent only after the status and type checks pass, so a refused
            // download goes straight to ERROR.
            broadcast("DOWNLOADING", request, null);
            long count = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel stops the copy within one 8 KiB read.
                    // The caller deletes the partial file.
                    if (isCancelled(request)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    count += read;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first read always reports. After a report
                    // at time t, reads at t+100, t+400 and t+650 ms send only the one at t+650.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = broadcastIntent("PROGRESS", request);
                        progress.putExtra(Names.EXTRA_PROGRESS_BYTES, count);
                        progress.putExtra(Names.EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A body that differs from the announced length in either direction is an error. For
            // example, 900 of 1000 bytes after a dropped connection throws EOFException.
            if (total >= 0 && count != total) {
                throw new EOFException(getString(R.string.download_incomplete, uri));
            }
            // A cancel that lands after the last read still stops the file from being moved into
            // place.
            return !isCancelled(request);
        } finally {
            // Runs on every path, including the early throws for status and type.
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        // A cancel stops requests stamped at or before its time. With a cancel at 2000, a request
        // stamped 1500 stops and one stamped 2500 goes on. A request with no timestamp counts as
        // 0, so any cancel of its address stops it.
        Long cancelTime = cancels.get(request.getStringExtra(Names.EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(Names.EXTRA_TIMESTAMP, 0L);
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        // A receiver's intent filter must list this category for the broadcast to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Names.EXTRA_FROM_URI, request.getStringExtra(Names.EXTRA_FROM_URI));
        intent.putExtra(Names.EXTRA_TO_PATH, request.getStringExtra(Names.EXTRA_TO_PATH));
        intent.putExtra(Names.EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(Names.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String name, Intent request, String error) {
        Intent intent = broadcastIntent(name, request);
        // Only DOWNLOADED carries the autoplay flag and the autoplay PendingIntent, both passed on
        // unchanged from the request.
        if ("DOWNLOADED".equals(name)) {
            intent.putExtra(Names.EXTRA_AUTOPLAY, request.getBooleanExtra(Names.EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = request.getParcelableExtra(Names.EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                intent.putExtra(Names.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        }
        if (error != null) {
            intent.putExtra(Names.EXTRA_ERROR_MESSAGE, error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
