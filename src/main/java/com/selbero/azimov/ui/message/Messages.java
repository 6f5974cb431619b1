/*
 * Each get returns a fresh ToastBuilder, so settings never carry over between messages.
 */
package com.selbero.azimov.ui.message;

import com.selbero.azimov.util.toast.ToastBuilder;

/**
 * A short message over the app: the app's toast, {@code Messages.get().text(..).show()}.
 */
public class Messages {
    public static ToastBuilder get() {
        return ToastBuilder.create();
    }
}
