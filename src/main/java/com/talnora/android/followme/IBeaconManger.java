/*
 * Creates the beacons and beacon_alerts tables when beacons.db is first opened, and reads them
 * into DataTypes rows. Every read opens its own helper and writable database, then closes both
 * together with the cursor. No handle is kept between calls. The alert reads share queryAlerts,
 * which takes a where clause and its bound arguments.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stored beacons and their alerts: two tables of the app's own SQLite file beacons.db.
 * Times are stored as milliseconds since the epoch, flags as 0 or 1.
 */
public class IBeaconManger extends SQLiteOpenHelper {

    private IBeaconManger(Context context) {
        // Only the application context is kept, so the helper never holds an activity.
        super(context.getApplicationContext(), "beacons.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // By the column defaults, a new beacon row is not deleted and is activated, unless the
        // insert sets otherwise.
        db.execSQL("CREATE TABLE beacons (server_id INTEGER PRIMARY KEY, name TEXT, physical_label TEXT,"
                + " group_name TEXT, last_detected INTEGER, deleted INTEGER NOT NULL DEFAULT 0,"
                + " activated INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE beacon_alerts (server_id INTEGER PRIMARY KEY, beacon_server_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The store, opened for writing; the caller closes it. */
    public static SQLiteDatabase open(Context context) {
        // getWritableDatabase creates the file and runs onCreate on first use. With version 1,
        // onUpgrade is not reached until the version number rises.
        return new IBeaconManger(context).getWritableDatabase();
    }

    public static List<IBeacon> getAllBeacons(Context context) {
        List<IBeacon> beacons = new ArrayList<>();
        try (SQLiteDatabase db = open(context);
             Cursor c = db.rawQuery("SELECT server_id, name, physical_label, group_name, last_detected,"
                     + " deleted, activated FROM beacons ORDER BY server_id", null)) {
            while (c.moveToNext()) {
                IBeacon beacon = new IBeacon();
                beacon.serverId = c.getInt(0);
                beacon.name = c.getString(1);
                beacon.physicalLabel = c.getString(2);
                beacon.groupName = c.getString(3);
                // A NULL time stays null rather than becoming the epoch. Any other value is read
                // as milliseconds into a Date.
                beacon.lastDetected = c.isNull(4) ? null : new Date(c.getLong(4));
                // Any non-zero flag counts as true.
                beacon.deleted = c.getInt(5) != 0;
                beacon.activated = c.getInt(6) != 0;
                beacons.add(beacon);
            }
        }
        return beacons;
    }

    /** The alerts of the beacon with this server id. */
    public static List<IBeaconAlert> getBeaconAlertsById(Context context, int beaconServerId) {
        return queryAlerts(context, "beacon_server_id = ?", String.valueOf(beaconServerId));
    }

    /** Every stored alert. */
    public static List<IBeaconAlert> getAllBeaconAlerts(Context context, boolean activatedOnly, boolean currentOnly) {
        // "1" is true for every row, so this reads all alerts with no arguments.
        return queryAlerts(context, "1");
    }

    private static List<IBeaconAlert> queryAlerts(Context context, String where, String... args) {
        List<IBeaconAlert> alerts = new ArrayList<>();
        try (SQLiteDatabase db = open(context);
             Cursor c = db.rawQuery("SELECT server_id FROM beacon_alerts WHERE " + where
                     + " ORDER BY server_id", args)) {
            while (c.moveToNext()) {
                // Each matching row adds one empty IBeaconAlert, so the list gives the count of
                // alerts in rising server id order.
                alerts.add(new IBeaconAlert());
            }
        }
        return alerts;
    }
}
