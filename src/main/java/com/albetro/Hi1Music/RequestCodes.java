/*
 * Every call takes the next value of one shared atomic counter, so codes stay distinct across
 * threads; the first is 101.
 */
package com.albetro.Hi1Music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
