/*
 * Looks up a screen's title by index in the activity_000_titles string array, so an index out of
 * range gives an empty title instead of an exception.
 */
package com.albetro.Hi1Music;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in activity_000_classes, or "" for an index outside it.
     */
    static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
