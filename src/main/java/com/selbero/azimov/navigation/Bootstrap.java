/*
 * Wraps a Uri, reads the link's values from its query parameters and adds new ones. Each getter
 * returns null when its key is absent, and hasToken is false for a missing or empty token. toUri
 * and toString give the current Uri, including any values added through the setters.
 */
package com.selbero.azimov.navigation;

import android.net.Uri;
import android.text.TextUtils;

/**
 * A navigation link into the app (deep link, permalink or notification link), kept as its uri.
 * The values read from a link travel in its query: token and token_type of an authorised link,
 * message_id and network_id of a beacon alert, the reply of a notification and the content type.
 */
public class Bootstrap {
    private Uri uri;

    public Bootstrap(Uri uri) {
        this.uri = uri;
    }

    public Bootstrap(String navigation) {
        this(Uri.parse(navigation));
    }

    public String getToken() {
        return uri.getQueryParameter("token");
    }

    public String getTokenType() {
        return uri.getQueryParameter("token_type");
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(getToken());
    }

    public String getMessageId() {
        return uri.getQueryParameter("message_id");
    }

    public String getNetworkId() {
        return uri.getQueryParameter("network_id");
    }

    public String getType() {
        return uri.getQueryParameter("type");
    }

    public void setType(String type) {
        set("type", type);
    }

    public void setReplyText(String replyText) {
        set("reply", replyText);
    }

    public Uri toUri() {
        return uri;
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    /**
     * Uri is immutable, so each set builds a new Uri with the pair appended, its value encoded,
     * and replaces the field.
     */
    private void set(String key, String value) {
        uri = uri.buildUpon().appendQueryParameter(key, value).build();
    }
}
