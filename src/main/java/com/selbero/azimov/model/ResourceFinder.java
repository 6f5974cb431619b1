/*
 * Looks up a resource id by type and name in the app's own package, for example type "drawable"
 * and name "logo", on the app context from Controller.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;

/**
 * Finds the app's resources by name.
 */
public class ResourceFinder {
    /** @return the resource's id, or 0 when the app has none of that type and name */
    public static int getIdentifier(String type, String name) {
        Context context = Controller.getAppContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
