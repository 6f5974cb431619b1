/*
 * Builds its screen in code: a WebView that takes all the spare height above an optional accept
 * button, loading the intent's data uri. The Builder stores the tool bar colours and the accept
 * flag as extras on a template intent. start copies that intent, adds the class and the uri, and
 * launches it, so one Builder can start the activity many times. The colours are resource ids,
 * resolved when the activity is created.
 */
package com.pritelor.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selbero.azimov.R;

import core.app.framework.services.Core;
import core.app.settings.terms.Termsofuse;

/**
 * Shows a web page, with the tool bar colours given; with the accept button (the terms of use)
 * accepting the terms closes it.
 */
public class WebActivity extends AppCompatActivity {
    private static final String EXTRA_TOOLBAR_COLOR = "toolbar_color";
    private static final String EXTRA_TOOLBAR_TEXT_COLOR = "toolbar_text_color";
    private static final String EXTRA_SHOW_ACCEPT = "show_accept";

    public static class Builder {
        private final Intent intent = new Intent();

        public void setToolbarColor(int colorRes) {
            intent.putExtra(EXTRA_TOOLBAR_COLOR, colorRes);
        }

        public void setToolbarTextColor(int colorRes) {
            intent.putExtra(EXTRA_TOOLBAR_TEXT_COLOR, colorRes);
        }

        public void setShowAcceptButton(boolean show) {
            intent.putExtra(EXTRA_SHOW_ACCEPT, show);
        }

        /**
         * Returns the same Builder, so setters called after build still affect later starts.
         */
        public Builder build() {
            return this;
        }

        public void start(Activity activity, Uri uri) {
            // A copy of the template is launched, so the class and data set here never stay on the
            // builder's intent.
            activity.startActivity(new Intent(intent).setClass(activity, WebActivity.class).setData(uri));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView web = new WebView(this);
        // A height of 0 with a weight of 1 lets the WebView fill whatever height the button
        // leaves.
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (getIntent().getBooleanExtra(EXTRA_SHOW_ACCEPT, false)) {
            Button accept = new Button(this);
            accept.setText(R.string.terms_of_use_accept);
            accept.setOnClickListener(v -> {
                // Accepting goes through Core's Termsofuse feature, and then the activity closes.
                Core.getInstance().getFeature(Termsofuse.class).accept();
                finish();
            });
            layout.addView(accept);
        }
        setContentView(layout);
        ActionBar bar = getSupportActionBar();
        // The tool bar is coloured and retitled only in this branch, so without a tool bar colour
        // extra the action bar keeps its current title.
        if (bar != null && getIntent().hasExtra(EXTRA_TOOLBAR_COLOR)) {
            bar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,
                    getIntent().getIntExtra(EXTRA_TOOLBAR_COLOR, 0))));
            SpannableString title = new SpannableString(getString(R.string.terms_of_use_title));
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,
                    getIntent().getIntExtra(EXTRA_TOOLBAR_TEXT_COLOR, android.R.color.white))), 0, title.length(), 0);
            bar.setTitle(title);
        }
        // String.valueOf turns a missing uri into the text "null", which is then passed to
        // loadUrl.
        web.loadUrl(String.valueOf(getIntent().getData()));
    }
}
