/*
 * Stores the link's Uri, which is a Parcelable, under the "navigation" key; readers must use the
 * same key.
 */
package com.selbero.azimov.util;

import android.os.Bundle;

import com.selbero.azimov.navigation.Bootstrap;

/**
 * Carries a navigation link in a fragment's arguments.
 */
public class NavigationArgs {
    public static void put(Bootstrap navigation, Bundle arguments) {
        arguments.putParcelable("navigation", navigation.toUri());
    }
}
