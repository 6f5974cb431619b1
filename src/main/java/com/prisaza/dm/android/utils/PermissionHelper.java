/*
 * Wraps Android runtime permission handling. checkPermission sorts a permission into one of four
 * listener callbacks, using the system grant state, the rationale flag, and a per-permission
 * "first ask" flag kept in private SharedPreferences. It never requests the permission itself; the
 * listener does that. The other methods check location or storage grants, or request them with
 * fixed request codes that the activity's result callback can match.
 */
package com.prisaza.dm.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    private static final String TAG = "PermissionUtils";

    public static final String[] WRITE_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String PREFS_FILE_NAME = "preference_permission";
    private static final String PREFS_FIRST_TIME_KEY = "is_app_launched_first_time";

    /**
     * These codes come back in the activity's permission result callback and tell which request
     * was answered.
     */
    public static final int REQUEST_CODE_ACCESS_LOCATION = 489;
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 490;
    public static final int REQUEST_CODE_WRITE_EXTERAL_STORAGE = 628;

    public interface PermissionAskListener {
        void onPermissionRequest();
        void onPermissionPreviouslyDenied();
        void onPermissionDisabled();
        void onPermissionGranted();

    }

    /**
     * Below Android M, permissions are granted at install time, so the listener always hears
     * "granted". When the permission is denied and a rationale should be shown, the listener hears
     * "previously denied". When it is denied with no rationale, the first call clears the stored
     * flag and asks for a request, and every later call reports it as disabled.
     */
    public static void checkPermission(Activity context, String permission, PermissionAskListener listener) {
        Log.d(TAG, "checkPermission");

        if (isRuntimePermissionRequired()) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
                    listener.onPermissionPreviouslyDenied();
                } else {
                    // The flag is cleared before the listener runs, so even if the request is
                    // never made, the next denied check reports the permission as disabled.
                    if (getApplicationLaunchedFirstTime(context, permission)) {
                        Log.d(TAG, "ApplicationLaunchedFirstTime");
                        setApplicationLaunchedFirstTime(context, permission);
                        listener.onPermissionRequest();
                    } else {
                        Log.d(TAG, "onPermissionDisabled");
                        listener.onPermissionDisabled();
                    }
                }
            } else {
                Log.d(TAG, "Permission already granted");
                listener.onPermissionGranted();
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    public static boolean isAccessLocationPermissionGranted(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static void checkAccessLocationPermission(Activity context) {
        ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ACCESS_LOCATION);
    }

    public static boolean isAccessLocationCoarsePermissionGranted(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static void checkAccessLocationCoarsePermission(Activity context) {
        ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
    }

    public static boolean isWriteExternalStoragePermissionGranted(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static void checkWriteExternalStoragePermission(Activity context) {
        ActivityCompat.requestPermissions(context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERAL_STORAGE);
    }

    private static boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The key is PREFS_FIRST_TIME_KEY followed by the permission name, so each permission has its
     * own flag; a flag that was never stored reads as true.
     */
    private static boolean getApplicationLaunchedFirstTime(Activity activity, String permission) {
        return activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREFS_FIRST_TIME_KEY + permission, true);
    }

    private static void setApplicationLaunchedFirstTime(Activity activity, String permission) {
        SharedPreferences.Editor prefsEditor = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean(PREFS_FIRST_TIME_KEY + permission, false);
        // apply writes the preference in the background, while the in-memory value changes at once
        // for the next read.
        prefsEditor.apply();
    }
}
