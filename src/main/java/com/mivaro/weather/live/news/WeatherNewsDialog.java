/*
 * Builds and shows the daily weather news card as a system-alert window over other apps, filled
 * from the cached weather of the first saved address. show inflates the layout, binds the
 * annotated views, displays the dialog, fills it through populateContent and records the display
 * with WeatherNewsHelper. showAd and setBackgroundHeight use those bound views, so they only work
 * after show; release unbinds them on dismissal. An error while filling the content dismisses the
 * dialog, which passes control to the listener given to show. Click handlers open the main screen
 * or the app settings, or just close the card.
 */
package com.mivaro.weather.live.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jrummyapps.android.util.HtmlBuilder;
import com.google.android.gms.ads.AdView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mivaro.weather.live.BaseApplication;
import com.mivaro.weather.live.MainActivity;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.helpers.BackgroundResolver;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.Currently;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {

  /**
   * These views are bound by ButterKnife in show and stay null until then.
   */
  @BindView(R.id.iv_background_weather_news)
  ImageView ivBackgroundWeatherNews;

  @BindView(R.id.tv_address_name)
  TextView tvAddressName;

  @BindView(R.id.tvDate)
  TextView tvDate;

  @BindView(R.id.tvHour)
  TextView tvHour;

  @BindView(R.id.tvHourType)
  TextView tvHourType;

  @BindView(R.id.tvTemperature)
  TextViewIos tvTemperature;

  @BindView(R.id.tvTypeTemperature)
  TextView tvTypeTemperature;

  @BindView(R.id.ivPrecipType)
  ImageView ivSummary;

  @BindView(R.id.tvSummary)
  TextView tvSummary;

  @BindView(R.id.tvWind)
  TextView tvWind;

  @BindView(R.id.tv_rain_probability)
  TextView tvRainProbability;

  @BindView(R.id.tvMaxTemperature)
  TextView tvMaxTemperature;

  @BindView(R.id.tvMinTemperature)
  TextView tvMinTemperature;

  @BindView(R.id.tv_link_app_settings)
  TextView tvLinkToAppSettings;

  @BindView(R.id.ll_ads_weather_news)
  LinearLayout llAdsWeatherNews;

  @BindView(R.id.ll_turn_off_feature)
  LinearLayout llTurnOffFeature;

  @BindView(R.id.ll_content_news)
  LinearLayout llContentNews;

  @BindView(R.id.container_weather_news)
  CardView containerWeatherNews;

  /**
   * Null before show and after dismissDialog; isShowing depends on it.
   */
  private Dialog dialog;

  private Context context;

  private Unbinder unbinder;

  private Currently currently;
  private Address currentAddress;
  private WeatherEntity weatherEntity;
  /**
   * Milliseconds added to UTC to get the location's local time for the date and hour labels.
   */
  private int timeZoneOffset = 0;

  /**
   * Card width in dp, converted to pixels in updateLayoutSizes.
   */
  final int containerWidthDp = 326;

  /**
   * Content height in dp when the turn-off description row is shown; the compact value applies
   * when it is hidden.
   */
  final int contentHeightDp = 285;
  final int contentHeightCompactDp = 255;

  final int minHeightDp = 160;
  final int maxHeightDp = 180;
  /**
   * Extra background height in dp for the ad banner once it is attached.
   */
  final int adHeightDp = 103;

  /**
   * Counts taps on the background; the main screen opens only from the second tap on.
   */
  int clickCount = 0;

  public void show(final Context context, DialogInterface.OnDismissListener onDismissListener) {
    try {
      this.context = context;

      final LayoutInflater layoutInflater = LayoutInflater.from(context);
      final View view = layoutInflater.inflate(R.layout.view_weather_news, null);

      // Binding must come before any bound view is used below.
      unbinder = ButterKnife.bind(this, view);

      // Init label link to app settings
      HtmlBuilder link = new HtmlBuilder();
      // White description text followed by a bold blue app-settings label, rendered as HTML into
      // the link view.
      link.font()
          .color(Color.WHITE)
          .text(context.getString(R.string.lbl_turn_off_feature_description))
          .close()
          .append(" ");

      link.b()
          .font()
          .color(Color.parseColor("#42A8D0"))
          .text(context.getString(R.string.lbl_app_settings))
          .close();
      // The Html.fromHtml overload that takes flags exists from API 24; older releases use the
      // single-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        tvLinkToAppSettings.setText(Html.fromHtml(link.toString(), Html.FROM_HTML_MODE_LEGACY));
      } else {
        tvLinkToAppSettings.setText(Html.fromHtml(link.toString()));
      }

      this.dialog = new Dialog(this.context);
      this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Back press and outside taps do not close the card; only its own buttons and clicks do.
      this.dialog.setCancelable(false);

      this.dialog.setContentView(view);
      // A Service context has no activity window token, so the window is typed as a system alert;
      // this type needs the system-alert-window permission.
      this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

      // The listener gets every dismissal, including those triggered from populateContent.
      this.dialog.setOnDismissListener(onDismissListener);

      // Current window attributes are copied so only size and position change: full width, height
      // fitted to content, centred.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(this.dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;
      this.dialog.getWindow().setAttributes(lp);

      // Content is filled after show, so populateContent can dismiss the dialog when there is
      // nothing to show.
      this.dialog.show();

      populateContent();

      // Row visibility follows the same canShowDescription rule that picks the content height, so
      // the row and the reserved space match.
      if (WeatherNewsHelper.canShowDescription(this.context)) {
        llTurnOffFeature.setVisibility(View.VISIBLE);
      } else {
        llTurnOffFeature.setVisibility(View.GONE);
      }

      WeatherNewsHelper.incrementTurnOffCount(this.context);
      WeatherNewsHelper.markShownToday(this.context);
    } catch (Exception e) {
      // Exceptions here are logged, not rethrown.
      DebugLog.loge(e);
    }
  }

  public void release() {
    // Null if show failed before binding.
    if (unbinder != null) {
      unbinder.unbind();
    }
  }

  /**
   * Show ads
   *
   * @param adView ads content
   */
  public void showAd(AdView adView) {
    // Null means there is no banner, and the layout and height stay unchanged.
    if (adView != null) {
      AdHelper.attachAdView(llAdsWeatherNews, adView);

      // Adjust height
      setBackgroundHeight(adHeightDp);
    }

  }

  /**
   * Adjust background height: content height plus the given extra height in dp
   */
  public void setBackgroundHeight(int plusHeight) {
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();

    // Same content-height rule as updateLayoutSizes, so the background image covers the content
    // plus the extra area.
    int realContentHeightDp = WeatherNewsHelper.canShowDescription(context) ? contentHeightDp : contentHeightCompactDp;
    layoutParams.height = UtilsLib.convertDPtoPixel(context, realContentHeightDp + plusHeight);

    ivBackgroundWeatherNews.setLayoutParams(layoutParams);
  }

  /**
   * Handle layout sizes
   */
  private void updateLayoutSizes() {
    int realContentHeightDp = WeatherNewsHelper.canShowDescription(context) ? contentHeightDp : contentHeightCompactDp;

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
    layoutParams.height = UtilsLib.convertDPtoPixel(context, realContentHeightDp);
    llContentNews.setLayoutParams(layoutParams);

    layoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
    layoutParams.width = UtilsLib.convertDPtoPixel(context, containerWidthDp);
    containerWeatherNews.setLayoutParams(layoutParams);
  }

  public void populateContent() {
    // The card stays hidden until the data is read, so a failure never shows a half-filled card.
    containerWeatherNews.setVisibility(View.GONE);

    // Update layout height
    updateLayoutSizes();

    // Re-reads the first saved address and its cache instead of taking data from the caller.
    List<Address> addressList = ApplicationModules.getAddressList(context);
    if (addressList == null || addressList.isEmpty()) {
      dismissDialog();
      return;
    }

    try {
      currentAddress = addressList.get(0);
      String address = currentAddress.getGeometry().getLocation().getLat()
          + "," + currentAddress.getGeometry().getLocation().getLng();
      weatherEntity = ApplicationModules.getInstants().getWeatherData(context, address);

      // A missing cache entry or an empty daily list throws here and reaches the catch, which
      // dismisses the dialog.
      currently = weatherEntity.getCurrently();
      DataDay dataDay = weatherEntity.getDaily().getData().get(0);

      containerWeatherNews.setVisibility(View.VISIBLE);

      try {
        // The offset is hours as text, e.g. "5.5" gives 5.5 × 3600000 = 19800000 ms; a non-numeric
        // value keeps the previous offset.
        timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000f);
      } catch (NumberFormatException ex) {

      }

      // The offset is then replaced, by the device zone for the device's own location or by the
      // location's named zone otherwise, each adding daylight saving when it is in effect now;
      // e.g. a +1 h zone during a 1 h daylight period gives 7200000 ms.
      if (currentAddress.isCurrentAddress) {
        int timeOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
          timeOffset += TimeZone.getDefault().getDSTSavings();
        }

        if (timeZoneOffset != timeOffset) {
          timeZoneOffset = timeOffset;
        }
      } else {
        // TimeZone.getTimeZone returns GMT for an unrecognised id, giving an offset of 0.
        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
        int timeOffset = timeZone.getRawOffset();
        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
          timeOffset += timeZone.getDSTSavings();
        }

        if (timeZoneOffset != timeOffset) {
          timeZoneOffset = timeOffset;
        }
      }

      int summaryIcon = WeatherFormatter.getWeatherIcon(currently.getIcon());
      // Humid summaries override the icon chosen from the icon code.
      if (currently.getSummary().contains("Humid")) {
        summaryIcon = R.drawable.humidity;
      }

      ivBackgroundWeatherNews.setImageResource(BackgroundResolver.resolveBackground(currently.getIcon()));
      ivSummary.setImageResource(summaryIcon);

      tvDate.setText(DateFormatter.formatDateWithWeekday(context, timeZoneOffset));
      tvHour.setText(DateFormatter.formatNowWithPattern(timeZoneOffset, "HH:mm"));
      // Left empty in 24-hour mode; in 12-hour mode the hour uses hh:mm and this label holds the
      // AM/PM marker.
      tvHourType.setText("");

      if (WeatherFormatter.is12HourFormat(context)) {
        tvHour.setText(DateFormatter.formatNowWithPattern(timeZoneOffset, "hh:mm"));
        tvHourType.setText(DateFormatter.formatNowWithPattern(timeZoneOffset, "a"));
      }

      tvSummary.setText(WeatherFormatter.translateSummary(currently.getSummary(), context));
      tvAddressName.setText(currentAddress.getFormatted_address());

      // Stored temperatures are shown rounded as they are when Fahrenheit is chosen, and go
      // through toCelsius first otherwise.
      if (WeatherFormatter.isFahrenheit(context)) {
        tvTemperature.setText(Math.round(currently.getTemperature()) + "");
        tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
        tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
        tvTypeTemperature.setText("F");
      } else {
        tvTemperature.setText(WeatherFormatter.formatTemperature(Math.round(WeatherFormatter.toCelsius(currently.getTemperature()))));
        tvMinTemperature.setText(Math.round(WeatherFormatter.toCelsius(dataDay.getTemperatureMin())) + "");
        tvMaxTemperature.setText(Math.round(WeatherFormatter.toCelsius(dataDay.getTemperatureMax())) + "");
        tvTypeTemperature.setText("C");
      }

      String windSpeed = WeatherFormatter.formatWindSpeed(context, currently.getWindSpeed());
      String windDirection = WeatherFormatter.getWindDirection(currently.getWindBearing(), context);
      tvWind.setText(windSpeed + ", " + windDirection);

      StringBuilder precipProbabilityBuilder = new StringBuilder();

      // Type Rain with probability "0.5" gives "(Rain) 50%"; without a type the leading space is
      // trimmed, giving "50%".
      if (!WeatherFormatter.isPrecipTypeEmpty(context, currently.getPrecipType())) {
        precipProbabilityBuilder.append("(");
        precipProbabilityBuilder.append(WeatherFormatter.getPrecipTypeLabel(context, currently.getPrecipType()));
        precipProbabilityBuilder.append(")");
      }

      try {
        precipProbabilityBuilder.append(" ");
        // A null probability counts as "0"; an unparseable one appends 0 instead.
        precipProbabilityBuilder.append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        precipProbabilityBuilder.append(" 0");
      }
      precipProbabilityBuilder.append("%");
      tvRainProbability.setText(precipProbabilityBuilder.toString().trim());

    } catch (Exception e) {
      // A missing field or conversion error closes the card instead of showing partial data.
      dismissDialog();
      ThrowableExtension.printStackTrace(e);
    }

  }

  /**
   * Stop lock screen service
   */
  private void stopLockScreen() {
    // Stops the lock-screen service only if it is running; a failure to stop is logged.
    if (WeatherFormatter.isServiceRunning(context, com.mivaro.weather.live.service.LockScreen.class)) {
      try {
        context.stopService(new Intent(context, com.mivaro.weather.live.service.LockScreen.class));
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      }
    }
  }

  private void dismissDialog() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      // Cleared so that isShowing reports false and later dismiss calls do nothing.
      dialog = null;
    }
  }

  /**
   * Open main activity
   */
  private void openMainScreen() {
    stopLockScreen();

    // MainActivity starts only when the app is not in the foreground; NEW_TASK is required because
    // the context is not an activity in this flow.
    if (!BaseApplication.isForeground()) {
      Intent homeIntent = new Intent(context, MainActivity.class);
      homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(homeIntent);
    }

  }

  @OnClick(R.id.iv_background_weather_news)
  void onClickContainer() {
    // Try to open main screen
    clickCount++;
    // Tap 1 only returns; tap 2 and later open the main screen and close the card.
    if (clickCount < 2) {
      return;
    }

    openMainScreen();
    dismissDialog();
  }

  @OnClick(R.id.tv_link_app_settings)
  void onOpenAppSettings() {
    stopLockScreen();
    dismissDialog();

    if (!BaseApplication.isForeground()) {
      Intent homeIntent = new Intent(context, MainActivity.class);
      // The extra marks this launch as a request to open the app settings.
      homeIntent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
      homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(homeIntent);
    }
  }

  @OnClick(R.id.btn_more_details)
  void onMoreDetails() {
    // Same result as the second background tap, without the tap count.
    openMainScreen();
    dismissDialog();
  }

  public boolean isShowing() {
    return this.dialog != null && this.dialog.isShowing();
  }

  @OnClick(R.id.btn_got_it)
  void onGotIt() {
    // Only closes the card; the dismiss listener does the cleanup.
    dismissDialog();
  }
}
