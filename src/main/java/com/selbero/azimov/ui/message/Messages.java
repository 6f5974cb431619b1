package com.selbero.azimov.ui.message;

import android.widget.Toast;

import com.selbero.azimov.Controller;

/**
 * A short message shown over the app, as a toast: {@code Messages.get().text(..).show()}.
 */
public class Messages {
    private CharSequence text;

    public static Messages get() {
        return new Messages();
    }

    public Messages text(CharSequence text) {
        this.text = text;
        return this;
    }

    public void show() {
        Toast.makeText(Controller.getAppContext(), text, Toast.LENGTH_LONG).show();
    }
}
