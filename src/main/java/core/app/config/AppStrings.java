/*
 * Looks up user-facing messages through Controller's application context on each call, so each one
 * follows the current locale and configuration. No method holds a Context of its own.
 */
package core.app.config;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

/**
 * The app's messages, from its string resources.
 */
public class AppStrings {
    public static String getSessionErrorMessage() {
        return Controller.getAppContext().getString(R.string.session_error_message);
    }

    public static String getSecurityUpdateMessage() {
        return Controller.getAppContext().getString(R.string.security_update_message);
    }

    public static String getLoginPasswordErrorMessage() {
        return Controller.getAppContext().getString(R.string.login_password_error);
    }
}
