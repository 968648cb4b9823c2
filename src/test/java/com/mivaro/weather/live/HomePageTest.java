/*
 * Checks what MainActivity's home page shows for the saved place Paris, comparing it with the
 * forecast that ApplicationModules stores under "48.8566,2.3522". The tests compare each on-screen
 * value with the stored forecast converted to Celsius, and cover a page that switches place while
 * the server holds back its reply. They also check that ads that never fill stay hidden before the
 * banner moves into a detail screen, and they drive a pull-to-refresh of an old forecast. Pages
 * are read through shownPage, and asynchronous work is waited on with runUntil.
 */
package com.mivaro.weather.live;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.fragments.HomeFragment;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.request.WeatherFetcher;
import com.mivaro.weather.live.weather.WeatherAdsHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomePageTest extends AppTest {

    /**
     * Storage key for Paris: the latitude and longitude joined by a comma, the same coordinates
     * that addPlace is given.
     */
    private static final String PARIS = "48.8566,2.3522";

    @Test
    public void savedPlaceShowsServerForecastInCelsius() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity activity = openHome();
        View page = shownPage(activity);
        // Taken after the page has opened, this stored forecast is the reference for every value
        // checked below.
        WeatherEntity forecast = ApplicationModules.getInstants().getWeatherData(context(), PARIS);

        assertEquals("Paris, France", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(celsius(forecast.getCurrently().getTemperature()), text(page, R.id.tvTemperature));
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        assertEquals(celsius(forecast.getDaily().getData().get(0).getTemperatureMax()), text(page, R.id.tvMaxTemperature));

        RecyclerView hours = page.findViewById(R.id.rvHour);
        // The hourly list holds 24 rows, and the first row's temperature must match the first
        // hourly entry.
        assertEquals(24, hours.getAdapter().getItemCount());
        assertEquals(celsius(forecast.getHourly().getData().get(0).getTemperature()), text(hours.getChildAt(0), R.id.tvTemperature));
        LineChart chart = page.findViewById(R.id.line_chart_hourly);
        // The hourly chart is filled separately from the list, so its data is waited for, up to
        // 5000 ms.
        assertTrue(runUntil(() -> chart.getData() != null, 5000));
        LineDataSet line = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(24, line.getValues().size());
        // The 24th chart point, index 23, is a float; its y value cast to int must read the same
        // as celsius of hour 23.
        assertEquals(celsius(forecast.getHourly().getData().get(23).getTemperature()),
                String.valueOf((int) line.getValues().get(23).getY()));

        RecyclerView days = page.findViewById(R.id.rvDay);
        // The daily list and the daily bar chart both show eight days.
        assertEquals(8, days.getAdapter().getItemCount());
        assertFalse(text(days.getChildAt(0), R.id.tv_day_of_week).isEmpty());
        DataDay today = forecast.getDaily().getData().get(0);
        RecyclerView bars = page.findViewById(R.id.rvChartDaily);
        assertEquals(8, bars.getAdapter().getItemCount());
        // The bars cut the Celsius value with an int cast and add the superscript "ᵒ".
        assertEquals((int) WeatherFormatter.toCelsius(today.getTemperatureMax()) + "ᵒ", text(bars.getChildAt(0), R.id.tv_temp_max));
        assertEquals((int) WeatherFormatter.toCelsius(today.getTemperatureMin()) + "ᵒ", text(bars.getChildAt(0), R.id.tv_temp_min));
    }

    /** A page that changes place while the earlier place's weather is on its way keeps the new place's weather. */
    @Test
    public void aPageThatChangesPlaceKeepsItsWeatherWhenTheEarlierPlacesArrives() throws Exception {
        rememberSettings();
        addPlace("London", 51.5074, -0.1278);
        ServerRequestsTest.Answer answer = new ServerRequestsTest.Answer();
        // Paris's forecast is fetched and saved with a fresh update time before the server is
        // held, so Paris already has a current forecast.
        new WeatherFetcher(answer).requestWeather(48.8566, 2.3522, 0L);
        WeatherEntity paris = WeatherFormatter.parseWeatherEntity(answer.await().text);
        paris.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context(), PARIS, paris);
        WeatherServer server = WeatherServer.shared();
        // Holding the server keeps London's weather on its way while page 1 switches to Paris.
        server.hold();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until a dialog is showing, up to 15000 ms, before the place is switched.
            assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000));
            ((HomeFragment) ((AddressPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(1))
                    .updateAddress(addPlace("Paris, France", 48.8566, 2.3522), true);
            // Once the server is released, London's late reply arrives after the page already
            // belongs to Paris.
            server.release();
            assertTrue(runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
            // Over 3000 ms, Paris's stored maximum must never differ from the saved value, so the
            // late reply is not written under Paris's key.
            assertFalse(runUntil(() -> ApplicationModules.getInstants().getWeatherData(context(), PARIS).getDaily().getData().get(0)
                    .getTemperatureMax() != paris.getDaily().getData().get(0).getTemperatureMax(), 3000));
            // The page must still show Paris's current temperature.
            assertEquals(celsius(paris.getCurrently().getTemperature()), text(shownPage(activity), R.id.tvTemperature));
        } finally {
            // Released again in finally, so a failed assertion does not leave the shared server
            // holding replies for later tests.
            server.release();
        }
    }

    @Test
    public void adsThatNeverFillLeaveNoBannerOrGiftAndDetailScreensPlaceTheMainBanner() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity activity = openHome();
        // Waits until the static banner exists and is GONE, which is how an ad that never fills
        // ends up.
        assertTrue(runUntil(() -> WeatherAdsHolder.mainBannerAd != null
                && WeatherAdsHolder.mainBannerAd.getVisibility() == View.GONE, 5000));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_gift_home).getVisibility());

        // Moves the main looper's clock on by 8 seconds, so that delayed tasks posted by the home
        // page run before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        shownPage(activity).findViewById(R.id.llMoreDay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup detailSlot = activity.findViewById(R.id.fragment_container).findViewById(R.id.ll_banner_bottom);
        // The same banner view now sits in the detail screen's bottom slot; View does not override
        // equals, so this compares identity.
        assertEquals(detailSlot, WeatherAdsHolder.mainBannerAd.getParent());
    }

    @Test
    public void pullFetchesStaleForecastAgain() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        // A forecast stored 20 minutes ago is shown as it is, but is too old for a refresh.
        WeatherEntity stored = WeatherFormatter.parseWeatherEntity("{\"timezone\":\"Europe/Paris\",\"offset\":\"1\","
                + "\"currently\":{\"time\":1700000000,\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":212},"
                + "\"hourly\":{\"data\":[{\"time\":1700000000,\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":212}]},"
                + "\"daily\":{\"data\":[{\"time\":1700000000,\"icon\":\"clear-day\",\"moonPhase\":\"0.5\",\"temperatureMin\":200,\"temperatureMax\":212}]}}");
        // 20 * 60000L is 1,200,000 ms; the L suffix keeps the product in long arithmetic.
        stored.setUpdatedTime(System.currentTimeMillis() - 20 * 60000L);
        ApplicationModules.getInstants().saveWeatherData(context(), PARIS, stored);
        MainActivity activity = openHome();
        View page = shownPage(activity);
        // The stored temperature of 212 Fahrenheit shows as "100" in Celsius.
        assertEquals("100", text(page, R.id.tvTemperature));

        SwipeRefreshLayout pull = page.findViewById(R.id.swipe_refresh_layout);
        // Calls the refresh listener directly, in place of the drag gesture.
        pullDown(pull);
        // Any text other than "100" means a fetched forecast has replaced the stored one.
        assertTrue(runUntil(() -> !text(page, R.id.tvTemperature).equals("100"), 20000));
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(context(), PARIS);
        assertEquals(celsius(fetched.getCurrently().getTemperature()), text(page, R.id.tvTemperature));
        assertEquals(24, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        // The spinner must also stop once the refresh has finished.
        assertTrue(runUntil(() -> !pull.isRefreshing(), 5000));
    }

    /** Ends a pull as SwipeRefreshLayout does once its spinner has settled, which needs frames Robolectric does not draw. */
    private static void pullDown(SwipeRefreshLayout pull) {
        try {
            // Reads SwipeRefreshLayout's private mListener through reflection, which depends on
            // that field name in the support library.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}
