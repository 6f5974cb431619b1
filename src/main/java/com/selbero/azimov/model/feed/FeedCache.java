/*
 * Points at the "feed" folder in the app's cache directory and empties it through CacheManager.
 * Each get builds a new instance, so callers share no state.
 */
package com.selbero.azimov.model.feed;

import android.content.Context;

import com.selbero.azimov.cache.CacheManager;

import java.io.File;

/**
 * The social feed's cached pages, in the "feed" folder of the app's cache.
 */
public class FeedCache {
    private final File dir;

    private FeedCache(Context context) {
        dir = new File(context.getCacheDir(), "feed");
    }

    public static FeedCache get(Context context) {
        return new FeedCache(context);
    }

    public void clear() {
        CacheManager.delete(dir, true);
    }
}
