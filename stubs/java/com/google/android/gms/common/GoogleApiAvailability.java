// Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability (a host program
// these machines lack), written from LocationService. The services are this stand-in, backed by
// the platform LocationManager, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
