/*
 * Connects a WeatherNewsDialog to the views of an inflated layout and sends four click targets to
 * its handler methods. The constructor looks up each view in source, casts it, stores it in a
 * field of the target and attaches click listeners. unbind reverses this by clearing the target's
 * fields and detaching the listeners. The four clickable views are kept in this object's own
 * fields because unbind still needs them after the target reference is dropped. unbind may run
 * only once per binding.
 */
package com.mivaro.weather.live.news;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.weather.customview.TextViewIos;

public class WeatherNewsDialog_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind; null marks the binding as already released.
     */
    private WeatherNewsDialog target;

    /**
     * The four clickable views are held here only so unbind can remove their listeners; the got-it
     * and more-details buttons have no matching field on the target.
     */
    private View viewBackgroundWeatherNews;

    private View viewGotIt;

    private View viewLinkAppSettings;

    private View viewMoreDetails;

    public WeatherNewsDialog_ViewBinding(final WeatherNewsDialog target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws IllegalStateException when the id is absent from source, and the
        // description string names the field and method in that message. A layout missing any of
        // these views therefore fails at bind time, not later with a null field.
        view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
        // castView checks the view against the expected class and throws IllegalStateException on
        // a mismatch, rather than a ClassCastException at first use.
        target.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
        viewBackgroundWeatherNews = view;
        // DebouncingOnClickListener drops a click that follows another before the main thread
        // re-enables clicks, so a rapid double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickContainer();
            }
        });
        // The remaining display views have no click handler and are fetched and cast in one step.
        target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
        target.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
        target.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
        // The temperature view must be the custom TextViewIos, not a plain TextView.
        target.tvTemperature = Utils.findRequiredViewAsType(source, R.id.tvTemperature, "field 'tvTemperature'", TextViewIos.class);
        target.tvTypeTemperature = Utils.findRequiredViewAsType(source, R.id.tvTypeTemperature, "field 'tvTypeTemperature'", TextView.class);
        // The field ivSummary is filled from the view with id ivPrecipType.
        target.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
        target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
        target.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
        target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
        target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
        target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);
        // Same pattern as the background image: the settings link is both a target field and a
        // click source.
        view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
        target.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
        viewLinkAppSettings = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onOpenAppSettings();
            }
        });
        target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
        target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
        target.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
        target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
        // Bound for its click only, so the view is kept here but never stored on the target.
        view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
        viewGotIt = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onGotIt();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
        viewMoreDetails = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onMoreDetails();
            }
        });
    }

    @Override
    public void unbind() {
        WeatherNewsDialog target = this.target;
        // A second call ends here, because the first call already released the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the reference before the remaining steps means a failure later in this method
        // still leaves the binding marked as cleared.
        this.target = null;

        // After this the dialog no longer holds references to the layout's views.
        target.ivBackgroundWeatherNews = null;
        target.tvAddressName = null;
        target.tvDate = null;
        target.tvHour = null;
        target.tvHourType = null;
        target.tvTemperature = null;
        target.tvTypeTemperature = null;
        target.ivSummary = null;
        target.tvSummary = null;
        target.tvWind = null;
        target.tvRainProbability = null;
        target.tvMaxTemperature = null;
        target.tvMinTemperature = null;
        target.tvLinkToAppSettings = null;
        target.llAdsWeatherNews = null;
        target.llTurnOffFeature = null;
        target.llContentNews = null;
        target.containerWeatherNews = null;

        // Each listener captures the target, so the views would keep the dialog reachable until
        // their listeners are removed.
        viewBackgroundWeatherNews.setOnClickListener(null);
        viewBackgroundWeatherNews = null;
        viewLinkAppSettings.setOnClickListener(null);
        viewLinkAppSettings = null;
        viewGotIt.setOnClickListener(null);
        viewGotIt = null;
        viewMoreDetails.setOnClickListener(null);
        viewMoreDetails = null;
    }
}
