package com.mivaro.weather.live;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Location.Geometry;
import com.mivaro.weather.live.service.FetchAddressIntentService;
import com.mivaro.weather.live.service.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceLocationTest extends AppTest {

    @Test
    public void grantedPermissionLocatesTheDeviceAndThePagerShowsItsAddress() {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        Address before = new Address();
        before.setFormatted_address("London, United Kingdom");
        before.setGeometry(new Geometry(new com.mivaro.weather.live.models.Location.Location(51.5074, -0.1278)));
        PreferenceHelper.saveObjectSPR(before, "KEY_OBJECT_ADDRESS", context());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        assertTrue(runUntil(() -> title.getText().toString().equals("London, United Kingdom"), 15000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf((Application) context()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1004, asked, new int[asked.length]);

        locateDevice(manager, 48.8566, 2.3522);

        assertTrue("title: " + title.getText(),
                runUntil(() -> title.getText().toString().equals("Ile-de-France, France"), 20000));
    }

    @Test
    public void aFirstFixReplacesThePlaceholderPage() {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(runUntil(() -> ApplicationModules.getCurrentAddress(context()) != null, 15000));
        locateDevice(manager, 40.7357, -74.1724);

        TextView title = activity.findViewById(R.id.tvTitle);
        assertTrue("title: " + title.getText(),
                runUntil(() -> title.getText().toString().equals("New Jersey, United States"), 20000));
    }

    /** The system runs the queued location job, the device reports a fix, and the address service the job starts runs. */
    private static void locateDevice(LocationManager manager, double lat, double lng) {
        assertTrue(runUntil(() -> context().getSystemService(JobScheduler.class).getPendingJob(179654) != null, 15000));
        LocationService job = Robolectric.buildService(LocationService.class).create().get();
        ReflectionHelpers.callInstanceMethod(job, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(context(), LocationService.class)));
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Intent fetch = shadowOf((Application) context()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), fetch.getComponent().getClassName());
        Robolectric.buildService(FetchAddressIntentService.class, fetch).create().startCommand(0, 1);
    }
}
