package com.albetro.Hi1Music;

class TrackInfo extends StreamMetadata {
}
