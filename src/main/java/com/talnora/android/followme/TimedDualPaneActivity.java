/*
 * Keeps the theme's support action bar in defaultBar right after super.onCreate. The field is null
 * before that, and stays null when the theme has no action bar.
 */
package com.talnora.android.followme;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the beacon debug screens: an activity with the theme's action bar, kept in
 * defaultBar for the screens to title.
 */
public class TimedDualPaneActivity extends AppCompatActivity {
    protected ActionBar defaultBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultBar = getSupportActionBar();
    }
}
