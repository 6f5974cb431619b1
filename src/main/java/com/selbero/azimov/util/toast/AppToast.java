/*
 * Maps each Duration to Toast's length constant. length is package-private, and ToastBuilder reads
 * it when showing a toast.
 */
package com.selbero.azimov.util.toast;

import android.widget.Toast;

/**
 * The app's toast settings.
 */
public class AppToast {
    public enum Duration {
        SHORT(Toast.LENGTH_SHORT), LONG(Toast.LENGTH_LONG);

        final int length;

        Duration(int length) {
            this.length = length;
        }
    }
}
