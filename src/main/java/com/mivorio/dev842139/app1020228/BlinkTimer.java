/*
 * Calls the given tick on the main thread every 500 ms from start until stop. The first tick comes
 * one interval after start. The running flag keeps a repeated start from adding a second chain.
 */
package com.mivorio.dev842139.app1020228;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started.
 */
final class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Reposts itself after each tick, which keeps the chain going.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    void start()
    {
        if(!running)
        {
            running = true;
            handler.postDelayed(repeat, INTERVAL_MILLIS);
        }
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
