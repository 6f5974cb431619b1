/*
 * Plain row holders filled by IBeaconManger. IBeacon's fields match the beacons columns, and
 * lastDetected is null when its column is null. An IBeaconAlert carries no fields.
 */
package com.talnora.android.followme;

import java.util.Date;

/**
 * Rows of the beacon store (see {@link IBeaconManger}).
 */
public class DataTypes {

    public static class IBeacon {
        public int serverId;
        public String name;
        public String physicalLabel;
        public String groupName;
        public Date lastDetected;
        public boolean deleted;
        public boolean activated;
    }

    /** An alert sent when its beacon is detected (stored with the beacon's server id). */
    public static class IBeaconAlert {
    }
}
