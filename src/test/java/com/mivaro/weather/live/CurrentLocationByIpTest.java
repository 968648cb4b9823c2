/*
 * Checks the IP fallback for the current place. Current location is switched on, and when
 * MainActivity's location-permission request is answered denied, or when no place is saved at all,
 * the pager's title turns to the LONDON city name. assertShowsForecast then ties the page's
 * temperature to the forecast cached under London's key, polling because both the title and the
 * cache fill asynchronously.
 */
package com.mivaro.weather.live;

import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Location.Geometry;
import com.mivaro.weather.live.models.Location.Location;
import com.mivaro.weather.live.models.weather.WeatherEntity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CurrentLocationByIpTest extends AppTest {

    /**
     * The exact title expected, with no space after the comma.
     */
    private static final String LONDON = "London,United Kingdom";

    @Test
    public void deniedLocationPermissionLocatesByIpAndThePagerShowsTheCity() {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        Address earlier = new Address();
        earlier.setFormatted_address("Paris,France");
        earlier.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        // A stored current address is shown first, which is why the title reads Paris before the
        // permission answer.
        PreferenceHelper.saveObjectSPR(earlier, "KEY_OBJECT_ADDRESS", context());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        // Polls until the activity has made its permission request, so the answer below has a
        // request to reply to.
        assertTrue(runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 15000));
        assertEquals("Paris,France", title.getText().toString());

        // Replies to that request with every permission denied, which starts the IP lookup.
        activity.onRequestPermissionsResult(1004, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(runUntil(() -> title.getText().toString().equals(LONDON), 20000));
        // buildLocationKey over the same coordinates gives the key the forecast is cached under.
        assertShowsForecast(activity, WeatherFormatter.buildLocationKey(51.5074, -0.1278));
    }

    @Test
    public void withNoSavedPlaceTheIpCityTakesTheFirstPage() {
        rememberSettings();
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context());
        // Without a stored address, the IP city still becomes the title.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tvTitle);
        assertTrue(runUntil(() -> title.getText().toString().equals(LONDON), 20000));
        assertShowsForecast(activity, WeatherFormatter.buildLocationKey(51.5074, -0.1278));
    }

    private static void assertShowsForecast(MainActivity activity, String key) {
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView temperature = ((AddressPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                .getView().findViewById(R.id.tvTemperature);
        // The forecast is null until it is loaded, so each poll rechecks both the cache and the
        // page text.
        assertTrue("temperature: " + temperature.getText(), runUntil(() -> {
            WeatherEntity forecast = ApplicationModules.getInstants().getWeatherData(context(), key);
            // The page value is the cached °F temperature turned into °C and rounded, for example
            // 59 °F gives 15.
            return forecast != null && temperature.getText().toString().equals(
                    String.valueOf(Math.round(WeatherFormatter.toCelsius(forecast.getCurrently().getTemperature()))));
        }, 20000));
    }
}
