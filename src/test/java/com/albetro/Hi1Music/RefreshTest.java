/*
 * Checks how the playlist is built from the resource arrays, including a radio entry expanded from
 * its address, and how a saved file's age decides between loading the file and expanding again.
 * One test calls PlaylistExpander directly against local HTTP servers. It uses a PLS served by
 * RadioServer, an M3U served by the JDK's HttpServer, a raw stream the expander must be able to
 * cancel out of, and an address that no longer answers. The others write the saved JSON themselves
 * and drive the activity through stop, restart and the refresh action. Teardown closes whatever
 * each test opened.
 */
package com.albetro.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ProgressBar;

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

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class RefreshTest {

    /**
     * How the screen opens when the list came from the resource arrays.
     */
    private static final String ARRAYS_LIST = "[Hi1Music]\n   Morning Tone\n   Evening Tone\n   Hi1 Radio\n--\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;
    private HttpServer m3u;
    private ActivityController<Audio525247> controller;

    @Before
    public void reset() {
        Audio525247_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServiceHost.stopAll();
        if (radio != null) {
            radio.stop();
        }
        if (m3u != null) {
            m3u.stop(0);
        }
    }

    /**
     * Expands the given files against the app's title, description and type arrays, so a test
     * changes only the file list.
     */
    private Playlist.Builder expand(Playlist.PlaylistExpander expander, String[] files) {
        return expander.expand(files, app.getResources().getStringArray(R.array.Audio525247_track_titles),
                app.getResources().getStringArray(R.array.Audio525247_track_descriptions),
                app.getResources().getStringArray(R.array.Audio525247_track_types));
    }

    /**
     * Renders each built item as type, title and uri, so the whole list can be compared as one
     * string.
     */
    private static String items(Playlist.Builder expanded) {
        List<String> items = new ArrayList<>();
        for (AudioItem item : expanded.build().items) {
            items.add(item.type + " " + item.title + " " + item.uri);
        }
        return items.toString();
    }

    @Test
    public void radioEntryExpandsIntoItsStreamsAndStaysWhenTheyCannotBeHad() throws Exception {
        // Port 0 takes a free port, which getPort reads back.
        radio = new RadioServer(0,
                new File("src/main/assets/Audio525247/playlist_965980_821325_525247/evening_tone.ogg"));
        radio.start();
        String station = "http://127.0.0.1:" + radio.getPort();
        String[] files = app.getResources().getStringArray(R.array.Audio525247_track_files);
        // Only the third entry, the radio, points at the local server; the two assets stay as they
        // are in the arrays.
        files[2] = station + "/listen.pls";
        // The PLS entry becomes one LIVE_STREAM named after the station, with the server's /stream
        // address.
        assertEquals("[ASSET Morning Tone morning_tone.ogg, ASSET Evening Tone evening_tone.ogg, LIVE_STREAM "
                + RadioServer.STATION_NAME + " " + station + "/stream]",
                items(expand(new Playlist.PlaylistExpander("radio", "Radio"), files)));

        m3u = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m3u.createContext("/", exchange -> {
            // Two entries: the first has an EXTINF title and an absolute address; the second, /b,
            // has no title and is relative, so it takes the radio's title and resolves against the
            // M3U server's host and port.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Night Owl\nhttp://127.0.0.1/a\n\n/b\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m3u.start();
        files[2] = "http://127.0.0.1:" + m3u.getAddress().getPort() + "/radio.m3u";
        assertTrue(items(expand(new Playlist.PlaylistExpander("radio", "Radio"), files)).endsWith(
                " evening_tone.ogg, LIVE_STREAM Night Owl http://127.0.0.1/a, LIVE_STREAM Hi1 Radio http://127.0.0.1:"
                        + m3u.getAddress().getPort() + "/b]"));

        // Cancelled while it reads the endless stream, which an entry may name by mistake.
        files[2] = station + "/stream";
        Playlist.PlaylistExpander reading = new Playlist.PlaylistExpander("radio", "Radio");
        // Expands on another thread, since reading /stream never ends on its own.
        Thread worker = new Thread(() -> expand(reading, files));
        worker.start();
        // Gives the worker time to reach the read before it is cancelled.
        Thread.sleep(300);
        reading.cancel();
        // The two-second bound on the wait makes a stuck read fail the assertion instead of
        // hanging the test.
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertTrue(reading.isCancelled());

        // With the server gone, the entry stays as one REMOTE_PLAYLIST with the radio's title and
        // its original address.
        radio.stop();
        files[2] = station + "/listen.pls";
        assertTrue(items(expand(new Playlist.PlaylistExpander("radio", "Radio"), files))
                .endsWith("REMOTE_PLAYLIST Hi1 Radio " + station + "/listen.pls]"));
    }

    private void save(long timestamp, String items) throws Exception {
        // Writes the file the manager reads, with the given timestamp in milliseconds and the
        // given items inside a sequential, repeat-off playlist.
        String file = "{\"timestamp\":" + timestamp + ",\"playlist\":{\"id\":\"Audio525247/playlist_965980_821325_525247\","
                + "\"type\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,"
                + "\"items\":[" + items + "]}}";
        try (FileOutputStream out = app.openFileOutput("Audio525247_playlist.json", 0)) {
            out.write(file.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String item(String uri, String title) {
        return "{\"type\":\"ASSET\",\"uri\":\"" + uri + "\",\"title\":\"" + title + "\"}";
    }

    private static Menu menu(ActivityController<Audio525247> controller) {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
    }

    private static void restart(ActivityController<Audio525247> controller) {
        // Restart then resume takes the activity from stopped back to visible; settle follows so
        // the reload is done.
        controller.restart().resume();
        ServiceHost.settle();
    }

    private static void stop(ActivityController<Audio525247> controller) {
        controller.pause().stop();
        ServiceHost.settle();
    }

    @Test
    public void oldSavedListIsExpandedAtStartRestartReloadsAndRefreshSpinsThenShowsTheFreshList() throws Exception {
        // A timestamp 25 hours back counts as old: the file's Old Tone is dropped and the list is
        // rebuilt from the arrays.
        save(System.currentTimeMillis() - 25 * 3600 * 1000L, item("morning_tone.ogg", "Old Tone"));
        controller = Robolectric.buildActivity(Audio525247.class).setup();
        ServiceHost.settle();
        assertTrue(StartApp.screen(controller.get()).startsWith(ARRAYS_LIST));

        stop(controller);
        // A timestamp of now is loaded as it is on restart, so only Old Tone shows.
        save(System.currentTimeMillis(), item("morning_tone.ogg", "Old Tone"));
        restart(controller);
        assertTrue(StartApp.screen(controller.get()).startsWith("[Hi1Music]\n   Old Tone\n--\n"));

        assertTrue(menu(controller).performIdentifierAction(R.id.refresh, 0));
        // While the refresh runs, the item shows a progress bar as its action view; settling
        // finishes it, removes that view and shows the array list again.
        assertTrue(menu(controller).findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        ServiceHost.settle();
        assertNull(menu(controller).findItem(R.id.refresh).getActionView());
        assertTrue(StartApp.screen(controller.get()).startsWith(ARRAYS_LIST));
    }

    @Test
    public void playingTrackIsKeptAtItsNewIndexWhenTheListIsExpandedOrReloaded() throws Exception {
        controller = Robolectric.buildActivity(Audio525247.class).setup();
        ServiceHost.settle();
        AudioService service = ServiceHost.get(AudioService.class);
        PlaybackTest.registerTones();
        // Row 1 starts Evening Tone.
        controller.get().onTrackClick(1);
        ServiceHost.settle();
        Playlist playing = service.getPlaylist();

        menu(controller).performIdentifierAction(R.id.refresh, 0);
        ServiceHost.settle();
        // Refresh replaces the playlist object but keeps Evening Tone at index 1.
        assertNotSame(playing, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        stop(controller);
        // The saved order puts Evening Tone first, so after the reload the playing track is found
        // at index 0.
        save(System.currentTimeMillis(),
                item("evening_tone.ogg", "Evening Tone") + "," + item("morning_tone.ogg", "Morning Tone"));
        restart(controller);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("evening_tone.ogg", service.getCurrentItem().uri);
        assertTrue(StartApp.screen(controller.get()).startsWith("[Hi1Music]\n > Evening Tone\n   Morning Tone\n--\n"));
    }
}
