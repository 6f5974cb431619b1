/*
 * Success and a user-resolvable failure both lead to the same next state,
 * CHECK_GOOGLE_MAPS_AVAILABLE, so the Loader's sequence continues. Only an unresolvable failure
 * stops it and hands over to the Loader.
 */
package com.selbero.azimov;

import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

/**
 * The security provider's update result for the Loader: installed, or failed with an error the
 * user can resolve by updating Play services (the Play services check that follows offers that),
 * goes on; any other failure asks the user for a security update.
 */
class SecurityProviderListener implements ProviderInstaller.ProviderInstallListener {
    private final Loader loader;

    SecurityProviderListener(Loader loader) {
        this.loader = loader;
    }

    @Override
    public void onProviderInstalled() {
        loader.setState(Loader.LoadState.CHECK_GOOGLE_MAPS_AVAILABLE);
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
            loader.setState(Loader.LoadState.CHECK_GOOGLE_MAPS_AVAILABLE);
        } else {
            // The Loader's state is left unchanged on this path; the Loader decides what the user
            // sees.
            loader.onSecurityUpdateRequired();
        }
    }
}
