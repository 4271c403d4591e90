/*
 * Holds a playlist's tracks, cursor and play modes, and moves the cursor with next and previous,
 * either in list order or in the shuffled order kept in shuffleOrder. Lists come from three
 * places: Builder from the app's track arrays, PlaylistExpander, which does the same and swaps
 * each remote .pls or .m3u entry for the streams it lists, and the constructor that reads a
 * PlaylistFile. PlaylistFile turns a list into JSON with a write time through toJson, and the
 * constructor turns it back. checkState guards the rule that lists change only on the main thread.
 */
package com.albetro.Hi1Music;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with a cursor, the play modes and the shuffle order. The id is the
 * asset folder the list was built for, so a list that is reloaded or expanded keeps its id.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum Type {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's step; AUTOMATIC is the step at the end of a track.
     */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String name;
    public String title;
    public String folder;
    public Type type = Type.AUTOMATIC;
    public int flags;
    public String extras;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Maps play position to item index. It is used only while its size equals the number of items;
     * an order of any other size is replaced on the next step in SHUFFLE mode.
     */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track. The setter does not check other values, so getItem returns null
     * for any out-of-range index.
     */
    public int currentIndex = -1;
    public int playbackPosition;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * Builds the list from a file that was loaded.
     */
    Playlist(PlaylistFile file, Context context, byte flags) throws IOException {
        try {
            JSONObject json = file.json;
            // toJson drops null fields because put with null removes the key. optString with a
            // null default therefore reads them back as null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            this.flags = json.optInt("flags");
            extras = json.optString("extras", null);
            // type, both modes, currentIndex and items are required. A missing key throws
            // JSONException, an unknown enum name throws IllegalArgumentException, and both become
            // an IOException below.
            type = Type.valueOf(json.getString("type"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentIndex = json.getInt("currentIndex");
            playbackPosition = json.optInt("playbackPosition");
            JSONArray array = json.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject entry = array.getJSONObject(n);
                // Missing item text fields read back as empty strings, not null. An artist saved
                // as null therefore reloads as "".
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")),
                        entry.getString("uri"), entry.optString("title"), entry.optString("description"));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                items.add(item);
            }
            // With no saved order the field stays null, and toPosition builds one when the list is
            // in SHUFFLE mode.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int n = 0; n < order.length(); n++) {
                    shuffleOrder.add(order.getInt(n));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * Playlists are changed on the main thread only.
     */
    static void checkState() {
        // Comparing loopers tells whether the caller is on the main thread; any other thread gets
        // an IllegalStateException.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist changed off the main thread");
        }
    }

    /**
     * A list with a remote playlist entry has to be expanded by the playlist manager.
     */
    static boolean isExpandable(Context context) {
        // Scans the app's track type array resource, not this list's items. A single
        // REMOTE_PLAYLIST entry is enough.
        for (String type : context.getResources().getStringArray(R.array.Audio525247_track_types)) {
            if (AudioItem.Type.REMOTE_PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1, so no row is marked current
        // when there is no track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The download cache keys an item by its address.
     */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Two lists match when they are the same list by id, whatever their contents.
     */
    public boolean matches(Playlist other) {
        // A list with a null id matches only itself.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * When this list matches playing, puts the cursor on item (found by equals, else by address)
     * and takes state, so a list that replaces the playing one keeps its track.
     */
    void follow(Playlist playing, AudioItem item, AudioService.State state) {
        if (matches(playing) && item != null) {
            // indexOf uses AudioItem.equals. If that finds nothing, the loop takes the first item
            // whose address matches ignoring case, and stops there because its condition tests
            // index == -1.
            int index = items.indexOf(item);
            for (int n = 0; index == -1 && n < items.size(); n++) {
                index = item.uri.equalsIgnoreCase(items.get(n).uri) ? n : -1;
            }
            // If the track is not in this list, the cursor and player state stay as they were.
            if (index != -1) {
                currentIndex = index;
                playerState = state;
            }
        }
    }

    /**
     * A new random play order that starts with the current track, so that every other track still
     * lies ahead of it.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int n = 0; n < items.size(); n++) {
            shuffleOrder.add(n);
        }
        // With 4 items and currentIndex 2, a shuffled [3, 2, 0, 1] becomes [2, 3, 0, 1]. The cast
        // makes remove drop the value, not the position. With currentIndex -1 nothing is removed
        // and the order stays fully random.
        Collections.shuffle(shuffleOrder);
        if (shuffleOrder.remove((Integer) currentIndex)) {
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves the cursor one step in play order and returns the new index, or -1 where the list ends
     * (after its last track with repeat OFF; the cursor stays). Repeat ONE_TRACK and ALL_TRACKS
     * wrap to the first track; at a track's end (AUTOMATIC) ONE_TRACK keeps the track, while a
     * manual step moves on.
     */
    public int next(AdvanceType advance) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only the end of a track replays it under ONE_TRACK, and only with a valid cursor.
        // Otherwise this falls through to a normal step.
        if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // From no current track (-1), the position becomes 0, the first track in play order. With
        // 3 items in list order, index 2 and repeat ALL_TRACKS, position 3 wraps to 0.
        int position = toPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = toIndex(position);
        return currentIndex;
    }

    /**
     * Moves the cursor one step back in play order and returns the new index. From the first track
     * it wraps to the last unless repeat is OFF, where it returns -1 and the cursor stays.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = toPosition(currentIndex) - 1;
        if (position < 0) {
            // From no current track, toPosition gives -1 and position becomes -2. Because
            // currentIndex is -1, this goes to the last track even with repeat OFF.
            if (repeatMode == RepeatMode.OFF && currentIndex != -1) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = toIndex(position);
        return currentIndex;
    }

    private boolean isShuffled() {
        // An order whose size no longer matches the items counts as none, so after tracks are
        // added or removed, toPosition builds a fresh order.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size();
    }

    /**
     * The place of index in play order; -1 for no current track. A list set to shuffle without a
     * fitting order (built or loaded with the mode alone) gets one first.
     */
    private int toPosition(int index) {
        // shuffle() puts the current track first, so the step from it continues at position 1.
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
        // When the sizes match, the order holds every valid index, so indexOf finds the current
        // track.
        return isShuffled() && index != -1 ? shuffleOrder.indexOf(index) : index;
    }

    private int toIndex(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Enums are stored by name for the constructor's valueOf, and these keys must match the
        // ones the constructor reads.
        json.put("id", id).put("name", name).put("title", title).put("folder", folder).put("flags", flags)
                .put("extras", extras).put("type", type.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
                .put("playbackPosition", playbackPosition);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            // The order is saved as it is, so a reloaded list resumes the same shuffle.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Puts a list together from its settings and tracks.
     */
    public static class Builder {

        public enum TrackSource {
            ARRAYS
        }

        public String id;
        public String title;
        public String assetPath;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public TrackSource trackSource;
        public int currentIndex = -1;
        public List<Integer> shuffleOrder;
        public int playbackPosition;
        protected final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        Builder() {
        }

        /**
         * One track per entry of files; a missing title, description or type is left empty or
         * taken as an asset.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int n = 0; n < files.length; n++) {
                // The arrays pair up by position. With 3 files and 1 type, the second and third
                // tracks become ASSETs. An unknown type name throws IllegalArgumentException, and
                // the files array sets the number of tracks.
                items.add(new AudioItem(n < types.length ? AudioItem.Type.valueOf(types[n]) : AudioItem.Type.ASSET,
                        files[n], n < titles.length ? titles[n] : "", n < descriptions.length ? descriptions[n] : ""));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Without an explicit id, the asset path becomes the id, which is the key matches()
            // compares.
            playlist.id = id != null ? id : assetPath;
            playlist.name = activityClassName;
            playlist.title = title;
            playlist.folder = assetPath;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // The items are added first, so the range check sees them. An out-of-range cursor
            // becomes -1, meaning no current track.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            playlist.playbackPosition = playbackPosition;
            // An order that does not fit the tracks is dropped. The order that is kept is copied
            // into a new list for the playlist.
            if (shuffleOrder != null && shuffleOrder.size() == items.size()) {
                playlist.shuffleOrder = new ArrayList<>(shuffleOrder);
            }
            return playlist;
        }
    }

    /**
     * Builds a list from the track arrays for an existing list, keeping its id, title, cursor and
     * modes. The id is the list's asset folder. Each remote playlist entry (.pls or .m3u) is
     * fetched and replaced by the live streams it lists; an entry that cannot be fetched, or lists
     * none, stays as given. Runs on a worker thread; cancel() may come from any thread.
     */
    public static class PlaylistExpander extends Builder {

        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        private static final int TIMEOUT_MILLISECS = 5000;
        private static final int MAX_BYTES = 65536;

        public volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            // The id also serves as the asset path, so build() sets both the id and the folder to
            // it.
            this.assetPath = id;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before expand starts keeps CANCELLED: the tracks are still set, but no
            // entry is fetched and the state never becomes DONE.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            setTracks(files, titles, descriptions, types);
            for (int n = 0; n < items.size() && !isCancelled(); n++) {
                if (items.get(n).type == AudioItem.Type.REMOTE_PLAYLIST) {
                    List<AudioItem> streams = fetch(items.get(n));
                    // An entry that yields no streams, or whose fetch ended after a cancel, stays
                    // in place as given.
                    if (!streams.isEmpty() && !isCancelled()) {
                        items.remove(n);
                        items.addAll(n, streams);
                        // Skips past the inserted streams so they are not examined again. Three
                        // streams put in at n=2 leave n at 4, and the loop's n++ moves on to 5.
                        n += streams.size() - 1;
                    }
                }
            }
            // Only a RUNNING expander becomes DONE, so a cancel during the loop stays CANCELLED.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.DONE;
            }
            return this;
        }

        /**
         * The streams the entry's playlist file lists, titled from the file or else as the entry;
         * empty when it cannot be had.
         */
        private List<AudioItem> fetch(AudioItem entry) {
            List<AudioItem> streams = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(entry.uri);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // Reading stops on cancel, at the end of the stream, or once 64 KiB are held.
                    // The limit is checked before each read, so the last read can go past it by up
                    // to 4095 bytes.
                    for (int count; !isCancelled() && bytes.size() < MAX_BYTES && (count = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, count);
                    }
                }
                // A body that reaches the limit yields no streams, so the entry stays as given.
                if (bytes.size() >= MAX_BYTES) {
                    return streams;    // not a playlist file, maybe the stream itself
                }
                // Splits on any run of CR and LF together with the whitespace around it, so blank
                // lines and indentation disappear.
                String[] lines = bytes.toString("UTF-8").trim().split("\\s*[\r\n]+\\s*");
                // PLS is recognised by its first line only; any other body is read as M3U.
                boolean pls = lines[0].equalsIgnoreCase("[playlist]");
                // PLS: FileN=address and TitleN=title; M3U: an address per line, #EXTINF:length,title before it.
                Map<String, String> plsFiles = new LinkedHashMap<>();
                Map<String, String> plsTitles = new HashMap<>();
                String title = null;
                for (String line : lines) {
                    String key = line.toLowerCase(Locale.ROOT);
                    int equals = line.indexOf('=');
                    if (pls) {
                        if (key.startsWith("file") && equals > 0) {
                            // The number after "file" pairs an address with its title.
                            // "File1=a.mp3" and "Title1=Radio" both key to "1". Keys are
                            // lower-cased, but the value keeps its case.
                            plsFiles.put(key.substring(4, equals), line.substring(equals + 1));
                        } else if (key.startsWith("title") && equals > 0) {
                            plsTitles.put(key.substring(5, equals), line.substring(equals + 1));
                        }
                    } else if (key.startsWith("#extinf:")) {
                        // The title is the text after the first comma and applies only to the next
                        // address line.
                        title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Each address is resolved against the playlist's URL, so relative entries
                        // work. A malformed one throws MalformedURLException, an IOException, and
                        // the whole entry then yields nothing.
                        streams.add(stream(entry, new URL(url, line).toString(), title));
                        title = null;
                    }
                }
                // PLS streams are added in the order their File lines appear, which the
                // LinkedHashMap keeps.
                for (Map.Entry<String, String> file : plsFiles.entrySet()) {
                    streams.add(stream(entry, new URL(url, file.getValue()).toString(), plsTitles.get(file.getKey())));
                }
            } catch (IOException | ClassCastException e) {
                // Any failure drops the streams found so far, so an entry is replaced either
                // wholly or not at all.
                streams.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return streams;
        }

        private static AudioItem stream(AudioItem entry, String uri, String title) {
            // A missing or empty title falls back to the entry's own title. The description always
            // comes from the entry.
            return new AudioItem(AudioItem.Type.LIVE_STREAM, uri, title != null && !title.isEmpty() ? title : entry.title,
                    entry.description);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist as saved in a private file: a JSON object with the time it was written.
     */
    public static class PlaylistFile {

        public enum LoadState {
            NONE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.NONE;
        public long timestamp;
        /**
         * Holds only the playlist object; the write time is stored beside it in the file.
         */
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // Cancellation is checked after each read. A cancelled load returns with the state
            // left CANCELLED and json unchanged.
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                // A body that is not valid JSON, or that lacks timestamp or playlist, sets FAILED
                // instead of throwing. Only read errors throw.
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("timestamp");
                json = file.getJSONObject("playlist");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // Stamped with the time of this write, and the field is updated even if the write then
            // fails.
            timestamp = System.currentTimeMillis();
            try {
                // The file is one UTF-8 JSON object with timestamp and playlist keys, the same
                // shape load reads back.
                out.write(new JSONObject().put("timestamp", timestamp).put("playlist", json).toString()
                        .getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
