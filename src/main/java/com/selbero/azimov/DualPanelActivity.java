/*
 * Shows a single text view with the navigation extra's Uri string, or the app name when the extra
 * is absent.
 */
package com.selbero.azimov;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's first screen after the Loader; it opens on the "navigation" link when it is given one.
 */
public class DualPanelActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        Uri navigation = getIntent().getParcelableExtra("navigation");
        text.setText(navigation == null ? getString(R.string.app_name) : navigation.toString());
        setContentView(text);
    }

    @Override
    public void onSessionEnded() {
    }
}
