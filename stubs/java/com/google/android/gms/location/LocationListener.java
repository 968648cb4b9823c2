// Stand-in for Play services' com.google.android.gms.location.LocationListener (a host program these
// machines lack), written from LocationService: receives the fixes the device reports.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
