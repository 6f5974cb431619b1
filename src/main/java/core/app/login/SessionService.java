/*
 * Each call builds a GET address from an AppSetup URL plus query parameters. It then hands the
 * address to call, which fetches the body through RequestQueue.get and parses it into a
 * SessionResponse.
 */
package core.app.login;

import android.net.Uri;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.services.RequestQueue;

import core.app.login.model.SessionResponse;

import java.io.IOException;

import org.json.JSONException;

/**
 * The session server: an event's session, a link's authorisation, a device's start-up session.
 * Each call answers the server's session, null when the server refuses, or throws when it
 * cannot be reached or answers badly.
 */
public class SessionService {
    public SessionResponse session(String eventName) throws IOException {
        // appendQueryParameter encodes the value, so an event name containing spaces or '&' stays
        // a single parameter.
        return call(Uri.parse(AppSetup.getUrl("session_url")).buildUpon()
                .appendQueryParameter("event", eventName).build());
    }

    public SessionResponse authorize(String token, String tokenType) throws IOException {
        return call(Uri.parse(AppSetup.getUrl("authorize_url")).buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("token_type", tokenType).build());
    }

    public SessionResponse resolve(String eventName) throws IOException {
        return call(Uri.parse(AppSetup.getUrl("resolve_url")).buildUpon()
                .appendQueryParameter("event", eventName).build());
    }

    private SessionResponse call(Uri uri) throws IOException {
        // A null body from RequestQueue counts as a refusal and becomes a null answer.
        String body = RequestQueue.get(uri.toString());
        try {
            return body == null ? null : new SessionResponse(body);
        } catch (JSONException e) {
            // A body that is not a JSON object becomes an IOException, so callers handle one
            // exception type for both kinds of failure.
            throw new IOException(e);
        }
    }
}
