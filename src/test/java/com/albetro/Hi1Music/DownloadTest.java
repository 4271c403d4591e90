/*
 * Robolectric tests of the download path for a remote track, from the context menu through the
 * cache service, its notification and saved cache file, to playback. Each test starts from cleared
 * static state, serves a fixed random song from a local HTTP server, and adds the remote track as
 * the fourth list row. Tests that need a download still running keep the gate shut; the others
 * open it first. Downloads run in their own threads, so tests poll with waitFor or call
 * ServiceHost.settle before asserting, and the last two tests drive AudioCacheService by intents
 * directly.
 */
package com.albetro.Hi1Music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads of a remote track (row 4) served by a local HTTP server, driven from the row's context
 * menu. The server sends half the song at once; the rest trickles a byte each 20 ms until the gate
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class DownloadTest {

    /**
     * 64 KiB filled from a seeded Random, so every run serves the same bytes and a cached copy can
     * be compared byte for byte.
     */
    private final byte[] song = new byte[64 * 1024];
    /**
     * While the gate is shut, the server sends 32768 bytes at once and then one byte each 20 ms,
     * so the remaining 32768 would take about eleven minutes.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every data source the shadow media player is asked to open, in order; comparing it with the
     * cache path proves playback read the file rather than the URL.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws IOException {
        app = RuntimeEnvironment.getApplication();
        newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source is recorded and reported as 60000 ms long with no preparation delay, so the
        // player can prepare it without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a new request be served while an earlier handler is still trickling
        // bytes or blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The full length is announced up front; the first test expects the notification's
            // progress maximum to equal it.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = song.length / 2;
                out.write(song, 0, sent);
                out.flush();
                // Each pass waits up to 20 ms on the gate. The loop ends when the gate opens or
                // every byte has gone, and the write after it sends whatever is left, possibly
                // nothing.
                while (!gate.await(20, TimeUnit.MILLISECONDS) && sent < song.length) {
                    out.write(song[sent++]);
                    out.flush();
                }
                out.write(song, sent, song.length - sent);
            } catch (IOException | InterruptedException e) {
                // the download was stopped
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg";
    }

    @After
    public void stopServing() {
        // Opening the gate releases any handler still trickling bytes before the server stops.
        gate.countDown();
        server.stop(0);
        ServiceHost.stopAll();
    }

    /**
     * What a process keeps in memory is gone.
     */
    private static void newProcess() {
        ServiceHost.stopAll();
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio525247_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Opens the app and puts the remote track in its list when the saved list lacks it.
     */
    private ActivityController<Audio525247> open() {
        // setup() takes the activity through create, start and resume.
        ActivityController<Audio525247> controller = Robolectric.buildActivity(Audio525247.class).setup();
        ServiceHost.settle();
        Playlist playlist = Audio525247_PlaylistManager.getCurrentPlaylist();
        // Three items means the remote track is not yet in the list, so it is appended as the
        // fourth item, the row that row() and the menus use.
        if (playlist.size() == 3) {
            playlist.items.add(new AudioItem(AudioItem.Type.REMOTE_FILE, url, "Remote Song", ""));
        }
        return controller;
    }

    private static AudioCacheService cache() {
        return ServiceHost.get(AudioCacheService.class);
    }

    private CacheItem.State state() {
        return cache().getItem(url).state;
    }

    private static View row(Audio525247 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rebinds every row so an item that was just appended is shown before the fourth child is
        // read.
        list.getAdapter().notifyDataSetChanged();
        StartApp.screen(activity);
        // Child 3 is the fourth row, the remote track.
        return list.getChildAt(3);
    }

    /**
     * The titles of the row's context menu, as a long press builds it; the one named choice, if
     * any, is chosen.
     */
    private static List<String> menu(Audio525247 activity, String choice) {
        // ContextMenuBuilder is the menu a long press would get; createContextMenu fills it
        // through the row's own context menu handling.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < menu.size(); n++) {
            titles.add(menu.getItem(n).getTitle().toString());
            // The loop goes on after a choice, so the full list of titles is still returned.
            if (titles.get(n).equals(choice)) {
                activity.onContextItemSelected(menu.getItem(n));
            }
        }
        // A named choice missing from the menu fails the test instead of silently doing nothing,
        // and the message lists what was offered.
        assertTrue(choice + " is not in " + titles, choice == null || titles.contains(choice));
        return titles;
    }

    private static void choose(Audio525247 activity, String choice) {
        menu(activity, choice);
    }

    /**
     * Runs the main looper while the download goes on in its own thread.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; each round first runs main looper work
        // posted by the background threads.
        for (int n = 0; n < 1000 && !condition.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more, so a timeout fails with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    private Notification downloadNotification() {
        // The notification posted under the download id, or null when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadShowsProgressSurvivesARestartAndPlaysFromTheCache() throws Exception {
        ActivityController<Audio525247> controller = open();
        // A remote track that is not cached offers these three choices.
        assertTrue(menu(controller.get(), null).containsAll(List.of("Play", "Download and play", "Download")));
        choose(controller.get(), "Download");
        // With the gate shut the download cannot finish, so progress above zero proves updates
        // arrive mid-download.
        waitFor(() -> state() == CacheItem.State.DOWNLOADING && downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(song.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Progress stays below the full length, since the trickled bytes have not all arrived.
        assertTrue(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) < song.length);
        // Releasing the rest lets the download complete.
        gate.countDown();
        ServiceHost.settle();
        assertEquals(CacheItem.State.DOWNLOADED, state());
        String path = cache().getCachePath(url);
        // The cached file holds exactly the served bytes.
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));

        // The app is closed and its process ends; the next start reads audio_cache.dat.
        controller.pause().stop().destroy();
        ServiceHost.settle();
        newProcess();
        Audio525247 activity = open().get();
        // The mark now comes from the saved cache file, since newProcess dropped what was in
        // memory.
        assertTrue(cache().isCached(url));
        List<String> entries = menu(activity, null);
        // A cached track offers deletion instead of downloading.
        assertTrue(entries.contains("Delete download") && !entries.contains("Download"));

        // A click plays the row; played shows that its one source was the cache path, not the URL.
        row(activity).performClick();
        ServiceHost.settle();
        assertTrue(ServiceHost.get(AudioService.class).isPlaying());
        assertEquals(List.of(DataSource.toDataSource(path)), played);
    }

    @Test
    public void aFreshStartClearsTheMarkOfADownloadWhoseFileIsGone() throws Exception {
        ActivityController<Audio525247> controller = open();
        // The gate is opened first so the download completes at once.
        gate.countDown();
        choose(controller.get(), "Download");
        ServiceHost.settle();
        controller.pause().stop().destroy();
        ServiceHost.settle();
        // The file is removed behind the cache's back; assertTrue also proves it existed.
        assertTrue(new File(cache().getCachePath(url)).delete());

        newProcess();
        Audio525247 activity = open().get();
        // The fresh start finds the file missing and drops the mark, so downloading is offered
        // again.
        assertFalse(cache().isCached(url));
        assertTrue(menu(activity, null).containsAll(List.of("Download and play", "Download")));
    }

    @Test
    public void downloadAndPlayStartsPlaybackWhenDoneEvenAfterTheAppIsLeft() throws Exception {
        ActivityController<Audio525247> controller = open();
        choose(controller.get(), "Download and play");
        waitFor(() -> state() == CacheItem.State.DOWNLOADING);
        // The player goes with the screen; the download goes on.
        controller.pause().stop().destroy();
        // AudioService is stopped as well, so the playback checked below has to start after the
        // download ends.
        app.stopService(new Intent(app, AudioService.class));
        gate.countDown();
        ServiceHost.settle();
        AudioService player = ServiceHost.get(AudioService.class);
        assertTrue(player.isPlaying());
        // The playing item is the remote track, played from its cached file.
        assertEquals(url, player.getCurrentItem().uri);
        assertEquals(List.of(DataSource.toDataSource(cache().getCachePath(url))), played);
    }

    @Test
    public void restartZeroesTheSavedPositionAndDeleteRemovesTheFileAndTheMark() throws Exception {
        Audio525247 activity = open().get();
        gate.countDown();
        choose(activity, "Download");
        ServiceHost.settle();
        String path = cache().getCachePath(url);
        assertTrue(new File(path).exists());
        // A saved position of 5000 that Play from the start must reset.
        cache().setProgress(url, 5000);
        choose(activity, "Play from the start");
        assertEquals(0, cache().getItem(url).progress);

        // Deleting removes both the file and the cache mark, and Download is offered again.
        choose(activity, "Delete download");
        ServiceHost.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(url));
        assertTrue(menu(activity, null).contains("Download"));
    }

    @Test
    public void cancelStopsASlowDownloadAndAServerThatIsDownEndsInAnError() throws Exception {
        Audio525247 activity = open().get();
        choose(activity, "Download");
        // The gate is still shut, so the download is caught while it runs.
        waitFor(() -> state() == CacheItem.State.DOWNLOADING);
        // A running download offers no second download.
        assertFalse(menu(activity, null).contains("Download"));
        choose(activity, "Cancel download");
        ServiceHost.settle();
        assertEquals(CacheItem.State.CANCELLED, state());
        String path = cache().getCachePath(url);
        // Neither the finished file nor its .part file is left behind.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());

        // With the server gone, the next attempt fails and ends in ERROR, without a file or a
        // mark.
        server.stop(0);
        choose(activity, "Download");
        ServiceHost.settle();
        assertEquals(CacheItem.State.ERROR, state());
        assertFalse(new File(path).exists() || cache().isCached(url));
        assertTrue(menu(activity, null).contains("Download"));

        // Offline no download starts, so none is left showing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(activity, "Download");
        ServiceHost.settle();
        assertEquals(null, downloadNotification());
    }

    private static Intent cacheIntent(String action) {
        // An explicit intent for AudioCacheService that carries the action and the cache file name
        // every request in these tests uses.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        return intent.putExtra(AudioCacheService.Names.EXTRA_FILENAME, "audio_cache.dat");
    }

    @Test
    public void aCacheFileLoadedWhileAnotherIsCurrentCanBeLoadedAgain() {
        // An empty cache map is written first, so each load has a file to read.
        assertTrue(AudioCacheSaver.write(app, "audio_cache.dat", new AudioCacheMap(null)));
        List<String> loads = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.albetro.Hi1Music.AudioCacheLoader.broadcast.LOADED");
        // A filter without CATEGORY_DEFAULT matches no intent that carries that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads.add(intent.getStringExtra(AudioCacheService.Names.EXTRA_FILENAME));
            }
        }, filter);
        app.startService(cacheIntent(AudioCacheService.Action.LOAD_CACHE));
        ServiceHost.settle();
        // Loading the same file again must broadcast again rather than be skipped as already
        // loaded.
        app.startService(cacheIntent(AudioCacheService.Action.LOAD_CACHE));
        ServiceHost.settle();
        assertEquals(List.of("audio_cache.dat", "audio_cache.dat"), loads);
    }

    @Test
    public void aChangeMadeWhileASaveIsUnderWayIsSavedNextTime() throws Exception {
        app.startService(cacheIntent(AudioCacheService.Action.START));
        ServiceHost.settle();
        // This first change is the one the requested save picks up.
        cache().setStatus(url, CacheItem.State.QUEUED);
        cache().requestSave("audio_cache.dat");
        // The saver writes the file; its reply waits on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.runWorkers();
        Thread.sleep(5);
        // This change comes after the save began and before its reply is handled.
        cache().setStatus(url, CacheItem.State.STOPPED);
        ServiceHost.settle();
        // A save that runs only if something changed must still count the STOPPED change as
        // unsaved.
        app.startService(cacheIntent(AudioCacheService.Action.SAVE_CACHE)
                .putExtra(AudioCacheService.Names.EXTRA_ONLY_IF_CHANGED, true));
        ServiceHost.settle();
        // Read straight from the file, so only what was saved counts.
        assertEquals(CacheItem.State.STOPPED, AudioCacheLoader.read(app, "audio_cache.dat").getState(url));
    }
}
