/*
 * Values are stored by name, so renaming a constant stops stored values of the old name from
 * matching it.
 */
package com.albetro.Hi1Music;

/**
 * Where the playlist manager stands; stored by name in its preferences.
 */
enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
