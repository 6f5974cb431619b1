/*
 * Reads the boolean setting "update_check_enabled" from AppSetup on every call, without caching
 * it.
 */
package com.selbero.azimov.util;

import com.selbero.azimov.AppSetup;

/**
 * Feature switches from the app's settings.
 */
public class AppFlags {
    public static boolean isUpdateCheckEnabled() {
        return AppSetup.getBoolean("update_check_enabled");
    }
}
