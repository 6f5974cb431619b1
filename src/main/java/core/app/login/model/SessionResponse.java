/*
 * Wraps the parsed JSON object and reads its fields only when asked. A missing key gives false for
 * autoLogin and null for userId and token.
 */
package core.app.login.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session server's answer for an event: the user it signs in, and whether that is automatic.
 */
public class SessionResponse {
    private final JSONObject json;

    public SessionResponse(String body) throws JSONException {
        json = new JSONObject(body);
    }

    public boolean isAutoLogin() {
        return json.optBoolean("autoLogin");
    }

    public String getUserId() {
        // optString with a null fallback keeps a missing key null rather than empty.
        return json.optString("userId", null);
    }

    public String getToken() {
        return json.optString("token", null);
    }
}
