/*
 * Holds two app-wide executors. One is a cached pool that starts threads as needed and reuses idle
 * ones. The other is a single thread that runs its tasks one at a time, in submission order. They
 * are returned as Executor, so callers cannot shut them down.
 */
package com.selbero.azimov.services;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's worker threads: one pool for network calls, one thread for background work.
 */
public class TaskExecutors {
    private static final ExecutorService network = Executors.newCachedThreadPool();
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    public static Executor network() {
        return network;
    }

    public static Executor background() {
        return background;
    }
}
