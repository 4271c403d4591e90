package com.albetro.Hi1Music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks in the background and reports on them through local broadcasts.
 */
public class AudioService extends Service {

    public enum State {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.albetro.Hi1Music.audio.action.";

    public int errorCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private boolean autoPlayNext;
    private MediaPlayer player;
    /**
     * The service waiting for a list to be loaded, that list's id and the track to play from it.
     */
    private static AudioService waiting;
    private static String waitingPlaylistId;
    private static int waitingIndex;

    /**
     * Called on the playlist manager's thread. A service waiting for this list takes it and plays
     * its track on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = waiting;
        if (service != null && playlist.id != null && playlist.id.equals(waitingPlaylistId)) {
            waiting = null;
            final int index = waitingIndex;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && getPlayAction().equals(intent.getAction())) {
            int index = intent.getIntExtra("com.albetro.Hi1Music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            // A track of a list this service does not hold: the list is loaded first
            // (PLAYLIST_LOAD_INTENT), and onPlaylistLoaded plays the track.
            String playlistId = intent.getStringExtra("com.albetro.Hi1Music.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.albetro.Hi1Music.extra.PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waiting = this;
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waiting = null;
                }
            } else {
                play(index);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (waiting == this) {
            waiting = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * A track the download cache holds is played from its cached file.
     */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return cache.getPath(item.uri);
        }
        return null;
    }

    /**
     * Plays track index of the list: from the download cache, the list's asset folder, or the
     * item's path or address.
     */
    void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        state = State.Preparing;
        try {
            String cached = cachedPath(item);
            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    state = State.Playing;
                }
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            state = State.Stopped;
        }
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

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStreaming() {
        return false;
    }

    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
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

    public void setAutoPlayNext(boolean autoPlayNext) {
        this.autoPlayNext = autoPlayNext;
    }
}
