/*
 * Validates each submit and stores acceptance in the event preferences before moving the Loader
 * on.
 */
package com.selbero.azimov;

import android.text.TextUtils;

import com.selbero.azimov.model.EventPreferences;
import com.selbero.azimov.view.AppPasswordDialog;

/**
 * Checks what the Loader's password dialog was given against the app's settings: the right
 * password (and username, when one is set) is remembered for the event and goes on to the
 * interstitial video, a wrong one gives the error dialog.
 */
class PasswordDialogListener implements AppPasswordDialog.Listener {
    private final Loader loader;

    PasswordDialogListener(Loader loader) {
        this.loader = loader;
    }

    @Override
    public void onSubmit(String username, String password) {
        String expectedUsername = AppSetup.getString("app_username");
        // An unset or empty app_username accepts any username, including null.
        boolean usernameOk = TextUtils.isEmpty(expectedUsername) || expectedUsername.equals(username);
        // app_password defaults to "", so with no password set only an empty submission passes; a
        // null password never equals a string.
        if (usernameOk && AppSetup.getStringOrDefault("app_password", "").equals(password)) {
            EventPreferences.getInstance().putBoolean("app_password_accepted", true);
            loader.setState(Loader.LoadState.SHOW_INTERSTITIAL_VIDEO);
        } else {
            loader.showPasswordError();
        }
    }
}
