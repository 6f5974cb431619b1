/*
 * Runs once on the Timer's own thread, not the main thread; cancelling after the callback stops
 * the timer from running further tasks.
 */
package com.selbero.azimov;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ends the Loader's interstitial picture when its time is up, then ends its timer's thread.
 */
class InterstitialTimeoutTask extends TimerTask {
    private final Loader loader;
    private final Timer timer;

    InterstitialTimeoutTask(Loader loader, Timer timer) {
        this.loader = loader;
        this.timer = timer;
    }

    @Override
    public void run() {
        loader.onInterstitialFinished();
        timer.cancel();
    }
}
