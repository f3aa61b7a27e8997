/*
 * Repeats a task on the main thread every 500 ms from start() until stop().
 */
package com.rendario.tyjfjy;

import android.os.Handler;
import android.os.Looper;

/** Runs its task every half second on the main thread between start() and stop(). */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // The tick posts its own next run only while running is set.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes half a second after start(), not at once.
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Drops the pending tick; clearing running first also stops a tick that is already running
        // from posting again.
        handler.removeCallbacks(tick);
    }
}
