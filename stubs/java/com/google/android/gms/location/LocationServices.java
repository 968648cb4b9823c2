// Stand-in for Play services' com.google.android.gms.location.LocationServices (a host program these
// machines lack), written from LocationService: the location API and its fused provider, backed by
// the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
