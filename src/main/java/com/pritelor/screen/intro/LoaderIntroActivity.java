/*
 * Walks the user through the STARTUP modals in a view tree built in code. index points at the
 * modal on screen, and each button tap advances it. show then either fills the title, body and
 * button label or, once index passes the end, finishes with the done result.
 */
package com.pritelor.screen.intro;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Modal;

import java.util.List;

/**
 * The intro at start-up: shows the startup modals one after the other; the last one's button
 * marks them seen and answers 342 (done), back answers 300 (leave the app).
 */
public class LoaderIntroActivity extends AppCompatActivity {
    private List<Modal> modals;
    private int index;
    private TextView title;
    private TextView body;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modals = Modal.forTrigger(Modal.Trigger.STARTUP);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        body = new TextView(this);
        next = new Button(this);
        layout.addView(title);
        layout.addView(body);
        layout.addView(next);
        setContentView(layout);
        next.setOnClickListener(v -> {
            index++;
            show();
        });
        show();
    }

    private void show() {
        // An empty list lands here on the first show, so the activity finishes at once with 342.
        // With three modals, taps move index through 1, 2 and 3, and the call at 3 ends here.
        if (index >= modals.size()) {
            for (Modal modal : modals) {
                modal.markSeen();
            }
            setResult(342);
            finish();
            return;
        }
        title.setText(modals.get(index).title);
        body.setText(modals.get(index).body);
        // The label switches to intro_done on the last modal, whose tap ends the walk.
        next.setText(index == modals.size() - 1 ? R.string.intro_done : R.string.intro_next);
    }

    @Override
    public void onBackPressed() {
        setResult(300);
        super.onBackPressed();
    }
}
