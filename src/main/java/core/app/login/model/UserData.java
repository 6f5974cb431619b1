/*
 * Holds a user id and token and converts them to and from the JSON text that Core stores, using
 * the same two keys both ways.
 */
package core.app.login.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, stored as JSON text.
 */
public class UserData {
    private final String userId;
    private final String token;

    public UserData(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    public static UserData from(SessionResponse response) {
        return new UserData(response.getUserId(), response.getToken());
    }

    public static UserData fromJson(String json) {
        // No stored user gives null, just as unparseable text does below, so callers see a single
        // null case.
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            return new UserData(object.optString("userId", null), object.optString("token", null));
        } catch (JSONException e) {
            return null;
        }
    }

    public String toJson() {
        try {
            // JSONObject.put drops a key whose value is null, and fromJson reads the missing key
            // back as null.
            return new JSONObject().put("userId", userId).put("token", token).toString();
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, and neither can arise from
            // two string values.
            throw new IllegalStateException(e);
        }
    }
}
