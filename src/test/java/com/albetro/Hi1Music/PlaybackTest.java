/*
 * Drives Audio525247 through row taps, clicks, menu actions and touch events, then checks both
 * AudioService state and the screen text. Every helper performs its action and then settles
 * ServiceHost, so assertions see the results. wait advances the main looper's clock so progress
 * updates, blinking and track ends can happen. Setup clears the manager's playlist and registers
 * the asset tones' durations with the MediaPlayer shadow. Teardown destroys the activity and stops
 * the hosted services, so every test must call start to set controller.
 */
package com.albetro.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback as a user drives it. The MediaPlayer shadow plays the sources registered here: the two
 * asset tones (2 s and 3 s) and the radio's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class PlaybackTest {

    /**
     * Row 1 is marked with >, its title and 3 s length are shown, and the button offers pause
     * while the track plays.
     */
    private static final String PLAYING_EVENING = "[Hi1Music]\n   Morning Tone\n > Evening Tone\n   Hi1 Radio\n--\n"
            + "Evening Tone\n0:00 / 0:03  [pause]";
    private ActivityController<Audio525247> controller;
    private Audio525247 activity;

    @Before
    public void register() throws IOException {
        Audio525247_PlaylistManager.setCurrentPlaylist(null);
        registerTones();
    }

    /**
     * Registers the two asset tones with the MediaPlayer shadow.
     */
    static void registerTones() throws IOException {
        // Each openFd gives a new FileDescriptor, so an asset is known by its offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo takes a duration in ms and a preparation delay, here 0, so Morning Tone lasts
        // 2 s and Evening Tone 3 s.
        ShadowMediaPlayer.addMediaInfo(asset("morning_tone.ogg"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("evening_tone.ogg"), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void close() {
        // Relies on start having set controller in every test.
        controller.pause().stop().destroy();
        ServiceHost.stopAll();
    }

    /**
     * With the transform from registerTones in place, the key made from this descriptor depends
     * only on the asset's offset, so it matches any later descriptor opened on the same asset.
     */
    private static DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio525247/playlist_965980_821325_525247/" + name)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private void start(Intent intent) {
        // A null intent gives a plain launch; setup takes the activity through create, start and
        // resume to visible.
        controller = Robolectric.buildActivity(Audio525247.class, intent).setup();
        activity = controller.get();
        ServiceHost.settle();
    }

    private String screen() {
        return StartApp.screen(activity);
    }

    /**
     * Clicks the index-th child view of the recycler, counting only the rows currently laid out.
     */
    private void tapRow(int index) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index).performClick();
        ServiceHost.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ServiceHost.settle();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Flag 0 performs the item's action as if it had been picked from the menu.
     */
    private void choose(int id) {
        menu().performIdentifierAction(id, 0);
        ServiceHost.settle();
    }

    /**
     * Advances the main looper's clock by the given time, running any tasks that fall due, then
     * settles.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ServiceHost.settle();
    }

    private static AudioService service() {
        return ServiceHost.get(AudioService.class);
    }

    @Test
    public void tappedRowPlaysWithMovingBar() {
        start(null);
        tapRow(1);
        assertTrue(service().isPlaying() && service().getPlaylist().getCurrentIndex() == 1);
        assertEquals(PLAYING_EVENING, screen());
        wait(1000);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Progress is compared in milliseconds here, as the 2250 ms seek below also assumes.
        assertTrue(bar.getProgress() >= 1000);
        assertTrue(screen().endsWith("\n0:01 / 0:03  [pause]"));

        // A drag to three quarters of the bar seeks to 2.25 s.
        float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x, with no move between, count as a tap at that point; 0.75
        // of the 3000 ms track is 2250.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        ServiceHost.settle();
        // The 20 ms tolerance covers rounding of the touch position to a progress step.
        assertEquals(2250, service().getCurrentPosition(), 20);
        assertTrue(screen().endsWith("\n0:02 / 0:03  [pause]"));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        start(null);
        tapRow(1);
        wait(1000);
        click(R.id.pause);
        assertTrue(screen().endsWith("\n0:01 / 0:03  [play]"));
        View time = activity.findViewById(R.id.time_current);
        // Position at pause, checked again later to show that time passing does not advance it.
        int paused = service().getCurrentPosition();
        wait(500);
        // Half a second after pausing, the current time is hidden; after another half second it
        // shows again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        wait(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(paused, service().getCurrentPosition());

        click(R.id.play);
        // Resuming shows the time at once, even in the middle of a blink.
        assertEquals(View.VISIBLE, time.getVisibility());
        wait(1000);
        // One second before the pause plus one second after resuming makes 0:02.
        assertTrue(screen().endsWith("Evening Tone\n0:02 / 0:03  [pause]"));

        choose(R.id.stop);
        // Stop from the menu leaves the service idle and resets the time to 0:00, while the 3 s
        // length stays shown.
        assertTrue(service().isIdle());
        assertTrue(screen().endsWith("\n0:00 / 0:03  [play]"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        start(null);
        String radio = service().getPlaylist().getItem(2).uri;
        // The radio row's uri gets a 1 s MediaInfo so the shadow can play it and next and previous
        // can move onto it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Two taps on the indicator leave the repeat mode at ALL_TRACKS, which is also stored in
        // the activity's preferences.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.albetro.Hi1Music.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        tapRow(1);
        click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        click(R.id.next);
        // Under ALL_TRACKS, next from the last row (index 2) wraps to 0, and previous from 0 wraps
        // back to 2.
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(screen().contains(" > Hi1 Radio\n--\nHi1 Radio\n"));

        // Repeat one, chosen from the menu and shown checked there, restarts the track at its end.
        choose(R.id.repeat_mode_single);
        // Rebuilding the menu makes its checked state reflect the mode just chosen.
        activity.invalidateOptionsMenu();
        wait(100);
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        tapRow(0);
        // 2.5 s passes the 2 s end of Morning Tone, so it restarts and is less than 1 s in.
        wait(2500);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying() && service().getCurrentPosition() < 1000);
        assertTrue(screen().contains(" > Morning Tone\n"));

        // With repeat off, playback stops after the last track.
        choose(R.id.repeat_mode_off);
        tapRow(2);
        // 1.1 s passes the radio's 1 s length; with repeat off and the last row playing, the
        // service goes idle.
        wait(1100);
        assertTrue(service().isIdle());
        assertTrue(screen().endsWith("  [play]"));
    }

    @Test
    public void trackThatCannotBePlayedShowsItsError() throws IOException {
        // Registers an IOException for that source, so preparing Evening Tone fails and the screen
        // shows the error in place of the title, with zero times.
        ShadowMediaPlayer.addException(asset("evening_tone.ogg"), new IOException("unreadable"));
        start(null);
        tapRow(1);
        assertTrue(screen().endsWith("--\nUnable to play Evening Tone\n0:00 / 0:00  [play]"));
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        // An AutoPlayTrack extra of 1 starts Evening Tone at launch without a tap.
        start(new Intent(RuntimeEnvironment.getApplication(), Audio525247.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals(PLAYING_EVENING, screen());
    }

    @Test
    public void shareSendsTheTrackText() {
        start(null);
        tapRow(1);
        choose(R.id.share);
        // Share from the toolbar sends the text of the track that is playing.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Evening Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        // The long click on row 0 opens this list dialog; its Share item shares that row, Morning
        // Tone, not the track playing.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int n = 0; n < items.getCount(); n++) {
            // Found by its label, so the position of the item in the list does not matter.
            if ("Share".equals(items.getAdapter().getItem(n).toString())) {
                shadowOf(menu).clickOnItem(n);
            }
        }
        assertEquals("Listening to Morning Tone",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
