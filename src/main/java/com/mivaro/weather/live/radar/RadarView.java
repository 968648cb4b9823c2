package com.mivaro.weather.live.radar;

import com.mivaro.weather.live.base.MvpView;
import com.mivaro.weather.live.models.AppSettings;

/**
 * Screen contract: shows unit settings and the radar's address name.
 */
public interface RadarView extends MvpView, RadarTypeListener {

  void showSettings(AppSettings appSettings);

  void showRadar(String address);
}
