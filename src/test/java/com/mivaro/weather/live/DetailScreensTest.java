/*
 * Exercises MainActivity's detail screens for saved places. It covers the hourly list opened by
 * tapping a day row, the more-hours and more-days lists with their row popups, and the
 * current-weather and weather-detail popups, comparing each against the home page or the cached
 * forecast. It also checks what back does on a detail screen and on the home page. The helpers
 * open the home with London, or with London and Paris, move the pager to a page, count list rows
 * and press back, idling the main looper so fragment changes and dialogs take effect.
 */
package com.mivaro.weather.live;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.models.weather.WeatherEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailScreensTest extends AppTest {

    private static final String LONDON = "London, United Kingdom";
    /**
     * Keys are "lat,lng", the form the forecast cache is read with.
     */
    private static final String LONDON_KEY = "51.5074,-0.1278";
    private static final String PARIS = "Paris, France";
    private static final String PARIS_KEY = "48.8566,2.3522";

    @Test
    public void tappedDayShowsThatPlacesHourlyForecastFromTheNetworkAndFromTheCache() {
        MainActivity activity = openLondonAndParisHome();
        // Both places' days start at this moment, so only the place tells their hours apart.
        long tomorrow = forecast().getDaily().getData().get(1).getTime();

        // Pager index 1 is London and index 2 is Paris.
        String londonHours = tappedDayHours(activity, 1, LONDON, LONDON_KEY, tomorrow);
        pressBack(activity);
        String parisHours = tappedDayHours(activity, 2, PARIS, PARIS_KEY, tomorrow);
        // Different hours show that the tapped day's list follows the page's place.
        assertFalse(parisHours.equals(londonHours));
        pressBack(activity);
        // A second tap on London's day must show the same hours as the first, this time from the
        // cache.
        assertEquals(londonHours, tappedDayHours(activity, 1, LONDON, LONDON_KEY, tomorrow));
    }

    /** Taps the second day row of a page and returns the temperatures of the day's hourly list. */
    private static String tappedDayHours(MainActivity activity, int page, String name, String key, long day) {
        showPage(activity, page);
        RecyclerView days = shownPage(activity).findViewById(R.id.rvDay);
        // Child 1 is the second day row, and the click goes to its rl_day_of_week view.
        days.getChildAt(1).findViewById(R.id.rl_day_of_week).performClick();

        // The hourly list is filled asynchronously, so rows counts 0 until its adapter appears.
        assertTrue(runUntil(() -> rows(activity, R.id.lvHour) > 0, 20000));
        assertEquals(name, text(activity.findViewById(R.id.fragment_container), R.id.tv_address_name));
        // The forecast cached for this place and day, read after the list shows so it is present.
        List<DataHour> hours = ApplicationModules.getInstants().getHourlyWeatherData(context(), key, day).getHourly().getData();
        assertEquals(24, rows(activity, R.id.lvHour));
        // The list starts at the day's first hour, which the first row shows as 00:00.
        assertEquals(day, hours.get(0).getTime());
        ListView list = activity.findViewById(R.id.lvHour);
        View first = list.getChildAt(0);
        assertEquals("00:00", text(first, R.id.tv_item_time));
        assertEquals(celsius(hours.get(0).getTemperature()) + "°", text(first, R.id.tv_item_temperature));
        // The header's time text ends with the first row's date, after a space.
        assertTrue(text(activity.findViewById(R.id.fragment_container), R.id.tv_hourly_time)
                .endsWith(" " + text(first, R.id.tv_item_date)));
        // The shown temperatures, joined with spaces, let pages and taps be compared.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(text(list.getChildAt(i), R.id.tv_item_temperature)).append(' ');
        }
        return shown.toString();
    }

    @Test
    public void moreHoursAndMoreDaysListTheForecastAndARowOpensItsDetail() {
        MainActivity activity = openLondonHome();
        WeatherEntity forecast = forecast();

        shownPage(activity).findViewById(R.id.llMoreHour).performClick();
        // Runs the fragment transaction the click posted, so the list exists.
        idle();
        assertEquals(24, rows(activity, R.id.lvHour));
        View hourRow = ((ListView) activity.findViewById(R.id.lvHour)).getChildAt(0);
        // The first row is the first hour of the cached forecast, in °C followed by "°".
        assertEquals(celsius(forecast.getHourly().getData().get(0).getTemperature()) + "°", text(hourRow, R.id.tv_item_temperature));
        hourRow.performClick();
        Dialog hourPopup = ShadowDialog.getLatestDialog();
        assertTrue(hourPopup.isShowing());
        assertEquals(celsius(forecast.getHourly().getData().get(0).getTemperature()), text(hourPopup.getWindow().getDecorView(), R.id.tvTemperature));
        // The hour popup hides the sunrise row, while the day popup below shows it.
        assertEquals(View.GONE, hourPopup.findViewById(R.id.ll_sunrise).getVisibility());
        assertFalse(text(hourPopup.getWindow().getDecorView(), R.id.tv_moon_phases).isEmpty());
        hourPopup.findViewById(R.id.iv_close_dialog).performClick();
        assertFalse(hourPopup.isShowing());

        // Back closes the hourly list, so the home page's more-days button can be found.
        pressBack(activity);
        shownPage(activity).findViewById(R.id.llMoreDay).performClick();
        idle();
        assertEquals(8, rows(activity, R.id.lvDay));
        DataDay tomorrow = forecast.getDaily().getData().get(1);
        // Row 1 is tomorrow, shown as "max° / min°".
        View dayRow = ((ListView) activity.findViewById(R.id.lvDay)).getChildAt(1);
        assertEquals(celsius(tomorrow.getTemperatureMax()) + "° / " + celsius(tomorrow.getTemperatureMin()) + "°",
                text(dayRow, R.id.tv_item_temperature));
        dayRow.performClick();
        Dialog dayPopup = ShadowDialog.getLatestDialog();
        assertTrue(dayPopup.isShowing());
        assertEquals(celsius(tomorrow.getTemperatureMax()), text(dayPopup.getWindow().getDecorView(), R.id.tvMaxTemperature));
        assertEquals(celsius(tomorrow.getTemperatureMin()), text(dayPopup.getWindow().getDecorView(), R.id.tvMinTemperature));
        assertEquals(View.VISIBLE, dayPopup.findViewById(R.id.ll_sunrise).getVisibility());
    }

    @Test
    public void currentAndWeatherDetailPopupsShowTheHomePagesValues() {
        MainActivity activity = openLondonAndParisHome();
        View page = shownPage(activity);

        page.findViewById(R.id.tv_detail_weather_detail).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        View detailView = detail.getWindow().getDecorView();
        // The weather-detail popup repeats the page's humidity, dew point and moon phase.
        assertEquals(text(page, R.id.tvHumidity), text(detailView, R.id.tvHumidity));
        assertEquals(text(page, R.id.tvDewPoint), text(detailView, R.id.tvDewPoint));
        assertEquals(text(page, R.id.tv_moon_phases), text(detailView, R.id.tv_moon_phases));
        detail.findViewById(R.id.iv_close_dialog).performClick();
        assertFalse(detail.isShowing());

        String londonWind = currentPopupWind(page);
        showPage(activity, 2);
        // Paris's page must give a different wind row, so the popup follows the shown page.
        assertFalse(londonWind.equals(currentPopupWind(shownPage(activity))));
    }

    /** Opens the current-detail popup of a page, checks it against the page and returns its wind row. */
    private static String currentPopupWind(View page) {
        page.findViewById(R.id.tv_detail_currently).performClick();
        Dialog current = ShadowDialog.getLatestDialog();
        assertTrue(current.isShowing());
        View currentView = current.getWindow().getDecorView();
        assertEquals(text(page, R.id.tvTemperature), text(currentView, R.id.tvTemperature));
        assertEquals(text(page, R.id.tvMaxTemperature), text(currentView, R.id.tvMaxTemperature));
        assertEquals(text(page, R.id.tvMinTemperature), text(currentView, R.id.tvMinTemperature));
        assertEquals(text(page, R.id.tvSummary), text(currentView, R.id.tvSummary));
        assertEquals(text(page, R.id.tv_chance_of_rain), text(currentView, R.id.tv_rain_probability));
        // The popup's wind row is the page's rain-probability text and its wind text, joined by a
        // space.
        String wind = text(page, R.id.tv_rain_probability) + " " + text(page, R.id.tvWind);
        assertEquals(wind, text(currentView, R.id.tvWind));
        current.findViewById(R.id.iv_close_dialog).performClick();
        return wind;
    }

    @Test
    public void backFromADetailScreenReturnsHome() {
        MainActivity activity = openLondonHome();
        shownPage(activity).findViewById(R.id.llMoreDay).performClick();
        idle();
        assertEquals(8, rows(activity, R.id.lvDay));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is locked closed while a detail screen is shown, and back unlocks it.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        pressBack(activity);
        // The detail list is gone, and the activity stays open on the pager.
        assertNull(activity.findViewById(R.id.lvDay));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(LONDON, text(activity.findViewById(R.id.toolbar), R.id.tvTitle));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void backAtHomeAsksForARatingUntilRatedThenShowsTheExitDialog() {
        MainActivity first = openLondonHome();
        pressBack(first);
        android.app.AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        assertFalse(first.isFinishing());
        // Rating opens the store page, and the activity then finishes.
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store;
        // Started activities other than the store view are skipped.
        do {
            store = shadowOf(first).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("https://play.google.com/store/apps/details?id=" + first.getPackageName(), store.getDataString());
        assertTrue(runUntil(first::isFinishing, 5000));

        // Rating is remembered, so the next back at home asks to exit instead.
        MainActivity later = openLondonHome();
        pressBack(later);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(later.getString(R.string.msg_exit_app), text(exit.getWindow().getDecorView(), R.id.alertTitle));
        // Declining the exit keeps the activity open, and a further back shows the dialog again.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(later.isFinishing());

        pressBack(later);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(later::isFinishing, 5000));
    }

    /** A returning user with London saved, on the home page once its weather and the splash are done. */
    private static MainActivity openLondonHome() {
        rememberSettings();
        // Adds London only when no place is saved, so a second call in the same test does not add
        // it twice.
        if (ApplicationModules.getAddressList(context()).isEmpty()) {
            addPlace(LONDON, 51.5074, -0.1278);
        }
        MainActivity activity = openHome();
        // Advances the looper clock 8 s, so posts due in that time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return activity;
    }

    /** A returning user with London and Paris saved (one time zone), on London's page. */
    private static MainActivity openLondonAndParisHome() {
        rememberSettings();
        addPlace(LONDON, 51.5074, -0.1278);
        addPlace(PARIS, 48.8566, 2.3522);
        MainActivity activity = openHome();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return activity;
    }

    /** Swipes the address pager to a page and waits for its weather. */
    private static void showPage(MainActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        // Waits for more than one day row, because tappedDayHours clicks the second one.
        assertTrue(runUntil(() -> !text(shownPage(activity), R.id.tvTemperature).isEmpty()
                && ((RecyclerView) shownPage(activity).findViewById(R.id.rvDay)).getChildCount() > 1, 20000));
    }

    private static WeatherEntity forecast() {
        return ApplicationModules.getInstants().getWeatherData(context(), LONDON_KEY);
    }

    private static int rows(MainActivity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // 0 while the list is absent or has no adapter, so polling can start before the screen
        // exists.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void pressBack(MainActivity activity) {
        // Sends the back key down and runs what that posts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
