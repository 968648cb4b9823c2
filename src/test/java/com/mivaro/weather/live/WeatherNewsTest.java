/*
 * Follows the daily weather news from the home-page toggle to its dialog. Turning the toggle on
 * starts ScreenService, and a later screen-on broadcast starts GetDataService. That service shows
 * a dialog with the place, the same temperature as the home page and an ad in its slot. After Got
 * it closes the dialog, a second screen-on that day must not start GetDataService.
 */
package com.mivaro.weather.live;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import com.mivaro.weather.live.news.GetDataService;
import com.mivaro.weather.live.news.ScreenService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherNewsTest extends AppTest {

    @Test
    public void firstScreenOnOfTheDayShowsThePlacesWeatherAndLaterOnesDoNot() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity home = openHome();
        home.findViewById(R.id.tg_daily_weather_news).performClick();
        // ScreenService has to be running, because Android delivers ACTION_SCREEN_ON only to
        // receivers registered at runtime.
        runStartedService(ScreenService.class);

        screenOn();
        runStartedService(GetDataService.class);
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news.isShowing());
        assertEquals("Paris, France", text(news.getWindow().getDecorView(), R.id.tv_address_name));
        assertEquals(text(shownPage(home), R.id.tvTemperature), text(news.getWindow().getDecorView(), R.id.tvTemperature));
        // The dialog came from the cached weather before the service's ad view: the ad still takes its slot.
        assertTrue(((ViewGroup) news.findViewById(R.id.ll_ads_weather_news)).getChildAt(0) instanceof AdView);
        news.findViewById(R.id.btn_got_it).performClick();
        assertFalse(news.isShowing());

        screenOn();
        Intent started;
        // Drains every queued service start; none of them may be GetDataService.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals(GetDataService.class.getName(), started.getComponent().getClassName());
        }
    }

    private static void screenOn() {
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the broadcast and runs what it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
