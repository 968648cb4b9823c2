/*
 * Exercises the device-location path. LocationService runs as a queued job on its own thread and
 * waits for a fix from the shadow LocationManager. The fix makes it start
 * FetchAddressIntentService, whose address lookup changes the pager's title. locateDevice and
 * startJob play the system's part in that order: they run the job, deliver the fix, then run the
 * started address service. The last test checks that the job ends with its broadcast both without
 * permission and without a network.
 */
package com.mivaro.weather.live;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceLocationTest extends AppTest {

    @Test
    public void grantedPermissionLocatesTheDeviceAndThePagerShowsItsAddress() throws Exception {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        Address before = new Address();
        before.setFormatted_address("London, United Kingdom");
        before.setGeometry(new Geometry(new com.mivaro.weather.live.models.Location.Location(51.5074, -0.1278)));
        // A stored current address is shown as the title until the device is located.
        PreferenceHelper.saveObjectSPR(before, "KEY_OBJECT_ADDRESS", context());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so that the job can get a fix from that provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        assertTrue(runUntil(() -> title.getText().toString().equals("London, United Kingdom"), 15000));
        // Advances the looper clock 8 s, so the activity's permission request has been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Granting in the application makes permission checks pass, and the result below reports
        // the same answer to the activity.
        shadowOf((Application) context()).grantPermissions(asked);
        // A new int array is all zeros, and PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(1004, asked, new int[asked.length]);

        Thread job = locateDevice(manager, 48.8566, 2.3522);

        // The title comes from the address lookup of the fix at these coordinates.
        assertTrue("title: " + title.getText(),
                runUntil(() -> title.getText().toString().equals("Ile-de-France, France"), 20000));
        // The job thread ends only once the lookup it waits for is done.
        assertTrue(runUntil(() -> !job.isAlive(), 10000));
    }

    /** A device geocoder that answers, as is common, with the whole address in line 0. */
    @Implements(Geocoder.class)
    public static class LineZeroGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "Newark, NJ 07102, USA");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = LineZeroGeocoder.class)
    public void aFirstFixReplacesThePlaceholderPage() throws Exception {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        // Permissions are granted before start, so no request has to be answered.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until a current address exists before the fix arrives, which is the page the fix
        // replaces.
        assertTrue(runUntil(() -> ApplicationModules.getCurrentAddress(context()) != null, 15000));
        locateDevice(manager, 40.7357, -74.1724);

        TextView title = activity.findViewById(R.id.tvTitle);
        assertTrue("title: " + title.getText(),
                runUntil(() -> title.getText().toString().equals("Newark, NJ 07102, USA"), 20000));
    }

    @Test
    public void withoutPermissionOrWithoutNetworkTheLookupStillEndsWithItsBroadcast() throws Exception {
        rememberSettings();
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No permission is granted here, so the job cannot locate the device.
        LocationService.enqueueWork(context(), new Intent(context(), LocationService.class));
        Thread job = startJob();
        assertTrue(runUntil(() -> !job.isAlive(), 5000));
        // The job ends without a fix but still sends the location broadcast.
        assertEquals("com.droidteam.weather.location.service", shadowOf((Application) context()).getBroadcastIntents().get(0).getAction());

        // Cleared so that get(0) below is the second run's broadcast.
        shadowOf((Application) context()).clearBroadcastIntents();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With no active network, the fix is delivered but the job still ends with its broadcast.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LocationService.enqueueWork(context(), new Intent(context(), LocationService.class));
        Thread offline = locateDevice(manager, 48.8566, 2.3522);
        assertTrue(runUntil(() -> !offline.isAlive(), 5000));
        assertEquals("com.droidteam.weather.location.service", shadowOf((Application) context()).getBroadcastIntents().get(0).getAction());
    }

    /** The system runs the queued location job on a thread of its own, and the job's client connects. */
    private static Thread startJob() throws InterruptedException {
        // Waits for the job to be scheduled under id 179654.
        assertTrue(runUntil(() -> context().getSystemService(JobScheduler.class).getPendingJob(179654) != null, 15000));
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // onHandleWork is protected, so it is called by reflection on a thread of its own.
        Thread job = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(context(), LocationService.class))));
        job.start();
        // Gives the job up to 500 ms to reach its wait or to end.
        job.join(500);
        // Runs the main-thread posts the job made, such as its client's connection.
        shadowOf(Looper.getMainLooper()).idle();
        return job;
    }

    /**
     * The location job runs, the device reports a fix, and the address service the job starts runs. A job
     * whose work has returned ends and its service is destroyed, so the job waits for the lookup: its thread
     * is returned.
     */
    private static Thread locateDevice(LocationManager manager, double lat, double lng) throws InterruptedException {
        Thread job = startJob();
        // The job is still waiting, so the fix can reach it.
        assertTrue(job.isAlive());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the registered listeners, whose callbacks the following idle runs.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix must have started the address service.
        Intent fetch = shadowOf((Application) context()).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), fetch.getComponent().getClassName());
        // Runs that start as the system would.
        Robolectric.buildService(FetchAddressIntentService.class, fetch).create().startCommand(0, 1);
        return job;
    }
}
