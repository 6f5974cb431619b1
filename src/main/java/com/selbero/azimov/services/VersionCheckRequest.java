/*
 * Fetches the url with RequestQueue.get on whatever thread runs it, and calls back on that same
 * thread. Status 200 gives (true, body, false), an error status gives (false, "", false), and an
 * unreachable server gives (false, "", true). retryLater therefore marks only connection failures.
 */
package com.selbero.azimov.services;

import java.io.IOException;

/**
 * Asks the update server for the latest version of the app; the answer is JSON text
 * (version, title, description), or "" when there is none.
 */
public class VersionCheckRequest implements Runnable {
    public interface Callback {
        void onResult(boolean success, String response, boolean retryLater);
    }

    private final String url;
    private final Callback callback;

    public VersionCheckRequest(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        String response = null;
        boolean unreachable = false;
        try {
            response = RequestQueue.get(url);
        } catch (IOException e) {
            unreachable = true;
        }
        callback.onResult(response != null, response == null ? "" : response, unreachable);
    }
}
