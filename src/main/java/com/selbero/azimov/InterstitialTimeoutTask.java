package com.selbero.azimov;

import java.util.TimerTask;

/**
 * Ends the Loader's interstitial picture when its time is up.
 */
class InterstitialTimeoutTask extends TimerTask {
    private final Loader loader;

    InterstitialTimeoutTask(Loader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.onInterstitialFinished();
    }
}
