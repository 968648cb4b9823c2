/*
 * Gives the weather fragments a shared base that implements each weather, unit, settings and
 * request callback as an empty method, so a subclass overrides only the events it reacts to.
 * onCreate registers the fragment with holders on WeatherAdsHolder, and onDestroy unregisters it
 * before the fragment is torn down. The preference readers and the overridden getContext give
 * subclasses one context source, which they also cast to AppCompatActivity to set up their
 * toolbars.
 */
package com.mivaro.weather.live.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.activities.BaseActivity;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherCallback;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.mivaro.weather.live.weather.core.WeatherHelper;
import com.mivaro.weather.live.weather.view.address.AddressView;
import com.mivaro.weather.live.weather.view.current.WeatherView;
import com.mivaro.weather.live.weather.view.daily.DailyWeatherView;
import com.mivaro.weather.live.weather.view.hourly.HourlyWeatherView;
import com.mivaro.weather.live.weather.view.location.LocationView;
import com.mivaro.weather.live.weather.view.settings.SettingsView;

public class BaseWeatherFragment extends android.support.v4.app.Fragment implements Response.ErrorListener, WeatherCallback, WeatherView,
        DailyWeatherView, HourlyWeatherView, LocationView, AddressView, SettingsView {
    /**
     * Read once, when the fragment object is constructed, from the static MainActivity instance
     * rather than from the activity the fragment later attaches to.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    private WeatherHelper weatherHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherHelper = new WeatherHelper(this);

        // Register this fragment for weather updates
        WeatherAdsHolder.TemperatureUnit.register(this);
        WeatherAdsHolder.WindSpeedUnit.register(this);

        WeatherAdsHolder.DateTime.register(this);
        WeatherAdsHolder.LocationCache.register(this);
        WeatherAdsHolder.AddressCache.register(this);
        WeatherAdsHolder.SettingsCache.register(this);

    }

    @Override
    public void onDestroy() {
        // Unregisters from the holders registered in onCreate, before super.onDestroy() runs.
        WeatherAdsHolder.TemperatureUnit.unregister(this);
        WeatherAdsHolder.WindSpeedUnit.unregister(this);

        WeatherAdsHolder.DateTime.unregister(this);
        WeatherAdsHolder.LocationCache.unregister(this);
        WeatherAdsHolder.SettingsCache.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onPrecipitationUnitChanged() {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onClearData() {

    }


    @Override
    public void onBackgroundSettingChanged() {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onDateFormatChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    public boolean isTwelveHourFormat() {
        // The setting is stored as a string, and Boolean.parseBoolean gives true only for "true"
        // in any letter case. A missing value (null) or any other text therefore means 24-hour
        // format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isBackgroundImageHidden() {

        // Unlike the two flags beside it, this one is stored as a real boolean.
        return PreferenceHelper.getBooleanSPR("KEY_HIDE_BG_IMAGE", getContext());

    }

    public boolean isFahrenheit() {
        // Follows the same string-to-boolean rule as isTwelveHourFormat: only "true" selects
        // Fahrenheit.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    @Override
    public void onPressureUnitChanged() {
        
    }
    

    @Override
    public void onSuccess(RequestType requestIntent, String response, String extraData) {
        
    }

    @Override
    public void onFailure(RequestType requestIntent, int errorCode, String message) {
        
    }

    public void showToast(final String message) {
        // Concatenating with "" turns a null message into the text "null" instead of failing. The
        // toast uses the MainActivity instance as its context.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }


    @Override
    public Context getContext() {
        // Returns the activity that BaseActivity reports as current rather than the fragment's
        // host, so the result can be non-null before onAttach. Every preference read and toolbar
        // cast in the subclasses goes through this.
        return BaseActivity.getCurrentInstance();
    }
}
