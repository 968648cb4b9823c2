/*
 * Drives the radar screen from the home page and checks the state it keeps. Once the saved place's
 * title shows, tapping the radar entry starts RadarActivity, and the test checks its address, type
 * label and the URL its WebView loads. Picking the fourth type from the drop-down menu changes the
 * label and closes the menu. It also runs a script on the open map instead of loading a new page.
 * A second RadarActivity built from the same intent must open on the chosen type, so the choice is
 * stored.
 */
package com.mivaro.weather.live;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivaro.weather.live.radar.RadarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadarTest extends AppTest {

    @Test
    public void pageUrlCarriesThePlaceAndTheChosenTypeIsStored() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.tvTitle);
        assertTrue(runUntil(() -> title.getText().toString().equals("Paris, France"), 15000));
        main.findViewById(R.id.llWeatherRadar).performClick();
        // The intent MainActivity fired is captured so the radar screen can be built with the same
        // extras a real launch would carry.
        Intent opened = shadowOf(main).getNextStartedActivity();

        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, opened).setup().get();
        assertEquals("Paris, France", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());
        assertEquals("Radar", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());
        assertEquals("http://radar.weatherradar.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=radar",
                shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl());

        radar.findViewById(R.id.iv_drop_menu).performClick();
        ViewGroup menu = radar.findViewById(R.id.fr_drop_menu_radar);
        RecyclerView types = menu.findViewById(R.id.rv_drop_menu);
        // The menu list is filled after the click, so six rows must be bound before a child at
        // index 3 exists to tap.
        assertTrue(runUntil(() -> types.getChildCount() == 6, 3000));
        types.getChildAt(3).findViewById(R.id.view_type_radar_item).performClick();
        assertEquals("Temperature", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());
        // Picking a type empties the drop-down container, so zero children means the menu closed.
        assertEquals(0, menu.getChildCount());
        String js = shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
        // On the page already open, the new type is applied by a script call into the loaded map,
        // not by reloading the URL.
        assertTrue(js, js.startsWith("javascript:W.overlays.temp.setMetric("));

        // A fresh activity must read the stored type, so its first load carries overlay=temp and a
        // metric parameter instead of overlay=radar.
        RadarActivity again = Robolectric.buildActivity(RadarActivity.class, opened).setup().get();
        assertEquals("Temperature", ((TextView) again.findViewById(R.id.tv_type_radar)).getText().toString());
        String url = shadowOf((WebView) again.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://radar.weatherradar.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=temp&metric="));
    }
}
