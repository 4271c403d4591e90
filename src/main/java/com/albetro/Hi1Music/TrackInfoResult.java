package com.albetro.Hi1Music;

class TrackInfoResult {
    String artist;
    String album;
    String year;
}
