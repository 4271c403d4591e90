/*
 * Reads the stream mode from a private preferences file as an enum name, falling back to STREAM
 * when nothing is stored.
 */
package com.albetro.Hi1Music;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static StreamMode getStreamMode(Context context) {
        return StreamMode.valueOf(context.getSharedPreferences("com.albetro.Hi1Music.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_MODE", StreamMode.STREAM.name()));
    }
}
