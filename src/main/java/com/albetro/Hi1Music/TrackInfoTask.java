package com.albetro.Hi1Music;

import android.os.AsyncTask;

/**
 * Base of the cancellable lookups that the progress dialog waits for; R is what a lookup finds.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
