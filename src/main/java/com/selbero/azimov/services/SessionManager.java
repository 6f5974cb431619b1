/*
 * Runs session requests on a network thread against Core's SessionService and stores the returned
 * token as "session_token" in the global preferences. resolveSession and authorizeLink differ only
 * in the service call. request does the rest and posts the result to the main thread.
 * hasLocalSession checks that stored token, while isLoggedIn checks only Core's user data.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;

import com.selbero.azimov.model.DatabaseCache;
import com.selbero.azimov.model.GlobalPreferences;
import com.selbero.azimov.util.AppUtils;

import core.app.framework.services.Core;
import core.app.login.SessionService;
import core.app.login.model.SessionResponse;

import java.io.IOException;

/**
 * The device's session with the event's servers, kept locally once the session server has
 * resolved it or authorised a link; the signed-in user is Core's user data. Its requests answer
 * on the main thread with true (session started), false (the server refused) or null (the server
 * could not be reached).
 */
public class SessionManager {
    public interface Callback {
        void onResult(Boolean result);
    }

    /**
     * One shared instance with no fields of its own; the state lives in the preferences.
     */
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public static boolean isLoggedIn(Context context) {
        return Core.getInstance().getUserData() != null;
    }

    public boolean hasLocalSession() {
        return GlobalPreferences.getInstance().getString("session_token", null) != null;
    }

    /** Asks the server for this device's session for the current event. */
    public void resolveSession(Activity activity, Callback callback) {
        // The current database name tells the server which event's session is asked for.
        request(service -> service.resolve(DatabaseCache.getCurrentDatabaseName()), callback);
    }

    /** Asks the server to authorise a link's token. */
    public void authorizeLink(String token, String tokenType, Callback callback) {
        request(service -> service.authorize(token, tokenType), callback);
    }

    private interface Call {
        SessionResponse run(SessionService service) throws IOException;
    }

    private void request(Call call, Callback callback) {
        TaskExecutors.network().execute(() -> {
            Boolean result;
            try {
                SessionResponse response = call.run(Core.getInstance().getService(SessionService.class));
                // A non-null response stores its token and gives true. A null response gives false
                // and leaves any earlier token in place.
                if (response != null) {
                    GlobalPreferences.getInstance().putString("session_token", response.getToken());
                }
                result = response != null;
            } catch (IOException e) {
                // An I/O failure gives null, so callers can tell an unreachable server from a
                // refusal.
                result = null;
            }
            // The result is copied into an effectively final local so the lambda can capture it.
            Boolean answer = result;
            AppUtils.postToMainThread(() -> callback.onResult(answer));
        });
    }
}
