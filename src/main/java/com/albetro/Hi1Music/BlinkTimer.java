/*
 * Repeats a task every half second on the handler's thread. tickRunnable runs the task and posts
 * itself again only while running is true, so clearing running ends the chain after the current
 * tick.
 */
package com.albetro.Hi1Music;

import android.os.Handler;

/**
 * Runs a task every intervalMillis while running is set.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable tickRunnable;

    BlinkTimer(final Runnable task) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
