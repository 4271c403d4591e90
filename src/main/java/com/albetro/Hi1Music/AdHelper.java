/*
 * Offers the ad calls the screens make as static methods that do nothing: loading leaves the given
 * layout as it is, and resetting the session has no effect.
 */
package com.albetro.Hi1Music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads and leaves the ad layout empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void resetSession() {
    }
}
