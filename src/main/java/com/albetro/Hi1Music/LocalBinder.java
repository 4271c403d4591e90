/*
 * A client reaches the service through serviceRef.get(), which returns null once the service has
 * been collected, so callers must check for null.
 */
package com.albetro.Hi1Music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself; the reference is weak so that a client holding
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
