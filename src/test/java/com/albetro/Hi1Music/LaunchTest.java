/*
 * Checks first and later launches of Audio525247 under Robolectric, with ServiceHost shadowing the
 * services. A local broadcast receiver registered before each test records, in order, the last
 * dot-separated part of each playlist broadcast's action and its STATUS extra, so a test can
 * compare the whole sequence. The first run finds no saved list, so it expands one and saves it,
 * and a fresh activity afterwards loads that file. A file holding only an opening brace is
 * reported as not loaded with ERROR_LOADING and is rebuilt. Every test ends by destroying its
 * activity and stopping all hosted services.
 */
package com.albetro.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class LaunchTest {

    /**
     * Expected screen text when nothing plays: the bracketed title, the three rows indented, a
     * separator, the now-playing line, then the time pair with the play button's label.
     */
    private static final String IDLE = "[Hi1Music]\n   Morning Tone\n   Evening Tone\n   Hi1 Radio\n--\nNo track selected\n0:00 / 0:00  [play]";
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void listen() {
        // Clears the manager's current playlist through its static setter, so a list left by an
        // earlier test does not take the place of one read from or written to the file.
        Audio525247_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            // Each action is the manager's prefix, then "broadcast.", then the name; the receiver
            // keeps only the text after the last dot, so the lists compare against bare names such
            // as PLAYLIST_SAVED.
            filter.addAction(Audio525247_PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                statuses.add(intent.getStringExtra("com.albetro.Hi1Music.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    /**
     * Setup runs create, start and resume; the hosted services are settled before the screen is
     * read, so the returned text and the recorded broadcasts include work done after setup.
     */
    private static String start(ActivityController<Audio525247> controller) {
        controller.setup();
        ServiceHost.settle();
        return StartApp.screen(controller.get());
    }

    @Test
    public void opensOnTrackListAndLoadsSavedListNextTime() {
        ActivityController<Audio525247> first = Robolectric.buildActivity(Audio525247.class);
        assertEquals(IDLE, start(first));
        // No saved file exists yet, so the list is reported as not loaded, expanded, then written
        // out; the file check below confirms the write.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio525247_playlist.json").exists());

        // A recreate must leave the same idle screen.
        first.recreate();
        ServiceHost.settle();
        assertEquals(IDLE, StartApp.screen(first.get()));

        first.pause().stop().destroy();
        ServiceHost.settle();
        // Cleared so that index 0 below is the second activity's first broadcast, showing the
        // saved file was read rather than rebuilt.
        broadcasts.clear();
        ActivityController<Audio525247> second = Robolectric.buildActivity(Audio525247.class);
        assertEquals(IDLE, start(second));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        second.pause().stop().destroy();
        ServiceHost.stopAll();
    }

    @Test
    public void aSavedListThatCannotBeReadIsReportedAsALoadErrorAndRebuilt() throws IOException {
        // Mode 0 is the private file mode; a lone brace is not valid JSON, so reading the file
        // fails.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio525247_playlist.json", 0)) {
            out.write("{".getBytes());
        }
        ActivityController<Audio525247> controller = Robolectric.buildActivity(Audio525247.class);
        assertEquals(IDLE, start(controller));
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The first broadcast, PLAYLIST_NOT_LOADED, carries ERROR_LOADING as its status extra.
        assertEquals("ERROR_LOADING", statuses.get(0));
        controller.pause().stop().destroy();
        ServiceHost.stopAll();
    }
}
