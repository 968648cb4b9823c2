/*
 * Starts MainActivity with no active network and checks the network dialog, the "network not
 * found" toast and an empty temperature. It then restores the saved NetworkInfo, broadcasts
 * CONNECTIVITY_ACTION, and waits until the forecast stored under Paris's key appears on the page
 * in rounded Celsius and the dialog has closed.
 */
package com.mivaro.weather.live;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.mivaro.weather.live.chart.AddressPagerAdapter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.WeatherEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkBackTest extends AppTest {

    @Test
    public void offlineStartShowsTheNetworkDialogAndNetworkBackReloadsThePlaces() {
        rememberSettings();
        addPlace("Paris, France", 48.8566, 2.3522);
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The active network is saved before it is cleared, so the same NetworkInfo can be put
        // back later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog networkDialog = ShadowDialog.getLatestDialog();
        assertTrue(networkDialog.isShowing());
        assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(activity.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // With no network no forecast is shown, so the temperature text stays empty.
        assertEquals("", pageTemperature(activity).getText().toString());

        network.setActiveNetworkInfo(online);
        // The connectivity broadcast lets the app know the network is back.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The key comes from the app's own helper, from the same coordinates given to addPlace.
        String key = WeatherFormatter.buildLocationKey(48.8566, 2.3522);
        // Both a stored forecast and a page showing it are required; for example, a stored 212
        // Fahrenheit must appear as "100".
        assertTrue(runUntil(() -> {
            WeatherEntity forecast = ApplicationModules.getInstants().getWeatherData(context(), key);
            return forecast != null && pageTemperature(activity).getText().toString().equals(
                    String.valueOf(Math.round(WeatherFormatter.toCelsius(forecast.getCurrently().getTemperature()))));
        }, 20000));
        assertTrue(!networkDialog.isShowing());
    }

    /**
     * Looks up the current page's fragment on each call, so the TextView read is always from the
     * page being shown.
     */
    private static TextView pageTemperature(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return ((AddressPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                .getView().findViewById(R.id.tvTemperature);
    }
}
