/*
 * Robolectric tests for the beacon list and the beacon alert list, which show rows read from the
 * SQLite database that IBeaconManger.open returns. Each test stores rows first with store, builds
 * the activity and then drains the main looper so that the loading work has delivered its results.
 * Only then do the tests check list and empty-view visibility, the title and the row texts.
 * AsyncTask work runs in place, so that one idle() is enough.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.robolectric.RuntimeEnvironment;

import com.elementalbits.comiccon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BeaconListTest {

    @Before
    public void runTasksInPlace() {
        // Background work of each AsyncTask runs at once on the thread that executes it; its
        // result is still posted to the main looper, which is why every setup is followed by
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Takes alternating column names and values and stores each value as its String.valueOf text,
     * so 7 is stored as "7". An odd count throws at i + 1, and a name that is not a String fails
     * the cast. Each call opens and closes its own database, and insertOrThrow throws instead of
     * skipping a failed insert.
     */
    private static void store(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        try (SQLiteDatabase db = IBeaconManger.open(RuntimeEnvironment.getApplication())) {
            db.insertOrThrow(table, null, values);
        }
    }

    /**
     * Throws if the view with that id is missing or is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void beaconListShowsStoredBeacons() {
        Calendar detected = Calendar.getInstance();
        // Month 0 is January, and the time is set to 14:05:09 in the default zone; the millisecond
        // field keeps the current instant's value.
        detected.set(2026, 0, 2, 14, 5, 9);
        // The assertions below show how these are displayed: 14:05:09 as "02:05:09", deleted 0 as
        // "false" and activated 1 as "true".
        store("beacons", "server_id", 7, "name", "Hall A", "physical_label", "B-7", "group_name", "North",
                "last_detected", detected.getTimeInMillis(), "deleted", 0, "activated", 1);

        BeaconList activity = Robolectric.setupActivity(BeaconList.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Beacon List", activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row to inspect.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ServerId: 7", text(row, R.id.tv_16));
        assertEquals("Name: Hall A", text(row, R.id.tv_4));
        assertEquals("Physical label: B-7", text(row, R.id.tv_11));
        assertEquals("Group name: North", text(row, R.id.tv_12));
        assertEquals("Last detected: 02:05:09", text(row, R.id.tv_10));
        assertEquals("Deleted: false", text(row, R.id.tv_14));
        assertEquals("Activated: true", text(row, R.id.tv_15));
        // The beacon row hides tv_1.
        assertEquals(View.GONE, row.findViewById(R.id.tv_1).getVisibility());
    }

    @Test
    public void beaconListWithNoneShowsEmptyTextAndRefreshReloads() {
        BeaconList activity = Robolectric.setupActivity(BeaconList.class);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        TextView empty = activity.findViewById(android.R.id.empty);
        // With no rows, the list is hidden and the empty view shows the message in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No Beacons in database", empty.getText().toString());

        // Only server_id and name are set, which is enough for the row to be counted after the
        // reload.
        store("beacons", "server_id", 3, "name", "Gate");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshView);
        // Turning the spinner on by hand lets the test show that the reload turns it off.
        swipe.setRefreshing(true);
        // Called directly, as a swipe would call it; the reload's result arrives through the
        // idle() that follows.
        activity.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void alertListShowsStoredAlertsOrEmptyTextWithRefreshOff() {
        // Built before any alert exists, to check the empty text.
        BeaconMessagesList none = Robolectric.setupActivity(BeaconMessagesList.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No beacon alerts in database",
                ((TextView) none.findViewById(android.R.id.empty)).getText().toString());
        assertEquals(View.GONE, none.findViewById(android.R.id.list).getVisibility());

        store("beacon_alerts", "server_id", 1, "beacon_server_id", 7);
        store("beacon_alerts", "server_id", 2, "beacon_server_id", 8);
        // A second activity is built because the list is read at setup and refreshing is disabled
        // on this screen.
        BeaconMessagesList activity = Robolectric.setupActivity(BeaconMessagesList.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beacon Messages List", activity.getSupportActionBar().getTitle());
        assertFalse(activity.findViewById(R.id.swipeRefreshView).isEnabled());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Alert rows use the same view ids as beacon rows, but hide tv_16, which shows the
        // ServerId on a beacon row, and show tv_13.
        assertEquals(View.GONE, row.findViewById(R.id.tv_16).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_13).getVisibility());
    }
}
