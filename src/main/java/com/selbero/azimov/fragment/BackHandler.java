package com.selbero.azimov.fragment;

/**
 * A fragment that may handle the back press itself.
 */
public interface BackHandler {
    /** @return true when the back press was consumed */
    boolean handleBackPress();
}
