/*
 * Builds a dialog with a username field and a masked password field, stacked vertically in code.
 * The setters must run before the dialog is first shown, because onCreate reads
 * cancelButtonVisible only once. OK passes both fields' text to the listener, even that of a
 * hidden username field.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.selbero.azimov.R;

/**
 * Asks for the app's password (and username, when shown); OK hands them to the listener.
 */
public class AppPasswordDialog extends AlertDialog {
    public interface Listener {
        void onSubmit(String username, String password);
    }

    private final Listener listener;
    private final EditText username;
    private final EditText password;
    private boolean cancelButtonVisible = true;

    public AppPasswordDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        username = new EditText(context);
        username.setHint(R.string.login_username_hint);
        password = new EditText(context);
        password.setHint(R.string.login_password_hint);
        // The password variation applies only within the text class, so both flags are set, and
        // this masks the input.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(username);
        fields.addView(password);
        setView(fields);
    }

    public void setCancelButtonVisible(boolean visible) {
        cancelButtonVisible = visible;
    }

    public void setUsernameVisible(boolean visible) {
        username.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSubtitle(String subtitle) {
        setMessage(subtitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Buttons are set before super.onCreate because AlertDialog builds its button bar there;
        // buttons set after creation would not appear. Tapping either button also dismisses the
        // dialog.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.ok), (dialog, which) ->
                listener.onSubmit(username.getText().toString(), password.getText().toString()));
        if (cancelButtonVisible) {
            setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), (dialog, which) -> cancel());
        }
        super.onCreate(savedInstanceState);
    }
}
