// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderApi (a host
// program these machines lack), written from LocationService: requestLocationUpdates listens to
// every provider of the platform LocationManager and hands the fixes the device reports to the
// listener on the main thread, until the request's number of updates is reached or the client
// disconnects.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        // No connected check; the real API throws when the client is not connected.
        LocationManager manager = client.getLocationManager();
        android.location.LocationListener platform = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (++delivered >= request.getNumUpdates()) {
                    client.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }
        };
        client.addUpdates(platform);
        for (String provider : GoogleApiClient.sourceProviders(manager)) {
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, platform, Looper.getMainLooper());
        }
    }
}
