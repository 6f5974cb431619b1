/*
 * Reads the interstitial settings from AppSetup on each call. Missing keys fall back to a 24-hour
 * interval, a 3-second duration and an empty drawable name.
 */
package core.app.config;

import com.selbero.azimov.AppSetup;

/**
 * When and how the start-up interstitials (video, then picture) show.
 */
public class InterstitialConfig {
    /**
     * AppSetup.getInt gives an int, which is widened here to long.
     */
    public static long getIntervalHours() {
        return AppSetup.getInt("interstitial_interval_hours", 24);
    }

    /** The picture is the theme file "interstitial" from the event's server. */
    public static boolean isRemoteImageEnabled() {
        return AppSetup.getBoolean("interstitial_remote_image");
    }

    public static String getDrawableName() {
        return AppSetup.getStringOrDefault("interstitial_drawable", "");
    }

    /**
     * Widened from AppSetup's int to long, like the interval.
     */
    public static long getDurationSeconds() {
        return AppSetup.getInt("interstitial_duration_seconds", 3);
    }

    public static String getVideoUrl() {
        return AppSetup.getUrl("interstitial_video_url");
    }
}
