/*
 * Reads the on/off switch and the terms address from AppSetup, and keeps the user's acceptance in
 * GlobalPreferences. Once accept has been called, Settings.isEnabled returns false on every later
 * start for as long as those preferences are kept.
 */
package core.app.settings.terms;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.model.GlobalPreferences;

/**
 * The terms-of-use feature: its page on the server, shown at start until the user accepts it.
 */
public class Termsofuse {
    public static class Settings {
        /** @return true while the terms page is switched on and not yet accepted */
        public boolean isEnabled() {
            return AppSetup.getBoolean("terms_enabled")
                    && !GlobalPreferences.getInstance().getBoolean("terms_accepted", false);
        }
    }

    private final Settings settings = new Settings();

    public Settings getSettings() {
        return settings;
    }

    public String getPath() {
        return AppSetup.getUrl("terms_url");
    }

    public void accept() {
        // Nothing here clears the flag again.
        GlobalPreferences.getInstance().putBoolean("terms_accepted", true);
    }
}
