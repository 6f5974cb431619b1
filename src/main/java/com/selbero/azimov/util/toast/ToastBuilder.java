/*
 * Collects a toast's text and duration, short by default, and shows the toast on the app context.
 * show queues the work for the main thread, so the text and duration are read when that task runs,
 * not when show is called.
 */
package com.selbero.azimov.util.toast;

import android.widget.Toast;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.AppUtils;

/**
 * Builds and shows a toast on the app's context.
 */
public class ToastBuilder {
    private CharSequence text;
    private AppToast.Duration duration = AppToast.Duration.SHORT;

    public static ToastBuilder create() {
        return new ToastBuilder();
    }

    public ToastBuilder text(CharSequence text) {
        this.text = text;
        return this;
    }

    public ToastBuilder textRes(int resId) {
        // Resolves the string resource at once on the app context; getText keeps any styling in
        // the text.
        return text(Controller.getAppContext().getText(resId));
    }

    public ToastBuilder duration(AppToast.Duration duration) {
        this.duration = duration;
        return this;
    }

    /** Shows the toast from the main thread, whichever thread builds it. */
    public void show() {
        AppUtils.postToMainThread(() -> Toast.makeText(Controller.getAppContext(), text, duration.length).show());
    }
}
