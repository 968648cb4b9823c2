/*
 * Seeds the forecast store with edited server forecasts, keyed by buildLocationKey and stamped
 * with chosen update times. The first test checks that a cached forecast is found through the
 * address lookup and shown on the home page while fresh, and replaced by a new fetch when stale.
 * The second test brackets WeatherFetcher's freshness guard, which is shorter for full forecasts
 * than for hourly ones.
 */
package com.mivaro.weather.live;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.request.WeatherFetcher;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WeatherCacheTest extends AppTest {

    private static final long MINUTE = 60_000L;

    @Test
    public void aForecastCachedUnderLatLngIsFoundByEveryPathAndShownUntilStale() {
        long now = System.currentTimeMillis();
        String paris = WeatherFormatter.buildLocationKey(48.8566, 2.3522);
        String london = WeatherFormatter.buildLocationKey(51.5074, -0.1278);
        // Paris is stamped 20 minutes old and London 40; both carry 212 °F, so "100" on a page
        // proves it came from the cache.
        cacheBoilingForecast(48.8566, 2.3522, paris, now - 20 * MINUTE);
        cacheBoilingForecast(51.5074, -0.1278, london, now - 40 * MINUTE);
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        addPlace("London, United Kingdom", 51.5074, -0.1278);
        assertEquals("Paris, France", WeatherFormatter.getAddressById(context(), paris).getFormatted_address());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first page shows Paris, whose 20-minute-old forecast must be shown as cached.
        assertTrue(runUntil(() -> pageTemperature(activity).getText().toString().equals("100"), 15000));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(runUntil(() -> {
            WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(context(), london);
            // Passes only after a new forecast, stamped at or after now, replaces London's entry
            // and the page shows its converted temperature instead of the cached 100.
            return fetched.getUpdatedTime() >= now && pageTemperature(activity).getText().toString().equals(
                    String.valueOf(Math.round(WeatherFormatter.toCelsius(fetched.getCurrently().getTemperature()))));
        }, 20000));
    }

    @Test
    public void theFetcherRefusesForecastsUpdatedWithinItsGuard() {
        long now = System.currentTimeMillis();
        // Full forecasts are refused at 5 minutes and allowed at 20; hourly ones are refused at 20
        // and allowed at 40, so the hourly guard lies between 20 and 40 minutes and the full one
        // between 5 and 20.
        assertEquals(-101, requestWeather(now - 5 * MINUTE, false));
        assertEquals(200, requestWeather(now - 20 * MINUTE, false));
        assertEquals(-101, requestWeather(now - 20 * MINUTE, true));
        assertEquals(200, requestWeather(now - 40 * MINUTE, true));
    }

    private static int requestWeather(long updated, boolean hourly) {
        ServerRequestsTest.Answer answer = new ServerRequestsTest.Answer();
        if (hourly) {
            new WeatherFetcher(answer).requestHourlyWeather(48.8566, 2.3522, updated);
        } else {
            new WeatherFetcher(answer).requestWeather(48.8566, 2.3522, updated);
        }
        return answer.await().status;
    }

    /** Caches the server's forecast for the place with its current temperature set to 212 °F (100 °C). */
    private static void cacheBoilingForecast(double lat, double lng, String key, long updated) {
        ServerRequestsTest.Answer answer = new ServerRequestsTest.Answer();
        new WeatherFetcher(answer).requestWeather(lat, lng, 0L);
        WeatherEntity entity = WeatherFormatter.parseWeatherEntity(
                answer.await().text.replaceFirst("\"temperature\":[-0-9.]+", "\"temperature\":212.00"));
        // The stamp is set after parsing so the test, not the fetch, decides how old the entry
        // looks.
        entity.setUpdatedTime(updated);
        ApplicationModules.getInstants().saveWeatherData(context(), key, entity);
    }

    private static TextView pageTemperature(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return ((AddressPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                .getView().findViewById(R.id.tvTemperature);
    }
}
