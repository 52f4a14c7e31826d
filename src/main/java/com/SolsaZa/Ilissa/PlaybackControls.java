/*
 * Repeats a task on the main thread every 500 ms between start() and stop(). The first run comes
 * one interval after start(), not at once.
 */
package com.SolsaZa.Ilissa;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable (e.g. blinking the elapsed time while paused) every half second while started. */
final class PlaybackControls {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean started;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // stop() clears the flag as well as removing the callback, so a tick that is already
            // running does not post itself again.
            if (!started) return;
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    PlaybackControls(Runnable task) {
        this.task = task;
    }

    void start() {
        if (started) return;
        started = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
