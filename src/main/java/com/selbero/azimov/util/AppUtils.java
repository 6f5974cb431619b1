/*
 * Collects static helpers for settings switches, main-thread posting, the version code, store and
 * activity launches, and the tablet check. Several read AppSetup booleans or the Controller's app
 * context afresh on each call.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.Controller;
import com.selbero.azimov.util.toast.ToastBuilder;

/**
 * Small app-wide helpers.
 */
public class AppUtils {
    public static boolean isLoginAllowed() {
        return AppSetup.getBoolean("login_allowed");
    }

    public static void postToMainThread(Runnable runnable) {
        // A Handler on the main looper queues the task, so it runs after the current message, even
        // when called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static int getVersionCode() {
        Context context = Controller.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Zero stands for an unknown version when the package manager cannot find the app's
            // own package.
            return 0;
        }
    }

    /** Opens the app's page in the store, showing the message while it opens. */
    public static void openStore(Activity activity, String message) {
        // The toast is queued for the main thread. startActivity throws ActivityNotFoundException
        // when no app handles market: links.
        ToastBuilder.create().text(message).show();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static boolean hasGoogleMapsSupport(Context context) {
        return AppSetup.getBoolean("google_maps_support");
    }

    public static void launchActivity(Activity activity, Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }

    public static boolean isTablet() {
        // The cut-off is 600dp of smallest width, so a 411dp phone is not a tablet and an 800dp
        // device is.
        return Controller.getAppContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
