// Stand-in for Play services' com.google.android.gms.common.ConnectionResult (a host program these
// machines lack), written from LocationService: the outcome handed to onConnectionFailed.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    /** No location provider exists on the device. */
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}
