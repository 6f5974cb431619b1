/*
 * Shows every stored beacon in a list, loading them on a worker thread when the screen is created
 * and again on each swipe-to-refresh. updateList fetches the beacons through
 * IBeaconManger.getAllBeacons, then, on the UI thread, stores the list in showBeaconsList,
 * replaces the adapter, keeps the scroll position, switches between the list and the empty text,
 * and stops the refresh spinner. Tapping a row starts BeaconManualTrigger, which looks up that
 * beacon's alerts by server id in the background. BeaconAdapter fills each row through a
 * BeaconHolder cached on the row view.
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

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;
import com.elementalbits.comiccon.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class BeaconList
        extends TimedDualPaneActivity
        implements OnItemClickListener, OnRefreshListener {
    ListView listView;
    TextView empty;
    /**
     * Null until the first load finishes; rows only exist once the adapter is set in that same
     * step, so taps never see it unset.
     */
    List<IBeacon> showBeaconsList;
    SwipeRefreshLayout swipeRefresh;
    /**
     * "hh" is a 12-hour clock with no AM/PM marker, so 13:05:09 prints as 01:05:09; it is used
     * only from getView on the UI thread.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_search);

        defaultBar.setTitle("Beacon List");

        // The shared layout carries a search bar that this screen does not use, so it is hidden.
        findViewById(androidx.appcompat.R.id.search_bar).setVisibility(View.GONE);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        empty = (TextView) findViewById(android.R.id.empty);
        empty.setText("No Beacons in database");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshView);
        swipeRefresh.setOnRefreshListener(this);

        // First load; later loads come only from the pull gesture through onRefresh.
        updateList();
    }

    @Override
    public void onRefresh() {
        updateList();
    }

    /**
     * Each call starts a new task, and the result replaces the adapter rather than updating it in
     * place.
     */
    protected void updateList() {
        new AsyncTask<Void, Void, List<IBeacon>>() {
            @Override
            public List<IBeacon> doInBackground(Void... voids) {
                // Runs on a worker thread so the beacon read stays off the UI thread.
                return IBeaconManger.getAllBeacons(BeaconList.this);
            }

            @Override
            public void onPostExecute(List<IBeacon> beaconList) {
                // Row taps index into this field, so it is set on the UI thread with the same list
                // that the adapter receives.
                BeaconList.this.showBeaconsList = beaconList;
                // With zero beacons the list is hidden and the "No Beacons" text shown in its
                // place.
                if (beaconList.size() > 0) {
                    BeaconList.this.empty.setVisibility(View.GONE);
                    BeaconList.this.listView.setVisibility(View.VISIBLE);
                    // setAdapter scrolls the list back to the top, so the first visible index is
                    // read before the swap and restored after it, placed at the top edge with zero
                    // offset.
                    int index = BeaconList.this.listView.getFirstVisiblePosition();
                    BeaconList.this.listView.setAdapter(new BeaconAdapter(BeaconList.this, beaconList));
                    BeaconList.this.listView.setSelectionFromTop(index, 0);
                } else {
                    BeaconList.this.listView.setVisibility(View.GONE);
                    BeaconList.this.empty.setVisibility(View.VISIBLE);
                }
                // Runs on both branches, so the spinner stops whether or not beacons were found.
                BeaconList.this.swipeRefresh.setRefreshing(false);
            }

        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position matches showBeaconsList because the adapter was built from that same list
        // in the same order.
        new BeaconManualTrigger(BeaconList.this, showBeaconsList.get(position)).execute();
    }

    /**
     * Fetches the alerts tied to one beacon on a worker thread, keyed by the beacon's serverId.
     */
    class BeaconManualTrigger extends AsyncTask<Void, Void, List<IBeaconAlert>> {
        Context ctx;
        IBeacon beacon;

        public BeaconManualTrigger(Context ctx, IBeacon beacon) {
            this.ctx = ctx;
            this.beacon = beacon;
        }

        @Override
        public List<IBeaconAlert> doInBackground(Void... params) {
            return IBeaconManger.getBeaconAlertsById(this.ctx, beacon.serverId);

        }

        @Override
        protected void onPostExecute(List<IBeaconAlert> beaconAlerts) {
            // A null lookup result is skipped.
            if (beaconAlerts != null) {
                beaconAlerts.size();
            }
        }
    }

    /**
     * The ArrayAdapter superclass gets an array copy for its count, while getView reads the
     * original list; both have the same length and order when built.
     */
    private class BeaconAdapter extends ArrayAdapter<IBeacon> {
        List<IBeacon> beaconsList;
        Context ctx;

        public BeaconAdapter(Context context, List<IBeacon> beaconsList) {
            super(context, R.layout.beacon_debug_row, beaconsList.toArray(new IBeacon[beaconsList.size()]));
            this.beaconsList = beaconsList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BeaconHolder holder;
            // A new row is inflated only when there is no recycled view; the unused fields are
            // hidden once here because recycled rows keep their visibility.
            if (convertView == null) {
                convertView = LayoutInflater.from(BeaconList.this)
                        .inflate(R.layout.beacon_debug_row, null);
                holder = new BeaconHolder(convertView);
                holder.uuid.setVisibility(View.GONE);
                holder.max.setVisibility(View.GONE);
                holder.min.setVisibility(View.GONE);
                holder.range.setVisibility(View.GONE);
                holder.rssi.setVisibility(View.GONE);
                holder.bluetoothAddress.setVisibility(View.GONE);
                holder.distance.setVisibility(View.GONE);
                holder.typeCode.setVisibility(View.GONE);

                // The holder is stored in the view's tag so recycled rows skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (BeaconHolder) convertView.getTag();
            }
            IBeacon beacon = beaconsList.get(position);
            holder.serverId.setText("ServerId: " + beacon.serverId);
            holder.name.setText("Name: " + beacon.name);
            holder.physicalLabel.setText("Physical label: " + beacon.physicalLabel);
            holder.groupName.setText("Group name: " + beacon.groupName);
            // A null lastDetected leaves the label with an empty value instead of formatting.
            holder.lastDetected.setText("Last detected: " + (beacon.lastDetected != null ? dateFormat.format(beacon.lastDetected) : ""));
            holder.deleted.setText("Deleted: " + beacon.deleted);
            holder.activated.setText("Activated: " + beacon.activated);

            return convertView;
        }
    }

    /**
     * Maps the row's TextViews by id; ids do not follow field order, for example serverId is tv_16
     * and uuid is tv_1.
     */
    class BeaconHolder {
        public TextView serverId;
        public TextView uuid;
        public TextView max;
        public TextView min;
        public TextView name;
        public TextView physicalLabel;
        public TextView groupName;
        public TextView range;
        public TextView distance;
        public TextView bluetoothAddress;
        public TextView typeCode;
        public TextView rssi;
        public TextView txPower;
        public TextView lastDetected;
        public TextView deleted;
        public TextView activated;

        public BeaconHolder(View convertView) {
            uuid = (TextView) convertView.findViewById(R.id.tv_1);
            serverId = (TextView) convertView.findViewById(R.id.tv_16);
            max = (TextView) convertView.findViewById(R.id.tv_2);
            min = (TextView) convertView.findViewById(R.id.tv_3);
            name = (TextView) convertView.findViewById(R.id.tv_4);
            physicalLabel = (TextView) convertView.findViewById(R.id.tv_11);
            groupName = (TextView) convertView.findViewById(R.id.tv_12);
            range = (TextView) convertView.findViewById(R.id.tv_5);
            distance = (TextView) convertView.findViewById(R.id.tv_13);
            bluetoothAddress = (TextView) convertView.findViewById(R.id.tv_6);
            typeCode = (TextView) convertView.findViewById(R.id.tv_7);
            rssi = (TextView) convertView.findViewById(R.id.tv_8);
            txPower = (TextView) convertView.findViewById(R.id.tv_9);
            lastDetected = (TextView) convertView.findViewById(R.id.tv_10);
            deleted = (TextView) convertView.findViewById(R.id.tv_14);
            activated = (TextView) convertView.findViewById(R.id.tv_15);
        }
    }


}
