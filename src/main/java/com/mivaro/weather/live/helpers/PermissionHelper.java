/*
 * A single shared instance checks runtime permissions with ContextCompat and requests the
 * phone-state permission through ActivityCompat. The checks compare against PERMISSION_GRANTED and
 * never prompt. Only the request shows a system dialog, and its answer arrives later in the
 * activity's permission result callback.
 */
package com.mivaro.weather.live.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions: phone state (for calls during the lock screen) and location.
 */
public class PermissionHelper {
    private static final PermissionHelper instance = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return instance;
    }

    public boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** The result comes back to the activity with request code 1010. */
    public void requestPhoneStatePermission(Context context) {
        // The cast means the context passed must be an Activity; any other Context type throws
        // ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
    }

    public boolean hasLocationPermission(Context context) {
        // Only fine location counts here; coarse location alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
