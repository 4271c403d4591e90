/*
 * An AsyncTask that takes a stream address, fetches the server's status page on a background
 * thread, parses its comma-separated fields into a StreamMetadata and hands the result to the
 * listener on the main thread. Failures never reach the caller as exceptions: the kind of failure
 * goes to onProgress from the background thread, and the shared empty metadata goes to
 * onTrackInfoLoaded. Once the task is cancelled, onTrackInfoLoaded is not called, because
 * AsyncTask runs onCancelled instead.
 */
package com.albetro.Hi1Music;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's SHOUTcast-style status page, /7.html on the stream's host and port. Its
 * body is one line, CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE; the song title may hold
 * commas. A page that cannot be fetched or read is reported as progress -1 or -3 with the stream's
 * address, and the answer is then {@link StreamMetadata#empty()}.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Bytes beyond the first 8192 are never read, which can cut a long song title short.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final TrackInfoLoader.OnLoadListener listener;

    StreamInfoTask(TrackInfoLoader.OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // -3 means a page was read but did not hold seven fields with six integers. -1 means
        // fetching failed, including a malformed address, since MalformedURLException is an
        // IOException.
        int progress;
        try {
            StreamMetadata metadata = parse(fetch(params[0]));
            if (metadata != null) {
                return metadata;
            }
            progress = -3;
        } catch (IOException e) {
            progress = -1;
        }
        // A cancelled lookup does not report its failure.
        if (!isCancelled()) {
            listener.onProgress(params[0], progress);
        }
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }

    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Only the protocol, host and port are kept; the stream's path and query are dropped. A
        // URL without a port gives -1, which new URL takes as the protocol's default port; for
        // example, a stream on port 8000 at path /live is asked for /7.html on port 8000.
        URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                .openConnection();
        // Ten seconds for connecting and ten for each read, so a silent server fails as an
        // IOException instead of holding the background thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // SHOUTcast servers answer other clients with the audio instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            byte[] page = new byte[MAX_PAGE_BYTES];
            int length = 0;
            // Each read fills the rest of the buffer until it is full or the stream ends, since a
            // read may return fewer bytes than asked.
            for (int n; length < page.length && (n = in.read(page, length, page.length - length)) != -1; ) {
                length += n;
            }
            // Only the bytes read are decoded; a multibyte character cut at the limit turns into a
            // replacement character.
            return new String(page, 0, length, "UTF-8");
        }
    }

    /**
     * The page's fields, or null where it does not hold them.
     */
    @SuppressWarnings("deprecation")
    private static StreamMetadata parse(String page) {
        // fromHtml drops the page's tags and turns entities into text. The limit of 7 leaves any
        // commas after the sixth inside the title, so 3,1,10,50,7,128,Artist, Song gives the title
        // "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // A page with fewer than seven fields, such as an empty body, is not a status page.
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any field that is not a plain integer makes the whole page unreadable.
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
