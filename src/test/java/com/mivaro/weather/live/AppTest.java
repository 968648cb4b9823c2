package com.mivaro.weather.live;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.database.Preference;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Location.Geometry;
import com.mivaro.weather.live.models.Location.Location;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.WeatherServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the weather-server stand-in on loopback with the app's setting pointed
 * at it, and a main looper run in step with real time while network answers come in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before any test, so the first request finds it listening.
        WeatherServer.shared();
    }

    /** JobIntentService keeps its work enqueuers in a static map that outlives each test's application. */
    @Before
    public void forgetJobSchedulers() {
        // Without this, an enqueue reuses an enqueuer bound to an earlier test's application.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, advancing its clock with real time, until done holds or timeoutMs has passed. */
    protected static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline, because the loop itself advances the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The real sleep lets network threads progress. idleFor then runs due messages and
                // moves the looper clock by the same 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the flag and keeps looping; the deadline still ends the wait.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** Saves the first-start settings as SettingActivity's Done does, with current location off. */
    protected static void rememberSettings() {
        // Key names must match the app's exactly, spelling included.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context());
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, context());
        PreferenceHelper.saveBooleanSPR("KEY_FIRST_APP_INSTALLED", false, context());
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, context());
    }

    /** Adds a saved place, as the location screen does. */
    protected static Address addPlace(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(context(), address);
        return address;
    }

    /** Starts the home screen of a returning user and waits until its shown page has its weather. */
    protected static MainActivity openHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 30 s covers the first network load. It fails here rather than return a screen with no
        // weather.
        if (!runUntil(() -> !text(shownPage(activity), R.id.tvTemperature).isEmpty(), 30000)) {
            throw new AssertionError("the home page shows no weather");
        }
        return activity;
    }

    /** The view of the page that the address pager shows. */
    protected static View shownPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The cast holds only while the pager's adapter is an AddressPagerAdapter.
        return ((AddressPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A temperature of the server (°F) as the app shows it in °C. */
    protected static String celsius(double fahrenheit) {
        // 68 °F gives (68 - 32) * 5 / 9 = 20, shown as "20". Math.round rounds halves up.
        return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
    }

    /** Runs, as the system would, the next start the app asked of that service, and returns the service. */
    protected static <T extends Service> T runStartedService(Class<T> type) {
        Intent intent;
        do {
            // Skips starts of other services and fails if the queue runs out first.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(type.getSimpleName() + " was not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // startCommand(0, 1): no flags, start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
