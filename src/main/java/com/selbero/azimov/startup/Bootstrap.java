/*
 * Passes the app's context to GlobalPreferences.init; that call is the whole of this start-up
 * step.
 */
package com.selbero.azimov.startup;

import android.content.Context;

import com.selbero.azimov.model.GlobalPreferences;

/**
 * The first step of the app's start: binds the stored preferences to the app's context.
 */
public class Bootstrap {
    public static void initialize(Context context) {
        GlobalPreferences.init(context);
    }
}
