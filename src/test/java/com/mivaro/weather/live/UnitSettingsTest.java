/*
 * Opens the home page for Paris and checks that it shows the stored temperature in Celsius. It
 * then turns on the unit dialog's temperature and time-format toggles and presses Done. The page
 * already on screen must redraw with the rounded Fahrenheit value, an "F" label, Fahrenheit hourly
 * temperatures, 12-hour labels and 70 dp hour cells, and the dialog must close.
 */
package com.mivaro.weather.live;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ToggleButton;

import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.utility.UtilsLib;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UnitSettingsTest extends AppTest {

    @Test
    public void fahrenheitAndTwelveHoursChosenInDialogRedrawOpenHomePage() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity activity = openHome();
        View page = shownPage(activity);
        // The stored forecast is read under its "lat,lng" key; its raw temperatures are in
        // Fahrenheit, so the expected Celsius text goes through celsius().
        WeatherEntity forecast = ApplicationModules.getInstants().getWeatherData(context(), "48.8566,2.3522");
        assertEquals(celsius(forecast.getCurrently().getTemperature()), text(page, R.id.tvTemperature));

        activity.findViewById(R.id.ll_unit_settings).performClick();
        // The fragment tagged "dialog" has a view only after it is attached, so both are polled
        // before its toggles are used.
        assertTrue(runUntil(() -> dialog(activity) != null && dialog(activity).getView() != null, 5000));
        View dialog = dialog(activity).getView();
        ((ToggleButton) dialog.findViewById(R.id.tg_temperature)).setChecked(true);
        ((ToggleButton) dialog.findViewById(R.id.tg_time_format)).setChecked(true);
        dialog.findViewById(R.id.btn_done).performClick();

        // In Fahrenheit the stored value is only rounded, e.g. 68.6 → "69".
        assertEquals(String.valueOf(Math.round(forecast.getCurrently().getTemperature())), text(page, R.id.tvTemperature));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        RecyclerView hours = page.findViewById(R.id.rvHour);
        assertTrue(runUntil(() -> hours.getChildCount() > 0, 5000));
        assertEquals(String.valueOf(Math.round(forecast.getHourly().getData().get(0).getTemperature())),
                text(hours.getChildAt(0), R.id.tvTemperature));
        // Hour labels must look like "07:00 PM", two digits, on the hour.
        assertTrue(text(hours.getChildAt(0), R.id.tvHourItem).matches("\\d\\d:00 [AP]M"));
        // A 12-hour cell is 70 dp wide, as the list and the chart's points beside it.
        assertEquals(UtilsLib.convertDPtoPixel(activity, 70), hours.getChildAt(0).getWidth());
        assertTrue(runUntil(() -> dialog(activity) == null, 5000));
    }

    /**
     * Returns null once the dialog is dismissed, which the final poll relies on.
     */
    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }
}
