/*
 * get builds a new object on every call. The id itself persists in GlobalPreferences, so all
 * objects for one client id read the same value.
 */
package com.selbero.azimov.model;

import java.util.UUID;

/**
 * The app instances on this device, by client id; each has an instance id made on first use.
 */
public class AppRegistry {
    private final String clientId;

    private AppRegistry(String clientId) {
        this.clientId = clientId;
    }

    public static AppRegistry get(String clientId) {
        return new AppRegistry(clientId);
    }

    public synchronized String getInstanceId() {
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        // Client "c1" uses the key "instance_id_c1", and a missing value gets a fresh random UUID
        // stored there.
        String id = preferences.getString("instance_id_" + clientId, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.putString("instance_id_" + clientId, id);
        }
        return id;
    }
}
