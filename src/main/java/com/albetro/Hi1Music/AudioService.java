/*
 * Plays tracks in a Service, with one MediaPlayer per track. onStartCommand turns a started
 * intent's action into play, pause, stop, next or previous; a bound client gets the service
 * through LocalBinder, hands it a Playlist and reads the state, position and now-playing text.
 * Each track goes playTrack, then setDataSource, then prepareAsync. onPrepared starts it if the
 * state is still Preparing, onCompletion moves on in play order, and onError skips ahead when the
 * service is advancing by itself. Every state change is copied into the playlist and sent as a
 * STATE_CHANGED local broadcast, and the static running field lets the playlist manager's worker
 * reach the live instance.
 */
package com.albetro.Hi1Music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist's tracks in the background and reports on them through local broadcasts.
 * Started intents carry the play, pause, stop, previous and next actions; a bound client reads
 * the state and hands over the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing means a track is being readied and will start once ready; a pause during
     * preparation gives Paused, and the track then stays unstarted when it becomes ready.
     */
    public enum State {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.albetro.Hi1Music.audio.action.";
    private static final String BROADCAST_PREFIX = "com.albetro.Hi1Music.broadcast.";
    private static final String EXTRA_PREFIX = "com.albetro.Hi1Music.extra.";

    /**
     * Tracks that failed in a row; while playing on by itself the service gives up once every
     * track has failed.
     */
    public int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private boolean autoPlayNext;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared in releasePlayer; position, duration and seeking check it
     * before touching the player.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * Kept from the last start intent that carried PLAYER_TYPE, and echoed in every state
     * broadcast.
     */
    private int playerType;
    /**
     * stop passes it to stopSelf, which ends the service only if no newer start request has
     * arrived since.
     */
    private int lastStartId;
    /**
     * Set in onCreate and cleared in onDestroy; it is volatile because onPlaylistLoaded reads it
     * on the playlist manager's worker thread.
     */
    private static volatile AudioService running;
    /**
     * The list this service waits to be loaded, and the track to play from it.
     */
    private volatile String waitingPlaylistId;
    /**
     * Written before the load intent is sent and read once the list arrives; -1 means play's
     * default choice.
     */
    private int waitingIndex;

    /**
     * The playlist manager's worker hands over a list it loaded, before the list becomes current;
     * it follows the track the running service plays. Only that list, held by no one else yet,
     * is changed.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so a concurrent onDestroy cannot null it between the check and
        // its use.
        final AudioService service = running;
        if (service != null) {
            playlist.follow(service.getPlaylist(), service.getCurrentItem(), service.getState());
            // A service waiting for this list takes it and plays its track, on the main thread.
            if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
                // Cleared before posting, so a second load of the same list does not start
                // playback again.
                service.waitingPlaylistId = null;
                final int index = service.waitingIndex;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // setPlaylist and play change the player and the service state, which the
                        // other entry points change on the main thread.
                        service.setPlaylist(playlist);
                        service.play(index);
                    }
                });
            }
        }
    }

    /**
     * As onPlaylistLoaded, for a list the manager expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded even for intents that are ignored, so stopSelf always gets the newest id.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // START_NOT_STICKY: the system does not recreate the service after killing it just to
            // deliver a null intent.
            return START_NOT_STICKY;
        }
        // An intent without PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // A track of a list this service does not hold: the list is loaded first
            // (PLAYLIST_LOAD_INTENT), and onPlaylistLoaded plays the track.
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Waits only when both extras are present and the service holds another list or none;
            // otherwise the index is played on the list it holds, so a request with the current
            // list's id plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing waiting, and no track is played.
                    waitingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (playlist != null && action.equals(getNextAction())) {
            // A user skip uses MANUAL; onCompletion uses AUTOMATIC instead. Without a playlist,
            // next and previous are ignored.
            playTrack(playlist.next(Playlist.AdvanceType.MANUAL));
        } else if (playlist != null && action.equals(getPreviousAction())) {
            playTrack(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before the player is released, so onPlaylistLoaded no longer hands lists to a
        // service that is going away.
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isIdle() {
        return state == State.Stopped;
    }

    /**
     * True once the player has the track ready, playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /**
     * True when the track comes from a remote address rather than from the device.
     */
    public boolean isStreaming() {
        // setDataSource sets streaming anew for each track, and it is reported only while not
        // stopped.
        return streaming && !isIdle();
    }

    /**
     * In milliseconds, or -1 while no track is ready.
     */
    public int getCurrentPosition() {
        // prepared implies the player is non-null, because releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player
            // after seeking.
            send(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /**
     * The track last handed to the player, or null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title (or address) with its artist, album and year, e.g. "T (A, B)"; no_track
     * while nothing plays.
     */
    public String getNowPlayingText() {
        if (isIdle() || currentItem == null) {
            return getString(R.string.no_track);
        }
        List<String> details = new ArrayList<>();
        // Empty fields are skipped: artist A, no album and year 1999 give "T (A, 1999)", and with
        // none of the three the bare title is returned.
        for (String detail : new String[]{currentItem.artist, currentItem.album, currentItem.year}) {
            if (!TextUtils.isEmpty(detail)) {
                details.add(detail);
            }
        }
        // A track without a title is shown by its address.
        String text = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        return details.isEmpty() ? text : text + " (" + TextUtils.join(", ", details) + ")";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * When set, a track that cannot be played is skipped instead of stopping playback. The
     * service sets it when it moves on by itself at the end of a track.
     */
    public void setAutoPlayNext(boolean autoPlayNext) {
        this.autoPlayNext = autoPlayNext;
    }

    /**
     * Resumes a paused track when index is its own (or -1); otherwise plays the track at index,
     * or the first in play order for -1.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // && binds tighter than ||, so same holds for -1, or for the current index when that slot
        // still holds the item being played; for example, index 2 with current index 2 and
        // currentItem at slot 2 gives same.
        boolean same = index == -1 || index == playlist.getCurrentIndex()
                && AudioItem.isSame(playlist.getItem(index), currentItem);
        // Paused with the track ready resumes it; paused while still preparing goes back to
        // Preparing, so that onPrepared starts it.
        if (same && state == State.Paused) {
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                setState(State.Preparing);
            }
        } else if (!same || isIdle()) {
            // For -1, the playlist is asked for its next index in manual mode.
            playTrack(index != -1 ? index : playlist.next(Playlist.AdvanceType.MANUAL));
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index that getItem gives null for leaves the current player and state untouched.
        if (item == null) {
            return;
        }
        // The old player is released before the index moves, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set goes through onError as if the player had failed, so the
            // error broadcast and the auto-skip apply the same way; currentItem is already set for
            // the message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Preparing is set before prepareAsync because onPrepared starts the track only in that
        // state.
        setState(State.Preparing);
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        send(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Runs asynchronously, so a remote address does not block the main thread; onPrepared or
        // onError follows.
        player.prepareAsync();
    }

    /**
     * The one place where a track's source is picked: an asset inside the playlist's folder, or
     * the item's path or address; a track the download cache holds is played from its file.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        String cached = cachedPath(item);
        // The cache is checked first, so a downloaded copy wins over the asset, path or address.
        if (cached != null) {
            player.setDataSource(cached);
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder songs and uri a.mp3 open songs/a.mp3, and an empty folder opens
            // a.mp3 at the root of the assets.
            AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            }
        } else {
            // Set only for item types that are remote; a local FILE path does not count as
            // streaming.
            streaming = item.isRemote();
            player.setDataSource(item.uri);
        }
    }

    /**
     * The file of a track the download cache holds, or null.
     */
    static String cachedPath(AudioItem item) {
        // Reads the map registered under audio_cache.dat; while none is registered, nothing is
        // played from the cache.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A record marked cached whose file has gone is ignored, so the track falls back to its
        // own source.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return cache.getPath(item.uri);
        }
        return null;
    }

    private void pause() {
        // Only a playing player is paused; a preparing one keeps preparing while the state becomes
        // Paused, so onPrepared will not start it.
        if (state == State.Playing) {
            player.pause();
        }
        if (state == State.Playing || state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            releasePlayer();
            setState(State.Stopped);
        }
        // stopSelf is asked whether or not a player existed.
        stopSelf(lastStartId);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        errorCount = 0;
        // Skipped when a pause arrived during preparation: the track is ready but stays unstarted
        // until play resumes it.
        if (state == State.Preparing) {
            player.start();
            setState(State.Playing);
        }
    }

    /**
     * Goes on in play order; with repeat off the list ends after its last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Marks auto-advance, so a failing next track is skipped instead of stopping playback; it
        // stays set until setAutoPlayNext clears it.
        autoPlayNext = true;
        int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        // -1 from the playlist, for example past the last track with repeat off, stops playback
        // and lets the service end.
        if (next == -1) {
            stop();
        } else {
            playTrack(next);
        }
    }

    /**
     * Stops and reports the track that cannot be played, then skips to the next one if the
     * service was playing on by itself and some track is left untried.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        // Counted before the skip check: with 4 tracks, the fourth failure in a row gives 4, which
        // is not below 4, so playback stays stopped.
        errorCount++;
        releasePlayer();
        setState(State.Stopped);
        send(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, TextUtils.isEmpty(item.title) ? item.uri : item.title)));
        if (autoPlayNext && playlist != null && errorCount < playlist.size()) {
            playTrack(playlist.next(Playlist.AdvanceType.MANUAL));
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // The state is kept in the playlist as well as in the service.
            playlist.playerState = state;
        }
        send(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
