/*
 * Checks the track-info dialog for an asset with tags, a live stream served by RadioServer,
 * missing files, a cancel and a recreate. Lookups run as AsyncTasks that this class queues in
 * tasks instead of running them, so each test chooses when a lookup runs, and lookups counts how
 * many did. Rows are appended directly to the adapter's playlist and picked with a fake group-6
 * menu item. shown() then reads the dialog back as text, one line per visible field.
 */
package com.albetro.Hi1Music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class TrackInfoTest {

    /**
     * The asset folder of the screen's playlist, where morning_tone.ogg is shipped.
     */
    private static final String FOLDER = "Audio525247/playlist_965980_821325_525247/";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final List<Runnable> tasks = new ArrayList<>();
    /**
     * The number of queued lookups actually run, which lets a test show that a failed stream is
     * not looked up again.
     */
    private int lookups;
    private ActivityController<Audio525247> controller;
    /**
     * Set only by startRadio; stopRadio checks it for null because most tests start no server.
     */
    private RadioServer radio;

    @Before
    public void start() {
        Audio525247_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildActivity(Audio525247.class).setup();
        ServiceHost.settle();
        // Lookups wait here until ask() runs them, so a cancel can come first.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void stopRadio() {
        controller.pause().stop().destroy();
        ServiceHost.stopAll();
        // Stopped after the screen and services, so no lookup is still talking to it while the
        // activity is torn down.
        if (radio != null) {
            radio.stop();
        }
    }

    private int add(AudioItem.Type type, String uri, String title, String description) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        Playlist playlist = ((AudioListAdapter) list.getAdapter()).playlist;
        playlist.items.add(new AudioItem(type, uri, title, description));
        // The index of the new last row, which the callers use as the menu row.
        return playlist.size() - 1;
    }

    private void pick(int row) {
        // The item's id carries the row, and group 6 selects the track-info entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
    }

    /**
     * Picks track info in the row's context menu, runs the lookup, and returns what dialog 2 shows.
     */
    private String ask(int row) {
        pick(row);
        runLookups();
        return shown();
    }

    private void runLookups() {
        while (!tasks.isEmpty()) {
            // The loop rereads the list each time, so a task queued by a running task also runs
            // and is counted.
            lookups++;
            tasks.remove(0).run();
        }
        ServiceHost.settle();
    }

    /**
     * The visible texts of the showing dialog 2, a line each, or null.
     */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when it was closed, or when the latest dialog is not the
        // track-info one; a failure shown only as a toast therefore reads as null.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            // Only visible fields count, but a visible empty field still yields a blank line, as
            // in the stream's expected text.
            if (text.getVisibility() == View.VISIBLE) {
                out.append(text.getText()).append('\n');
            }
        }
        return out.toString();
    }

    private static void close() {
        ShadowDialog.getLatestDialog().cancel();
        ServiceHost.settle();
    }

    private String startRadio() throws Exception {
        // The file name, without its extension, is what the status page shows as the stream's name
        // ("Tone, live").
        File audio = new File(tmp.getRoot(), "Tone, live.ogg");
        try (InputStream in = controller.get().getAssets().open(FOLDER + "morning_tone.ogg")) {
            Files.copy(in, audio.toPath());
        }
        radio = new RadioServer(0, audio);
        radio.start();
        // The URL uses the port the server reports after start, since it was created with port 0.
        return "http://127.0.0.1:" + radio.getPort() + "/stream";
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // The shadow keys a descriptor by its offset: the asset's place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        DataSource source;
        try (AssetFileDescriptor asset = controller.get().getAssets().openFd(FOLDER + "morning_tone.ogg")) {
            // Built through the same transform as the app's retriever, so the metadata below is
            // stored under the key the lookup will compute for this asset.
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        // Title, artist, album, year and description, one per line; no stream field is visible for
        // an asset.
        assertEquals("Morning Tone\nTone Maker\nTest Tones\n2024\nA two-second tone at 440 Hz.\n", ask(0));
    }

    @Test
    public void streamShowsStatusPageAndIsNotAskedAgainOnceItFailed() throws Exception {
        int row = add(AudioItem.Type.LIVE_STREAM, startRadio(), "Test Radio", "A station.");
        assertEquals("Test Radio\n\nTone, live\nStatus: online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Max listeners: " + RadioServer.MAX_LISTENERS + "\nBitrate: " + RadioServer.DEFAULT_BITRATE_KBPS
                + " kbps\nA station.\n", ask(row));
        close();
        radio.stop();
        // With the server stopped, the second lookup fails and the dialog falls back to title and
        // description.
        assertEquals("Test Radio\nA station.\n", ask(row));
        close();
        // Two lookups so far; the third ask must reuse the failed result without queuing a lookup,
        // so the count stays at 2.
        assertEquals(2, lookups);
        assertEquals("Test Radio\nA station.\n", ask(row));
        assertEquals(2, lookups);
    }

    @Test
    public void unopenedAssetShowsTitleAndDescriptionUnreadableFileAToast() throws Exception {
        // An asset missing from the package still gets a dialog, with only its title and
        // description.
        assertEquals("Lost Tone\nNot shipped.\n", ask(add(AudioItem.Type.ASSET, "lost.ogg", "Lost Tone", "Not shipped.")));
        close();
        String gone = new File(tmp.getRoot(), "gone.mp3").getPath();
        // A missing FILE gives no dialog at all, only the toast checked next.
        assertNull(ask(add(AudioItem.Type.FILE, gone, "Gone", "Deleted.")));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheLookupAndRotationKeepsTheDialog() throws Exception {
        pick(add(AudioItem.Type.LIVE_STREAM, startRadio(), "Test Radio", "A station."));
        // Kept so its state can be checked after the dialog is gone.
        TrackInfoTask task = controller.get().currentTask;
        close();
        // The queued lookup runs only now, after the cancel: it must end cancelled and bring no
        // dialog back.
        runLookups();
        assertTrue(task.isCancelled());
        assertNull(shown());

        // A hundred lines give the scroll view enough content to scroll 300 px.
        StringBuilder text = new StringBuilder("Line 0");
        for (int n = 1; n < 100; n++) {
            text.append("\nLine ").append(n);
        }
        // Uses the missing asset, so the dialog shows just the title and this long description.
        String before = ask(add(AudioItem.Type.ASSET, "lost.ogg", "Long Tone", text.toString()));
        ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).scrollTo(0, 300);
        // The activity is destroyed and rebuilt; the dialog afterwards must show the same text at
        // the same scroll position.
        controller.recreate();
        ServiceHost.settle();
        assertEquals(before, shown());
        assertEquals(300, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }
}
