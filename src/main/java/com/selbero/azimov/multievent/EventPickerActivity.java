/*
 * Shows the server's event names in a plain list and, on a tap, switches the app to that event.
 * The names are fetched on a network thread and added on the UI thread. Picking finishes the
 * watched screens, stores the new database name, starts the Loader and closes the picker.
 */
package com.selbero.azimov.multievent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selbero.azimov.AppSetup;
import com.selbero.azimov.BaseActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.model.DatabaseCache;
import com.selbero.azimov.services.RequestQueue;
import com.selbero.azimov.services.TaskExecutors;
import com.selbero.azimov.util.Logger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The event picker of a multi-event app: lists the events the server serves (events_url, a
 * JSON array of names); picking one makes it current and starts the Loader for it.
 */
public class EventPickerActivity extends BaseActivity {
    private ArrayAdapter<String> events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        events = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(events);
        list.setOnItemClickListener((parent, view, position, id) -> pick(events.getItem(position)));
        setContentView(list);
        // The request runs off the main thread. The adapter is only changed inside runOnUiThread,
        // since adding to it updates the list view.
        TaskExecutors.network().execute(() -> {
            try {
                JSONArray names = new JSONArray(RequestQueue.get(AppSetup.getUrl("events_url")));
                runOnUiThread(() -> {
                    for (int i = 0; i < names.length(); i++) {
                        events.add(names.optString(i));
                    }
                });
            } catch (IOException | JSONException | NullPointerException e) {
                Logger.error("EventPickerActivity", "cannot list the events", e);
            }
        });
    }

    private void pick(String event) {
        // Screens of the old event are finished before the name is switched and the Loader starts.
        // finish keeps back from returning to the picker.
        MultiEventWatcher.onEventPicked();
        DatabaseCache.setCurrentDatabaseName(event);
        startActivity(new Intent(this, Loader.class));
        finish();
    }

    @Override
    public void onSessionEnded() {
    }
}
