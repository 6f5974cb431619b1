/*
 * Receives a screen's pause and resume calls; every method body is empty, so the calls change
 * nothing.
 */
package com.selbero.azimov.session;

import com.selbero.azimov.BaseActivity;

/**
 * The user's session on a screen: the screen hands on its pauses and resumes. Nothing in this
 * version ends a session.
 */
public class SessionTracker {
    public SessionTracker(BaseActivity activity) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
