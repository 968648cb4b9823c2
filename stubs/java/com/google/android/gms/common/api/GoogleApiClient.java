// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (a host program
// these machines lack), written from LocationService: built with its Builder, connect() answers on
// the main thread with onConnected when the device has a location provider and with
// onConnectionFailed otherwise; disconnect() ends the location updates requested through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<android.location.LocationListener> updates = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            LocationManager manager = getLocationManager();
            if (manager != null && !sourceProviders(manager).isEmpty()) {
                connected = true;
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            } else {
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (android.location.LocationListener l : new ArrayList<>(updates)) removeUpdates(l);
    }

    public boolean isConnected() {
        return connected;
    }

    /** The device's LocationManager, for the fused provider. */
    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The providers that produce fixes of their own: all but the passive one. */
    public static List<String> sourceProviders(LocationManager manager) {
        List<String> providers = new ArrayList<>(manager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /** Records updates requested through this client, so that disconnect() ends them. */
    public void addUpdates(android.location.LocationListener listener) {
        updates.add(listener);
    }

    public void removeUpdates(android.location.LocationListener listener) {
        updates.remove(listener);
        getLocationManager().removeUpdates(listener);
    }

    /**
     * onConnectionSuspended is never called here; the real client calls it when its service
     * connection drops.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            // The API is dropped. The real builder records it, and build() throws when none was
            // added.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
