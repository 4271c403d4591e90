/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. Each stage is
 * recorded as a LoadStatus both in a field and in shared preferences, and outcomes are announced
 * through local broadcasts. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the active loader or expander; the worker checks those flags after each step. The static
 * currentPlaylist is replaced after a successful load or expansion and is read by expand and save.
 * The static status helpers read preferences, so other components can query progress without the
 * service instance.
 */
package com.albetro.Hi1Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525247_PlaylistManager extends IntentService {
	
	public Audio525247_PlaylistManager() {
		super("Audio525247_PlaylistManager");
	}
	
	/**
	 *  Prepare an Intent for initiating a load of a Playlist file.
	 *  @param a_context	An existing application context,
	 *  			which will be used to construct the Intent.
	 *  @param filename		The filename of the playlist
	 *  @return		Ready-to-send Intent
	 */
	static Intent createLoadIntent(Context a_context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies a
		// positive limit. An intent that lacks the extra defaults to one day instead.
		Intent intent = new Intent(ACTION_LOAD, null, a_context, Audio525247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Keeps the loader in a field so onStartCommand and onDestroy can cancel it. Returns null on
	 * every failure, with status already set: NOT_FOUND, STALE or ERROR_LOADING, or LOADING left
	 * unchanged on a cancel.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		try {
			// The time is taken before the read, so age is measured from the start of the load.
			// Example: with a one-day limit and a timestamp two days old, age is 172800000, which
			// exceeds 86400000, so the result is STALE. A timestamp in the future gives a negative
			// age and is also STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled()
					|| loader.state == Playlist.PlaylistFile.LoadState.FAILED) {

				// A cancel leaves the status LOADING and a failed read reports ERROR_LOADING;
				// onHandleIntent then decides between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
				if (!loader.isCancelled()) {
					updateStatus(LoadStatus.ERROR_LOADING);
				}
				return null;		// abort
				
			}
			
			long age = now - loader.timestamp;
			if ((max_age_millisecs > 0)			// limited lifespan
					&& ((age < 0)				// invalid duration
							|| (age > max_age_millisecs))) {	// too old
				
				updateStatus(LoadStatus.STALE);
				return null;		// abort
				
			}
			
			playlist = new Playlist(loader, this, (byte) 0);
			updateStatus(LoadStatus.FRESH);
			
			// AudioService learns of the playlist before onHandleIntent stores it as current and
			// broadcasts.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			
			updateStatus(LoadStatus.NOT_FOUND);
			return null;
			
		} catch (IOException e) {
			
			e.printStackTrace();
			updateStatus(LoadStatus.ERROR_LOADING);
			return null;
			
		}
		
		return playlist;
		
	}
	
	/**
	 * Returns UNKNOWN when preferences are unavailable or nothing has been written yet. valueOf
	 * throws IllegalArgumentException if the stored text is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper a_contextWrapper) {
		
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = a_contextWrapper.getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(PREFERENCE_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return status;
		
	}
	
	/**
	 * Matches the start of every action and broadcast string here, but not the extra keys, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.albetro.Hi1Music.Audio525247.PlaylistManager.";
	}
	
	/**
	 *  Intent action initiating a load of a Playlist file
	 */
	private static final String ACTION_LOAD = "com.albetro.Hi1Music.Audio525247.PlaylistManager.action.LOAD";
	
	/**
	 *  Intent action cancelling a Playlist load or expansion
	 */
	private static final String ACTION_CANCEL = "com.albetro.Hi1Music.Audio525247.PlaylistManager.action.CANCEL";
	
	/**
	 *  Intent action initiating expansion of a Playlist
	 */
	private static final String ACTION_EXPAND = "com.albetro.Hi1Music.Audio525247.PlaylistManager.action.EXPAND";
	
	/**
	 *  Intent action initiating a save of a Playlist to a file
	 */
	private static final String ACTION_SAVE = "com.albetro.Hi1Music.Audio525247.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILENAME = "com.albetro.Hi1Music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.albetro.Hi1Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.albetro.Hi1Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.albetro.Hi1Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.albetro.Hi1Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.albetro.Hi1Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.albetro.Hi1Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.albetro.Hi1Music.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.albetro.Hi1Music.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.albetro.Hi1Music.Audio525247.PlaylistManager.broadcast.ERROR";
	
	/**
	 * 24 hours x 60 minutes x 60 seconds x 1000 ms.
	 */
	public static final int MILLISECS_PER_DAY = 86400000;
	
	private static final String PREFERENCES_TAG = "com.albetro.Hi1Music.Audio525247.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// The currently active Playlist; replaced here after a successful load or expansion,
	// and read here when expanding or saving.
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist a_playlist) {
		currentPlaylist = a_playlist;
	}
	
	static boolean isExpanding(ContextWrapper a_contextWrapper) {
		return readStatus(a_contextWrapper) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper a_contextWrapper) {
		LoadStatus status = readStatus(a_contextWrapper);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper a_contextWrapper) {
		LoadStatus status = readStatus(a_contextWrapper);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-flight save is left alone. A load, or an expansion that is pending or running, is
		// marked cancelled so the worker abandons it.
		if (status != LoadStatus.SAVING
				&& loader != null
				&& (loader.state == Playlist.PlaylistFile.LoadState.LOADING || loader.state == Playlist.PlaylistFile.LoadState.SAVING)) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			// Written before any work so isLoadingOrExpanding reports true while the file is read.
			updateStatus(LoadStatus.LOADING);
			
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			final long max_age_millisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			
			if (filename == null || "".equals(filename)) {
				updateStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, max_age_millisecs);
			
			// Any cancellation flag wins, even if a playlist was produced, and the result is
			// CANCELLED_LOADING with an error broadcast.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				updateStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				
				if (playlist != null) {
					Intent done = new Intent();
					done.setAction(BROADCAST_PLAYLIST_LOADED);
					done.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					done.putExtra(EXTRA_FILENAME, filename);
					done.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(done);
				}
				
			} else {
				
				Intent done = new Intent();
				done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				done.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason set by loadPlaylist, for example NOT_FOUND or STALE.
				done.putExtra(EXTRA_STATUS, status.name());
				done.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(done);
				
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			updateStatus(LoadStatus.EXPANDING);
			Playlist old_playlist = currentPlaylist;
			Playlist playlist = null;
			
			Resources res;
			String old_playlist_id = null;
			String items[];
			
			if (old_playlist == null) {
				updateStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				old_playlist_id = old_playlist.id;
			}
			
			final int items_res_id =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titles_res_id =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptions_res_id =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int track_types_res_id =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			
			// Saving is chosen only when the filename is not empty. A null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			final boolean save_after_expanding =
					(!"".equals(filename)
					? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					: false);
			
			if (cancelled) {
				updateStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlist.id);
				return;
			}
			
			// Expand the Playlist.
			if ((old_playlist != null)
					&& ((res = getResources()) != null)) {
				// Held in a field so a cancel can reach it. The copied index, repeat mode, shuffle
				// order and playback position carry playback state into the expanded playlist.
				expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.title);
				if (expander != null) {
					// A missing resource-id extra reads as 0, which getStringArray rejects with
					// Resources.NotFoundException.
					items = res.getStringArray(items_res_id);
					final String[] titles = res.getStringArray(titles_res_id);
					final String[] descriptions = res.getStringArray(descriptions_res_id);
					final String[] track_types = res.getStringArray(track_types_res_id);
					expander.currentIndex = old_playlist.currentIndex;
					expander.repeatMode = old_playlist.repeatMode;
					expander.shuffleOrder = old_playlist.shuffleOrder;
					expander.playbackPosition = old_playlist.playbackPosition;
					playlist = expander.expand(items, titles, descriptions, track_types)
							.build();
				}
			}
			
			if ((expander != null) && expander.isCancelled()) {
				updateStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlist_id);
				return;
			}
			
			if (playlist != null) {
				updateStatus(LoadStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
			} else {
				updateStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, old_playlist_id);
				return;
			}
			
			// Inform listeners of the new playlist.
			if (playlist != null) {
				Intent done = new Intent();
				done.setAction(BROADCAST_PLAYLIST_EXPANDED);
				done.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced only after AudioService has received the expanded playlist.
				currentPlaylist = playlist;
				done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(done);
			}
			
			if (save_after_expanding) {
				savePlaylist(playlist, filename);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			updateStatus(LoadStatus.SAVING);
			// Saves whatever playlist is current at this moment; a null one ends in ERROR_SAVING.
			final Playlist target = currentPlaylist;
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(target, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// We don't need to do anything here, really.
			// In the event of a cancel request, onStartCommand should
			// handle it first, so we wouldn't be here.
		}
		
	}
	
	/**
	 * The field is set first for this service's own broadcasts. The preference is then written
	 * with commit(), which is synchronous, so readStatus elsewhere sees the new value once this
	 * returns.
	 */
	private void updateStatus(LoadStatus a_status) {
		status = a_status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_TAG, MODE_PRIVATE);
		SharedPreferences.Editor prefs_editor;
		if (prefs != null) {
			if ((prefs_editor = prefs.edit()) != null) {
				prefs_editor.putString(PREFERENCE_STATUS, a_status.name());
				prefs_editor.commit();
			}
		}
	}
	
	/**
	 * Error broadcasts carry the current status name as the reason; the filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String old_playlist_id) {
		Intent failed = new Intent();
		failed.setAction(BROADCAST_ERROR);
		failed.addCategory(Intent.CATEGORY_DEFAULT);
		failed.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			failed.putExtra(EXTRA_FILENAME, filename);
		}
		if (old_playlist_id != null) {
			failed.putExtra(EXTRA_PLAYLIST_ID, old_playlist_id);
		}
		broadcastManager.sendBroadcast(failed);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Handled here because onHandleIntent processes intents one at a time, so a queued
			// cancel would only run after the work it should stop. super.onStartCommand still
			// queues the cancel intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Signal cancellation, clean up immediately, shutdown.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	
	}
	
	private void savePlaylist(Playlist playlist, String output_filename) {
		
		if ((playlist == null)
				|| (output_filename == null)
				|| ("".equals(output_filename))) {
			updateStatus(LoadStatus.ERROR_SAVING);
			broadcastError(output_filename, null);
			return;
		}
		
		updateStatus(LoadStatus.SAVING);
		// Replaces the loader field. Because status is SAVING, onDestroy will not cancel this
		// write.
		loader = new Playlist.PlaylistFile(playlist);	// pre-configured from the given Playlist
		if (loader == null) {
			return;
		}
		
		try {
			loader.state = Playlist.PlaylistFile.LoadState.SAVING;
			DataOutputStream out_stream = null; 
			try {
				// openFileOutput writes into the app's private files directory; MODE_PRIVATE
				// replaces any existing file of that name.
				out_stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(output_filename, MODE_PRIVATE)));
				loader.write(out_stream);
				loader.state = Playlist.PlaylistFile.LoadState.DONE;
			} catch (IOException e) {
				loader.state = Playlist.PlaylistFile.LoadState.FAILED;
				// Rethrown so the outer catch reports ERROR_SAVING after the stream is closed.
				throw e;
			} finally {
				if (out_stream != null) {
					try {
						// close runs even if flush throws.
						out_stream.flush();
					} finally {
						out_stream.close();
					}
				}
			}
			
			updateStatus(LoadStatus.SAVED);
			Intent done = new Intent();
			done.setAction(BROADCAST_PLAYLIST_SAVED);
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra(EXTRA_FILENAME, output_filename);
			broadcastManager.sendBroadcast(done);
			return;
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
		updateStatus(LoadStatus.ERROR_SAVING);
		broadcastError(output_filename, null);
		
	}

}
