/*
 * Runs a track list screen: a RecyclerView of the playlist above a control bar. Playback runs in a
 * bound AudioService, download and progress records live in a bound AudioCacheService, and
 * Audio525247_PlaylistManager loads the list through started intents. onStart binds both services
 * and registers four local broadcast receivers; onStop saves an expandable list, then unbinds and
 * unregisters. A list built in onCreate or delivered by a manager broadcast goes to the adapter,
 * the service and a background CacheSyncTask that reconciles cache records with stored files.
 * Shuffle and repeat modes live in shared preferences and are mirrored into both playlists.
 */
package com.albetro.Hi1Music;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio525247 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean sharedFlag = true;
    /**
     * Static, so one instance serves every Audio525247; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
    /**
     * Background color last reported by onToolbarSwatchReady; it is painted onto the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. refreshPlayerUi
     * and the broadcast handlers compare it with the no_track string to decide whether service
     * text may overwrite it. It is saved as StatusText for onCreate to restore.
     */
    private String statusText;
    /**
     * The bound playback service, taken from the LocalBinder in onServiceConnected. It stays null
     * until the first connection and is cleared in onDestroy, so nearly every use checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart, so it is true as soon as the bind is
     * accepted, before onServiceConnected runs. onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * The bound cache service. CacheSyncTask, the context menu and cachedFileExists read download
     * state through it. While it is null they fall back to started intents or to
     * CacheItem.empty().
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest task started by startCacheSync, kept only so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState; null until dialog 2 has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of dialog 2's scroll view. It is reset to 0 for each new lookup,
     * saved from the live view while the dialog shows, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the sections of dialog 2. fillTrackInfo sets all of them, always
     * leaving artist, album and year empty. They round-trip through the instance state under
     * TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog(3) reads it, and it is cleared when the lookup answers, fails or is
     * cancelled. Saved as GettingTrackInfo, so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Running track info lookup; the cancel listener of dialog 3 and onDestroy call cancel(true)
     * on it.
     */
    TrackInfoTask currentTask;
    /**
     * URI of a stream whose lookup is not repeated: a live stream with this URI goes straight to
     * dialog 2 with empty metadata. Volatile, so a write from another thread is seen by the UI
     * thread. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist manager loads the list from, and saves it to,
     * Audio525247_playlist.json; false when it is built from the resource arrays. It drives the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both the list and the service are there;
     * onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu. It is null before onCreateOptionsMenu and whenever the
     * list is not refreshable, and the spinner cannot be shown while it is null.
     */
    private MenuItem refreshItem;
    /**
     * True while a refresh spinner was asked for but could not be shown because refreshItem was
     * null. onCreateOptionsMenu starts the spinner when it sees the flag, and the flag survives
     * recreation as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable lists and saved as
     * NeedRefreshAction.
     */
    private boolean refreshable;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it. While
     * true, onCreate loads the list with a maximum age of 0 and onSaveInstanceState records the
     * scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Listener installed on the cache service as externalListener while it is bound; onStop clears
     * the service side before unbinding.
     */
    private CacheStateUpdater cacheStateUpdater;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class name in activity_000_classes, found once in onCreate; it stays -1 when
     * the name is absent. ActivityTitles.get receives it for the fallback share text.
     */
    int classIndex = -1;
    /**
     * Permission flow in progress: the request code (1 ringtone, 2 notification, 3 alarm) and the
     * track index it is for. Both are -1 when nothing is pending, and each end of the flow resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * One Toast, created on first use and reused by showToast, so a new message replaces the one
     * on screen.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next and the time and title texts; applyThemeColors overwrites
     * it from the swatch or the toolbar theme.
     */
    private int iconColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators in their off states; applyThemeColors derives it
     * from iconColor.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect; serviceBinding marks a
     * bindService call made by onStart or playTrack. onStart binds only when both are false, and
     * onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context menu entries and the matching cases of
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action in the options menu as an always-shown icon; when false the item is
     * removed.
     */
    private boolean shareOptionShown = true;
    /**
     * Phase of the blinking current time; the blink runnable flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. showTrackInfo and the dialog 3 paths use it to switch dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. onServiceConnected
     * plays it once list and service are there; refreshAdapter plays it only when the service is
     * idle or paused elsewhere, and drops it in any case, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection, takes the service from the binder, refreshes the control bar and reconciles
     * the two playlists. A service list that matches this one is adopted, so activity and service
     * share one object and one current index; a service with no list receives this one. Pending
     * auto play is then honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A service paused on this list makes the current time blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A matching list replaces the activity's own and the adapter follows, so the
                    // highlighted row is the one the service plays. A non-empty list that does not
                    // match is left alone, and the service keeps playing the other list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlayNext(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service list receives this activity's list, with the
                    // error count zeroed and auto-play-next turned off, as playTrack does.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlayNext(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending. Both are reset after
                // playing, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the saved modes, which take precedence over the playlist's
            // own fields.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection, points the cache service at the shared audio_cache.dat file and starts a
     * merge of this activity's own cache file when one exists. It then installs the state listener
     * and tries to start the cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    // When the service already uses another file, that file's map is stored with
                    // putCache and a save is requested before switching, so its records are kept.
                    // A service with no current file switches with true as the second argument,
                    // the other paths with false.
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.requestSave(cacheService.currentFilename);
                            cacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    // With no map loaded yet, the service simply switches to the shared file.
                    cacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            AudioCacheService loaderService = audioCacheService;
            // The merge is skipped when the file is reported missing or is already the service's
            // current file. The service starts the loader, so it runs under the service context
            // rather than this activity.
            if ("Audio525247_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(loaderService, "Audio525247_cache.dat")
                    && !"Audio525247_cache.dat".equals(loaderService.currentFilename)) {
                // Merge the activity's own cache file into the shared cache.
                Intent intent = new Intent(loaderService, AudioCacheLoader.class);
                intent.putExtra("com.albetro.Hi1Music.extra.FILENAME", "Audio525247_cache.dat");
                intent.putExtra("com.albetro.Hi1Music.extra.MERGE_AND_DELETE", true);
                loaderService.startService(intent);
            }
            // The updater is bound to this activity; onServiceDisconnected drops the field and
            // onStop removes it from the service before unbinding.
            cacheStateUpdater = new CacheStateUpdater(Audio525247.this);
            cacheService.externalListener = cacheStateUpdater;
            // The sync needs both this service and a playlist; if the list is not loaded yet, the
            // playlist broadcast starts it later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and updater are cleared here; audioCacheService still points at the
            // old service object.
            cacheBound = false;
            cacheStateUpdater = null;
        }
    };
    /**
     * Toggles the current time between VISIBLE and INVISIBLE. INVISIBLE keeps its layout space,
     * so the bar does not shift while blinking.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkState starts false, so the first tick hides the time and the next shows it
                // again; a missing view leaves the phase unchanged.
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Reads the position once per run and reposts itself every second while the service plays.
     * Once playing stops, the chain ends on its next run, and refreshPlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none: ProgressBar clamps
                    // setProgress(-1) to 0 and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio525247.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without an artist the list starts at album or year. Example: album Live and year
                // 2001 give Song (Live, 2001); a year alone gives Song (2001); none of the three
                // leaves just Song.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the storage step of setting a ringtone, notification or alarm sound. With
     * WRITE_EXTERNAL_STORAGE granted, it calls setRingtone at once with the type chosen from the
     * request code. Otherwise it asks, first showing a rationale dialog when the platform advises
     * one, and onRequestPermissionsResult finishes the work with the same code.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        // Stored before the check, so the dialog and onRequestPermissionsResult can find the item
        // index later.
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial that did not
            // block further asking; the rationale dialog then requests the permission only on the
            // positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Anything other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525247.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system dialog is shown directly and the pending values stay
            // set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the values
        // getRingtoneTypeName accepts. onRequestPermissionsResult uses the same mapping.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request completed here, so nothing is left pending.
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAge in milliseconds. The
     * answer comes back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver expand it from the resource arrays instead.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.albetro.Hi1Music.Audio525247.PlaylistManager.action.LOAD", null, this,
                Audio525247_PlaylistManager.class);
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.FILENAME", "Audio525247_playlist.json");
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a stream item. With metadata other than the
     * StreamMetadata.empty() reference, the title gains the current song and the stream section
     * lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always cleared, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String info;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title Radio One and song title Song A give Radio One, an empty line,
            // then Song A; an empty song title leaves just Radio One.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Lines are joined with the platform line separator. A status other than 0 reads as
            // online, and the listener line takes both the current and the unique count.
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by stream lookup listeners and by onPrepareDialog for a URI already recorded in
     * lastBadHtml. It drops the task and item at once, then, on the UI thread, removes progress
     * dialog 3, fills the fields and shows dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so a later showDialog(3) builds a fresh
                    // progress dialog with its cancel listener.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle off (SEQUENTIAL) shows the plain shuffle icon in accentColor; SHUFFLE keeps the
     * current drawable and tints it with iconColor. Any other value falls back to the off look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's, saves it under
     * PLAYLIST_MODE and shows the message as a toast when non-empty. Turning shuffle on reshuffles
     * the local list first, so a fresh order exists to copy to the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is updated even when it is a different object, so the toggle takes
        // effect on what is playing.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                Playlist current = this.playlist;
                boolean copied = false;
                // Reuse this activity's shuffle order when it fits the service playlist.
                if (current != null && current.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || current.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // The order is copied only when its size equals the service list's, or the
                    // service list is empty, so indices stay in range. Example: a local order of
                    // 12 entries and a service list of 12 items is copied; with 15 service items
                    // the service shuffles on its own.
                    servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously; getShuffleMode reads the value back on every call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat OFF shows the repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in iconColor. Any other value falls back to the off
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this activity's list, redraws the indicator,
     * saves it under REPEAT_MODE and toasts the message when non-empty. Unlike shuffle, the
     * service gets it through setRepeatMode instead of an edit of its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message with OK and Cancel. One click listener serves both buttons and tells them
     * apart by the which argument. The cancel listener covers Back or a tap outside, where no
     * button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only while playing
     * and only when the service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        // Buttons are looked up on first use and cached; both may be absent when the control stub
        // yielded no view.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * maps that name to. CacheSyncTask calls it from its worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * New track info is shown from the dialog's top.
     */
    void onTrackInfoUpdated() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup has answered: its task and item are dropped, so a cancel of dialog 3 afterwards
     * has nothing to cancel.
     */
    void unregisterTrackInfoListener() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The play/pause pair, which the dialog opens over, shows play unless the service plays.
     */
    void unplayPlaypause() {
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Explains the need for the system write settings permission and, on OK, opens the settings
     * screen for this package with request code 50. onActivityResult then rechecks
     * canWriteSettings and, if granted, continues to ensureStoragePermission with the stored code
     * and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.albetro.Hi1Music"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while keeping the playing position. When this
     * activity's list equals the service's, by reference or field by field, the new list goes over
     * directly. Otherwise the service's list must match the new one or nothing changes; the
     * playing item is then located in the new list and the player state copied before the
     * hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        Playlist other = current;
                        if (!ObjectUtils.equal(servicePlaylist.type, other.type)
                                || !ObjectUtils.equal(servicePlaylist.id, other.id)
                                || !ObjectUtils.equal(servicePlaylist.name, other.name)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.flags, other.flags)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.extras, other.extras)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // Differing lists plus a service list that does not match the new one mean the
                // service plays something else: it keeps its list and no hand-over happens.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The old index is kept only when the new list holds the same item there.
                    // Example: the service plays index 3, b.mp3, and a track was inserted at the
                    // front. Index 3 now holds another item, so the search finds b.mp3 at 4 and
                    // the new list's current index becomes 4.
                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the playing item in the new playlist, first by item, then by URI.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // Fallback: the first item whose URI equals the playing one ignoring
                            // case, for items that are not equal but name the same address.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Not found (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied into the list; savePosition later stores it as
                // playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Ignores null or empty messages. The Toast is created once with empty text and then reused,
     * so repeated calls replace the visible text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the control bar. A color of -1 means none was given, so iconColor comes from the
     * toolbar theme's foreground, or keeps its old value when there is no theme. accentColor is
     * the theme's secondary color derived from iconColor, or iconColor itself. Buttons and texts
     * take iconColor; shuffle and repeat take accentColor until their indicators are redrawn.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
                this.iconColor = color;
            }
        } else {
            this.iconColor = color;
        }
        accentColor = this.iconColor;
        // The theme is looked up again for the accent, whichever branch set iconColor.
        int themeId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.iconColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and phone hardware for the ringtone type. The first failure shows its toast and stops. The
     * result comes back through SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only a phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without it, and onTrackContextMenu applies the same rule.
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the type; its
                    // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.albetro.Hi1Music.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.albetro.Hi1Music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.albetro.Hi1Music.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the total time label; the view is looked up once and cached, and a missing view is
     * ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one track of this list. The index becomes the local current index and the item is read
     * from the adapter's list. With both item and service present, the list is handed over and a
     * PLAY intent carrying the index is started; otherwise nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null && adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlayNext(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.albetro.Hi1Music.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlayerUi look it up again and
            // take the service's now-playing text.
            titleView = null;
            // Reached when the service object is known but the connection was lost; the same PLAY
            // intent is used to rebind, and onServiceConnected refreshes the bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Sets the current time label, looking the view up once; stopProgressUpdates and the blink
     * runnable depend on this cached view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even when the view
     * is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards, then starts the refresh spinner. The asset path, type, saved modes and class
     * name travel through the static setCurrentPlaylist, the array ids through extras.
     * PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.albetro.Hi1Music.Audio525247.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525247_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = "Audio525247/playlist_965980_821325_525247";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio525247_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525247_track_files);
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525247_track_titles);
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525247_track_descriptions);
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525247_track_types);
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.FILENAME", "Audio525247_playlist.json");
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Runs the cache sync once both the cache service, with its records read, and the list are
     * there, whichever comes first. onStop cancels it.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Each call starts a fresh task; the field keeps only the latest one for onStop to
            // cancel.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shows the current list. The adapter is created once and afterwards just given the new list,
     * and the view scrolls to the row saved by savePosition. Pending auto play is then resolved
     * when a service is known.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex comes from getPreferences, which is private to this activity class, and
            // defaults to the top row.
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean active = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is idle, or paused on another
                // list. A service paused on this list is not restarted. autoPlayTrack is dropped
                // either way.
                if (audioService.isIdle() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean active = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, shared by any code opening
     * the same name; the list position uses getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.albetro.Hi1Music.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, OFF when none is saved. valueOf throws on a stored name that
     * is not a RepeatMode constant. The playlist and service fallbacks run only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same as getRepeatMode for the shuffle mode saved under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, plus the list's player state and current
     * index. onPause and the refresh action call it, so the scroll position survives both.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, for example with an empty list; stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this one, meaning playback controls and broadcasts
     * concern this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item's action view for a spinning ProgressBar. Without the item,
     * refreshing is set instead, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            pending = false;
        } else {
            // The menu item is not there yet; start once it is created.
            pending = true;
        }
        refreshing = pending;
    }

    /**
     * Zeroes the seek bar and the current time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Restores the refresh icon and clears any pending request, so a recreated menu does not spin.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshing = false;
    }

    /**
     * Resyncs the control bar with the service. When the service plays this list, the bar is
     * enabled and takes its maximum, position and times from the service, the one-second poller
     * starts if playing, and a seek listener is installed. Otherwise the bar is disabled and
     * zeroed, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no view was cached, no text
                    // was set, or the placeholder shows, so a title set by a broadcast survives
                    // later refreshes.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1, like a position of -1, means unknown and shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // User drags seek the service only when it plays this list, but the
                            // label follows the thumb either way; changes with fromUser false are
                            // ignored.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops the blink and shows the time again, so no paused look lingers once nothing
            // plays.
            stopProgressUpdates();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to save this list to Audio525247_playlist.json; the list goes
     * through the static setter and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.albetro.Hi1Music.Audio525247.PlaylistManager.action.SAVE", null, this,
                Audio525247_PlaylistManager.class);
        intent.putExtra("com.albetro.Hi1Music.PlaylistManager.extra.FILENAME", "Audio525247_playlist.json");
        Audio525247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Schedules the first blink tick after the timer's interval unless it is already running, so
     * repeated Paused broadcasts do not stack ticks.
     */
    private void startBlinking() {
        if (blinkHandler != null) {
            BlinkTimer timer = blinkHandler;
            if (!timer.running) {
                timer.handler.postDelayed(timer.tickRunnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Removes the pending blink tick, marks the timer stopped and makes the time visible, so it
     * never stays hidden mid-blink. Nothing happens before the current time view has been looked
     * up.
     */
    private void stopProgressUpdates() {
        if (blinkHandler != null && currentTimeView != null) {
            BlinkTimer timer = blinkHandler;
            timer.handler.removeCallbacks(timer.tickRunnable);
            timer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Row tap: negative indices are ignored, and any other index plays that track through
     * playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for one row. Each entry carries the track index as its item id and
     * its action as the group id, which onContextItemSelected switches on. An index outside the
     * list leaves the menu empty.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs phone hardware, matching the check in setRingtone.
            if (ringtoneEnabled && hasPhoneHardware()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered only where their handlers act.
            CacheItem cached = audioCacheService != null && item != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            // Queued or downloading items can be cancelled and are not offered for download again.
            boolean queued = cached.state == CacheItem.State.QUEUED || cached.state == CacheItem.State.DOWNLOADING;
            // current holds only when the service plays this list and this row is its current
            // track; only then are pause, resume and stop offered.
            boolean current = isPlaylistActive() && playlist.isCurrentIndex(index);
            boolean playing = current && audioService.isPlaying();
            boolean paused = current && audioService.isPaused();
            if (playing) {
                menu.add(16, index, 0, R.string.pause);
            } else if (paused) {
                menu.add(15, index, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, index, 0, R.string.play);
            }
            if (playing || paused) {
                menu.add(17, index, 0, R.string.stop);
            }
            // Restart also appears for a row with saved progress above 0, but only while a service
            // object is known.
            if (playing || paused || audioService != null && cached.progress > 0) {
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
            // Download entries need a downloadable, non-stream item that is neither downloaded nor
            // already queued.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream() && !cached.downloaded && !queued) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (queued) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            if (cached.downloaded) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Title reported for analytics, read from the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names from the same array onCreate searches to find classIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the material style name.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write settings screen. The result code is ignored and
     * the permission rechecked: if granted, the stored request continues to the storage step; if
     * refused, it is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar buttons. Play hands this list to the service and sends PLAY for the current
     * index, or 0 without a list; pause and stop send their actions. Prev and next move the
     * service when it plays this list; otherwise they move only the local index and redraw the
     * rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    // Unlike playTrack, this neither binds a disconnected service nor changes
                    // auto-play-next.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.albetro.Hi1Music.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.albetro.Hi1Music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the context menu action chosen for a row: the group id names the action and the item id
     * is the track index. Group 6 opens the track info progress dialog; other groups dispatch
     * below. Each handled group returns true, even when its checks fail and nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track and goes to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean reset = false;
                groups: switch (groupId) {
                    // Groups 1 to 3 first pass the write settings step: with the permission,
                    // straight to the storage step, otherwise through the explanation dialog. The
                    // request code is the group number, which setRingtone's caller maps to the
                    // ringtone type.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    // describeItem always wraps its text in listening_to; the
                                    // activity title fallback covers a result of length 0.
                                    String description = describeItem(selected);
                                    String text = description.length() == 0
                                            ? getString(R.string.listening_to, ActivityTitles.get(this, classIndex))
                                            : description;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download and play: builds a PLAY intent for AudioService with the
                            // track index, playlist id, manager action prefix, title and a
                            // PendingIntent that loads the saved list. It wraps this in a
                            // PendingIntent and gives it to the cache service as the autoplay
                            // target of the download.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes, so it is not matched to an earlier one
                                        // made from an equal intent.
                                        int requestCode = RequestCodes.next();
                                        Playlist current = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.albetro.Hi1Music.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.albetro.Hi1Music.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.albetro.Hi1Music.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.albetro.Hi1Music.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.albetro.Hi1Music.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio525247_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.albetro.Hi1Music.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio525247_PlaylistManager.createLoadIntent(this,
                                                "Audio525247_playlist.json");
                                        playIntent.putExtra("com.albetro.Hi1Music.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplay != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request goes out as a DOWNLOAD intent with
                                            // AUTOPLAY true and the PendingIntent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri, false, true, autoplay);
                                                // This break leaves only the inner switch, so the
                                                // analytics calls run and true is returned.
                                                break;
                                            }
                                            Intent download = new Intent("com.albetro.Hi1Music.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            download.putExtra("com.albetro.Hi1Music.extra.FROM_URI", selected.uri);
                                            download.putExtra("com.albetro.Hi1Music.extra.AUTOPLAY", true);
                                            download.putExtra("com.albetro.Hi1Music.extra.AUTOPLAY_INTENT", autoplay);
                                            startService(download);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Download only: the same checks as group 11 but no PendingIntent,
                                // with AUTOPLAY false on the intent path.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(selected.uri);
                                            return true;
                                        }
                                        Intent download = new Intent("com.albetro.Hi1Music.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.albetro.Hi1Music.extra.FROM_URI", selected.uri);
                                        download.putExtra("com.albetro.Hi1Music.extra.AUTOPLAY", false);
                                        startService(download);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancel needs the bound cache service: its map gives the state,
                                // and its current file name goes with the CANCEL intent to
                                // FileDownloader. Only QUEUED or DOWNLOADING items are cancelled.
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        AudioCacheService service = audioCacheService;
                                        String uri = selected.uri;
                                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                            CacheItem.State state = service.cacheMap.getState(uri);
                                            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                                                Intent cancel = new Intent("com.albetro.Hi1Music.FileDownloader.action.CANCEL",
                                                        null, service.getApplicationContext(), FileDownloader.class);
                                                cancel.putExtra("com.albetro.Hi1Music.extra.FROM_URI", uri);
                                                cancel.putExtra("com.albetro.Hi1Music.extra.TIMESTAMP",
                                                        System.currentTimeMillis());
                                                cancel.putExtra("com.albetro.Hi1Music.extra.AUDIO_CACHE_FILENAME",
                                                        service.currentFilename);
                                                service.startService(cancel);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                break groups;
                            // Play and resume both go through playTrack with the row index.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the service plays this list and
                                // this row is its current track, so a menu opened earlier cannot
                                // pause another track.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setAutoPlayNext(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setAutoPlayNext(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Restart: the current track on the service is rewound with
                                // seekTo(0) and its saved progress zeroed. With a cache service,
                                // any other row just has its saved progress zeroed. Either way the
                                // rows are redrawn.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.errorCount = 0;
                                        audioService.setAutoPlayNext(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(this.playlist.getCacheKey(itemId), 0);
                                        }
                                        reset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(this.playlist.getCacheKey(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deletes the downloaded file, directly through the bound cache
                                // service or with a DELETE intent.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteFile(selected.uri);
                                            return true;
                                        }
                                        Intent delete = new Intent("com.albetro.Hi1Music.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        delete.putExtra("com.albetro.Hi1Music.extra.FROM_URI", selected.uri);
                                        startService(delete);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached after groups 11, 14 and 15.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            // Every path reaching here counts as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list and
     * restores saved state. It then obtains a playlist, either from the manager or straight from
     * the resource arrays. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Obtained here because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio525247_activity_title);
        // The control bar must be inflated before the buttons below are looked up. The inflated id
        // View.NO_ID leaves the root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view must exist: recyclerView is used without null checks throughout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        // Example: with package com.albetro.Hi1Music and an array entry Audio525247, the full name
        // com.albetro.Hi1Music.Audio525247 matches and that entry's position becomes classIndex.
        if (classIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
            }
            classIndex = index;
        }
        boolean trackInfoPending;
        // Restores the track info state, status text and refresh flags written by
        // onSaveInstanceState.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a lookup was running; it counts as pending track info for
            // the list load below.
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            refreshable = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is consumed later by onServiceConnected or refreshAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The playlist manager has not run yet. An expandable list is loaded from its saved JSON
        // with a maximum age of one day, or 0 while track info is pending
        // or shown. A non-expandable list is built straight from the resource arrays.
        if (!Audio525247_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshable = true;
                refreshPlaylist(!showingTrackInfo && !trackInfoPending
                        ? Audio525247_PlaylistManager.MILLISECS_PER_DAY : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = "Audio525247/playlist_965980_821325_525247";
                builder.trackSource = Playlist.Builder.TrackSource.ARRAYS;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio525247_track_files),
                        resources.getStringArray(R.array.Audio525247_track_titles),
                        resources.getStringArray(R.array.Audio525247_track_descriptions),
                        resources.getStringArray(R.array.Audio525247_track_types));
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // A list built from the arrays is shown at once; the cache sync starts when the
                // cache service connects.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy loading or expanding, and its broadcast will deliver the list.
            // Without saved state the flags are worked out here; with saved state they came from
            // the bundle.
            if (bundle == null) {
                refreshable = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio525247_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream, which playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info, and 3 is the indeterminate progress
     * shown while it is fetched. The activity caches both until removeDialog, and onPrepareDialog
     * runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, which onSaveInstanceState and
                        // onCreate carry over.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling during a lookup stops the task and removes the dialog, so the
                        // next showDialog(3) builds a new one. Once the lookup has answered,
                        // currentTask is null and cancel does nothing more.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list options. The share item is shown as an always-visible icon when enabled. A
     * refreshable list keeps the refresh item in refreshItem and starts the spinner if one was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Items handled here return true. The shuffle items reach the superclass
     * after applying the mode, and repeat items do so only when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // An empty result falls back to listening_to with the activity title.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.get(this, classIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * Dialog 2 shows each section only when its text is non-empty; empty ones are GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only while track info is meant to show and the view exists; otherwise the dialog
            // keeps what it last displayed.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when the description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 is shown while track info is fetched. The task is chosen by item kind, and
            // its listener swaps this dialog for dialog 2, or for a toast where the task fails.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream not recorded in lastBadHtml is queried by a StreamInfoTask; a
                    // recorded one goes straight to dialog 2 with empty metadata.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoLoader.OnLoadListener listener = new StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback listener = new TagInfoCallback(this, item);
                // Asset items are opened through AssetManager.openFd, prefixed with the list
                // folder when it is non-empty. Example: folder music and uri a.mp3 open
                // music/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener, new TrackInfoErrorToast(this));
                    currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new PlainTrackInfoDialog(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read by a FileInfoTask from its URI.
                FileInfoTask fileTask = new FileInfoTask(listener, new TrackInfoErrorToast(this));
                currentTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after a cancel: the progress dialog is removed on a later turn
            // of the UI loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries for the saved shuffle and repeat modes each time the menu is
     * shown, so the menu follows changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(itemId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from ensureStoragePermission. The item index comes
     * from pendingRequestValue. The pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted; it is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every code, including codes passed on to the superclass.
        pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetSession();
            LoadStatus status = Audio525247_PlaylistManager.readStatus(this);
            // When returning to the activity, an EXPANDED list is expanded again and a SAVED one
            // is reloaded if older than a day.
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Statuses other than EXPANDED and SAVED leave the list as it is.
            if (status == LoadStatus.SAVED) {
                refreshPlaylist(Audio525247_PlaylistManager.MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate restores. The dialog 2 scroll offset is read
     * from the live view only while the dialog shows; otherwise no offset is saved and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", refreshable);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless a binding exists or is under way, then
     * starts and binds the cache service. It registers the four receivers with the local broadcast
     * manager and refreshes the bar; until onServiceConnected runs, the bar shows the no-track
     * state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.albetro.Hi1Music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.albetro.Hi1Music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so unbinding in onStop does not by itself end the cache
            // service.
            Intent intent = new Intent(AudioCacheService.Action.START, null, this, AudioCacheService.class);
            startService(intent);
            cacheBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so a start after a stop registers them again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albetro.Hi1Music.broadcast.STATE_CHANGED");
            filter.addAction("com.albetro.Hi1Music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.albetro.Hi1Music.broadcast.POSITION_CHANGED");
            filter.addAction("com.albetro.Hi1Music.broadcast.TRACK_CHANGED");
            filter.addAction("com.albetro.Hi1Music.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albetro.Hi1Music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.albetro.Hi1Music.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.albetro.Hi1Music.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        refreshPlayerUi();
    }

    /**
     * Releases what onStart acquired. An expandable list is saved first while the manager is
     * neither saving nor expanding; then the cache sync is cancelled, both services unbound and
     * all receivers unregistered. Cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio525247_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            if (audioCacheService != null) {
                // The listener is detached before unbinding, so the cache service no longer calls
                // into this activity.
                audioCacheService.externalListener = null;
            }
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Colors from the toolbar swatch: a background other than -1 paints the control bar, and the
     * foreground tints the controls, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.albetro.Hi1Music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.albetro.Hi1Music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both install the manager's list
     * with the saved repeat and shuffle modes, sync it to the service and redraw. LOADED also
     * saves it and refreshes the bar; EXPANDED stops the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceFollows = true;
            if (loaded) {
                // Decided before playlist is replaced: the service follows only when it exists and
                // its list is absent or matches the old one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceFollows = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static holder; null leaves the current
                // list in place.
                Playlist newPlaylist = Audio525247_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateModeIndicators();
                    // Only this path saves here; the expand request already asked for a save
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    // A service paused on this list makes the time blink, as on service
                    // connection.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved list could not be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceFollows = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio525247_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateModeIndicators();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR broadcast is acted on. Its status must be a LoadStatus constant
            // name, or valueOf throws. Only ERROR_EXPANDING stops the refresh animation.
            if (!"com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.albetro.Hi1Music.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The cache service has read its records, which a fresh process does only after it is bound.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * Applies playback broadcasts to the control bar, but only while the service plays this list;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.albetro.Hi1Music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.albetro.Hi1Music.extra.STATE");
                intent.getIntExtra("com.albetro.Hi1Music.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing already shows the pause button and zeroes the position until
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing resyncs the bar, which also starts the one-second poller, and stops
                    // any blink.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change, so the current row's look follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.albetro.Hi1Music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.albetro.Hi1Music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.albetro.Hi1Music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.albetro.Hi1Music.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped, new text does not replace a real title; the title is blanked
                    // instead, as the Stopped case does. Empty or missing text shows the no_track
                    // placeholder.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.albetro.Hi1Music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.albetro.Hi1Music.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title; TRACK_CHANGED needs nothing
                // here.
                String message = intent.getStringExtra("com.albetro.Hi1Music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles this list's cache records with storage and playback on a worker thread, reading
     * the activity's fields directly. For each item the cache knows, a downloaded flag without a
     * reachable file is unpinned. A DOWNLOADED state with its file is pinned, and without the file
     * set to NONE. With a service, it also restarts QUEUED downloads when online and fixes play
     * states.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525247 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, as only file existence is checked.
                boolean storageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
                boolean connected = NetworkChecker.isOnline();
                if (activity.audioService != null) {
                    // When another list plays, isCurrent never matters, since both of its uses
                    // also require active.
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (active) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem entry = activity.playlist.getItem(n);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isCurrent;
                            if (currentItem != null && entry.uri != null && currentItem.uri != null) {
                                // Items are compared by normalized URI ignoring case, so spelling
                                // variants of one address match.
                                isCurrent = AudioItem.normalizeUri(entry.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is gone or unreachable is
                                    // unpinned.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Online only: a QUEUED item that is downloadable and not a stream
                                // goes to the downloader again. PLAYING or STREAMING records of
                                // items not playing now are set to STOPPED.
                                if (connected && state == CacheItem.State.QUEUED) {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(entry.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it untouched.
                            if (active && isCurrent) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem entry = activity.playlist.getItem(n);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // true when any record was changed, so the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task's result is dropped, and the redraw needs the list view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
