/*
 * Reads the app's switches and addresses from AppSetup on every call and caches nothing, so a
 * change to the setup shows at the next call. The home activity class follows the "multi_event"
 * switch each time it is asked for.
 */
package core.app.config;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.multievent.EventPickerActivity;

/**
 * The app's configuration, from its settings.
 */
public class AppConfig {
    /** A multi-event app's home is its event picker; a single-event app's is its first screen. */
    public static Class getHomeActivityClass() {
        return isMultiEvent() ? EventPickerActivity.class : DualPanelActivity.class;
    }

    public static boolean isMultiEvent() {
        return AppSetup.getBoolean("multi_event");
    }

    public static String getUpdateUrl() {
        return AppSetup.getUrl("update_url");
    }

    public static boolean isOrientationLocked() {
        return AppSetup.getBoolean("orientation_locked");
    }
}
