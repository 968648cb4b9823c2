package com.mivaro.weather.live.radar;

import android.content.Context;

import com.mivaro.weather.live.base.Presenter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.AppSettings;
import com.mivaro.weather.live.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

/**
 * Pushes unit settings and the address name to the attached view.
 */
public class RadarPresenter extends Presenter<RadarView> {

  private String addressName = "";
  private double latitude = 0;
  private double longitude = 0;
  private int count = 0;
  private AppSettings settings;
  private Context context;
  private String tempUnit = "";
  private String windUnit = "";

  /**
   * Unboxes latitude and longitude, so passing null for either throws.
   */
  RadarPresenter(Context context, String addressName, Double latitude, Double longitude) {
    this.context = context;
    this.addressName = addressName;
    this.latitude = latitude;
    this.longitude = longitude;

  }

  /**
   * Settings go out before the address so units are set before the radar loads.
   */
  void refresh() {
    pushSettings();
    showAddress();
  }

  /**
   * A null address shows nothing; any exception from the view, including a detached view, is only
   * logged.
   */
  private void showAddress() {
    try {
      if (addressName != null) {
        getView().showRadar(addressName);
      }
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Falls back to km/h when no wind unit has been stored.
   */
  private void pushSettings() {

    if (WeatherFormatter.isFahrenheit(context)) {
      tempUnit = "F";
    } else {
      tempUnit = "C";
    }

    // Speed
    windUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
    settings = new AppSettings(tempUnit, windUnit);
    // Skips the update when no view is attached.
    if (getView() != null) {
      getView().showSettings(settings);
    }
  }

  @Override
  public void detachView() {
    super.detachView();
  }


}
