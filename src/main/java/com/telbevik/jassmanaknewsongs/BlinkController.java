/*
 * Calls the given tick on the main thread as soon as blinking starts and then every 500 ms; loop
 * re-posts itself only while blinking is set, so stopBlinking ends the chain.
 */
package com.telbevik.jassmanaknewsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second while blinking, on the main thread. */
public class BlinkController {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean blinking;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (blinking) {
                tick.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void startBlinking() {
        // The guard keeps a second start from posting another loop, which would double the tick
        // rate.
        if (!blinking) {
            blinking = true;
            handler.post(loop);
        }
    }

    public void stopBlinking() {
        blinking = false;
        handler.removeCallbacks(loop);
    }
}
