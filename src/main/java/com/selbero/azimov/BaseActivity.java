/*
 * Every screen extends this abstract base and must implement the session-end callback.
 */
package com.selbero.azimov;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens; onSessionEnded is where a screen hears that the user's session has ended.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public abstract void onSessionEnded();
}
