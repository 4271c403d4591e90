package com.albetro.Hi1Music;

class CacheStateUpdater {
}
