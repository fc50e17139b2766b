package com.mivorio.dev546104.app980709;

import android.os.Handler;

/**
 * Runs a tick every half second on the main thread from start() until stop(): the screens use
 * it to blink the current time while playback is paused.
 */
public class BlinkHandler extends Handler {

    private static final long INTERVAL_MS = 500;

    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Checking running here stops a tick already posted from running after stop().
            if (running) {
                tick.run();
                postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // This guard keeps a second start from posting a second loop, which would tick twice as
        // often.
        if (!running) {
            running = true;
            post(loop);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending loop makes stop take effect without waiting for the next tick.
        removeCallbacks(loop);
    }
}
