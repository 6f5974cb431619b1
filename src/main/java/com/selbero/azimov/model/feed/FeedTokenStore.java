/*
 * Keeps feed tokens in the private "feed_tokens" preferences, keyed by app instance id. clear
 * removes the key in memory at once and writes the file in the background; a missing key changes
 * nothing.
 */
package com.selbero.azimov.model.feed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The social feed's access tokens, one per app instance id.
 */
public class FeedTokenStore {
    private final SharedPreferences preferences;

    private FeedTokenStore(Context context) {
        preferences = context.getSharedPreferences("feed_tokens", Context.MODE_PRIVATE);
    }

    public static FeedTokenStore get(Context context) {
        return new FeedTokenStore(context);
    }

    public void clear(String appId) {
        preferences.edit().remove(appId).apply();
    }
}
