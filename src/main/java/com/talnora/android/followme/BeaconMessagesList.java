/*
 * Lists stored beacon alerts, loading them on a worker thread once when the screen is created.
 * updateList gets the alerts through IBeaconManger.getAllBeaconAlerts, keeps them in
 * beaconAlertList and passes the same list to onPostExecute, which replaces the adapter, keeps the
 * scroll position, toggles the empty text and stops the spinner. BeaconAlertAdapter reuses the
 * beacon debug row layout through a BeaconAlertHolder cached on each row view.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.elementalbits.comiccon.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconMessagesList
        extends TimedDualPaneActivity
        implements OnItemClickListener, OnRefreshListener {
    ListView listView;
    TextView empty;
    /**
     * Assigned on the worker thread in doInBackground, before the UI thread receives the same list
     * in onPostExecute.
     */
    List<IBeaconAlert> beaconAlertList;
    SwipeRefreshLayout swipeRefresh;
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_search);

        defaultBar.setTitle("Beacon Messages List");

        // The shared layout's search bar is not used on this screen, so it is hidden.
        findViewById(androidx.appcompat.R.id.search_bar).setVisibility(View.GONE);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        empty = (TextView) findViewById(android.R.id.empty);
        empty.setText("No beacon alerts in database");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);
        // Pull-to-refresh is turned off, so the list is loaded from this onCreate call.
        swipeRefresh.setEnabled(false);
        updateList();
    }

    @Override
    public void onRefresh() {
        updateList();
    }

    protected void updateList() {
        new AsyncTask<Void, Void, List<IBeaconAlert>>() {
            @Override
            public List<IBeaconAlert> doInBackground(Void... voids) {
                // The result is stored in the field and also returned, so the field and the
                // adapter hold the same list.
                BeaconMessagesList.this.beaconAlertList = IBeaconManger.getAllBeaconAlerts(BeaconMessagesList.this, false, false);
                return BeaconMessagesList.this.beaconAlertList;
            }

            @Override
            public void onPostExecute(List<IBeaconAlert> beaconAlerts) {
                // With zero alerts the list is hidden and the "No beacon alerts" text shown
                // instead.
                if (beaconAlerts.size() > 0) {
                    BeaconMessagesList.this.empty.setVisibility(View.GONE);
                    BeaconMessagesList.this.listView.setVisibility(View.VISIBLE);
                    // setAdapter resets scrolling, so the first visible index is read before the
                    // swap and restored after it at zero offset.
                    int index = BeaconMessagesList.this.listView.getFirstVisiblePosition();
                    BeaconMessagesList.this.listView.setAdapter(new BeaconAlertAdapter(BeaconMessagesList.this, beaconAlerts));
                    BeaconMessagesList.this.listView.setSelectionFromTop(index, 0);
                } else {
                    BeaconMessagesList.this.listView.setVisibility(View.GONE);
                    BeaconMessagesList.this.empty.setVisibility(View.VISIBLE);
                }
                // Runs on both branches so the spinner is always cleared once the load finishes.
                BeaconMessagesList.this.swipeRefresh.setRefreshing(false);
            }

        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    private class BeaconAlertAdapter extends ArrayAdapter<IBeaconAlert> {
        List<IBeaconAlert> alertsList;
        Context ctx;

        public BeaconAlertAdapter(Context context, List<IBeaconAlert> alertsList) {
            // The superclass gets an array copy for its count, while alertsList keeps the original
            // list in the same order.
            super(context, R.layout.beacon_debug_row, alertsList.toArray(new IBeaconAlert[alertsList.size()]));
            this.alertsList = alertsList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BeaconAlertHolder holder;
            // A row is inflated and its holder built only when no recycled view is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(BeaconMessagesList.this)
                        .inflate(R.layout.beacon_debug_row, null);
                holder = new BeaconAlertHolder(convertView);
                // The holder is kept in the tag so recycled rows reuse it instead of repeating the
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (BeaconAlertHolder) convertView.getTag();
            }
            // Runs for new and recycled rows alike; tv_14 to tv_16 belong to the shared row
            // layout, and the holder maps none of them.
            convertView.findViewById(R.id.tv_14).setVisibility(View.GONE);
            convertView.findViewById(R.id.tv_15).setVisibility(View.GONE);
            convertView.findViewById(R.id.tv_16).setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Maps tv_1 to tv_13 of the beacon debug row, in order, to the alert's fields.
     */
    class BeaconAlertHolder {
        public TextView serverId;
        public TextView externalId;
        public TextView exhibitorId;
        public TextView activated;
        public TextView groupName;
        public TextView title;
        public TextView message;
        public TextView actionUrl;
        public TextView startTime;
        public TextView endTime;
        public TextView triggerDistance;
        public TextView repeatDuration;
        public TextView extendedAttributes;
        public TextView subject;

        public BeaconAlertHolder(View convertView) {
            serverId = (TextView) convertView.findViewById(R.id.tv_1);
            externalId = (TextView) convertView.findViewById(R.id.tv_2);
            exhibitorId = (TextView) convertView.findViewById(R.id.tv_3);
            activated = (TextView) convertView.findViewById(R.id.tv_4);
            groupName = (TextView) convertView.findViewById(R.id.tv_5);
            title = (TextView) convertView.findViewById(R.id.tv_6);
            message = (TextView) convertView.findViewById(R.id.tv_7);
            actionUrl = (TextView) convertView.findViewById(R.id.tv_8);
            startTime = (TextView) convertView.findViewById(R.id.tv_9);
            endTime = (TextView) convertView.findViewById(R.id.tv_10);
            triggerDistance = (TextView) convertView.findViewById(R.id.tv_11);
            repeatDuration = (TextView) convertView.findViewById(R.id.tv_12);
            extendedAttributes = (TextView) convertView.findViewById(R.id.tv_13);
        }
    }

}
