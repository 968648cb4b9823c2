package com.mivaro.weather.live.weather.ui.detail;

import com.mivaro.weather.live.weather.view.daily.DailyWeatherView;
import com.mivaro.weather.live.weather.view.hourly.HourlyWeatherView;

/**
 * A detail screen: redraws its daily and hourly rows when their units change.
 */
public interface DetailView extends DailyWeatherView, HourlyWeatherView {
}
