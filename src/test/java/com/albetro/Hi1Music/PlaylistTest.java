/*
 * Builds Playlists directly with Builder and checks what next and previous return: the index to
 * play, or -1 when the list ends, in which case the current index stays where it was. One test
 * changes the repeat mode on a built list to show that the ends then wrap. The other drains a
 * shuffled list from a middle track and compares the order played with list order.
 */
package com.albetro.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playlist's playing rules where a list ends and in shuffle order.
 */
public class PlaylistTest {

    /**
     * Files and titles are both t0.ogg, t1.ogg and so on; descriptions and types are empty arrays.
     */
    private static Playlist list(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size];
        Arrays.setAll(files, n -> "t" + n + ".ogg");
        Playlist.Builder builder = new Playlist.Builder();
        builder.setTracks(files, files, new String[0], new String[0]);
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void withRepeatOffTheListHasEnds() {
        Playlist playlist = list(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(2);
        // At the last index with repeat off, next returns -1 and leaves the index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // repeatMode is a public field, so setting it changes the built list: from index 0
        // previous now returns 2, and next then wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceType.MANUAL));
    }

    /**
     * A list built with shuffle on but no order yet, playing from the middle: every other track
     * comes once before the list ends, and not in list order.
     */
    @Test
    public void shuffledListPlaysEveryTrackOnce() {
        Playlist playlist = list(20, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        playlist.setCurrentIndex(7);
        List<Integer> played = new ArrayList<>();
        // Advances as after a track end until -1; index 7, where play began, is never returned.
        for (int index; (index = playlist.next(Playlist.AdvanceType.AUTOMATIC)) != -1; ) {
            played.add(index);
        }
        List<Integer> sorted = new ArrayList<>(played);
        sorted.sort(null);
        List<Integer> others = new ArrayList<>();
        for (int n = 0; n < 20; n++) {
            if (n != 7) {
                others.add(n);
            }
        }
        assertEquals(others, sorted);
        // Equal once sorted but different as played: every other track comes exactly once, but not
        // in list order.
        assertNotEquals(others, played);
    }
}
