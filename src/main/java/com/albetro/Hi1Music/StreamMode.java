/*
 * Stream modes; STREAM is the only one and PodcastPreferences' default.
 */
package com.albetro.Hi1Music;

enum StreamMode {
    STREAM
}
