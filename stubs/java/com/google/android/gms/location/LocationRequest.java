// Stand-in for Play services' com.google.android.gms.location.LocationRequest (a host program these
// machines lack), written from LocationService: priority, interval, fastest interval and number of
// updates. The platform LocationManager has no fastest interval or priority of its own, so
// FusedLocationProviderApi uses the interval and the number of updates.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Real requests default to balanced power priority, not high accuracy.
     */
    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
