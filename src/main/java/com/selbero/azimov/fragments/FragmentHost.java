package com.selbero.azimov.fragments;

/**
 * An activity that shows the app's fragments in its container and hears their callbacks.
 */
public interface FragmentHost {
}
