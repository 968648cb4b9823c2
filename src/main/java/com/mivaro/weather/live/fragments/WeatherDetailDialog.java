/*
 * Builds and shows three full-width pop-up dialogs of weather details: current conditions with the
 * day's range, extended current conditions with the first day's sun and moon data, and a single
 * day or hour picked by the caller. Each show method inflates its own layout the first time it
 * runs and caches the root and child views in fields. Every later call refills those same views
 * and places the root in a new Dialog. Each displayed value is read from a model, converted to the
 * unit chosen in stored preferences through WeatherFormatter, rounded, and given a localized unit
 * label. The temperature unit and clock style come from the two preference helpers at the end,
 * while wind, pressure and precipitation units are read from SharedPreference on every call, so a
 * changed setting shows up the next time a dialog opens.
 */
package com.mivaro.weather.live.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.Precipitation;
import com.mivaro.weather.live.models.Pressure;
import com.mivaro.weather.live.models.WindSpeed;
import com.mivaro.weather.live.models.weather.Currently;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * One instance holds three independent view caches, so a caller that keeps the instance reuses the
 * inflated layouts across many dialogs; apart from those views, no model data is kept between
 * calls.
 */
public class WeatherDetailDialog {
    /**
     * View cache for showWeatherDetailDialog, filled together the first time detailView is null
     * and reused unchanged by every later call of that method.
     */
    private View detailView; private TextView detailHumidityText; private TextView detailChanceOfRainText; private TextView detailPrecipitationText; private TextView detailWillHomeText; private TextView detailSunriseText; private TextView detailDewPointText; private TextView detailCloudCoverText; private TextView detailUvIndexText; private TextView detailPressureText; private TextView detailSunsetText; private TextView detailMoonPhasesText; private ImageView detailWeatherImage; private ImageView detailMoonPhaseImage; private ImageView detailCloseImage;
    /**
     * View cache for showCurrentlyDialog, looked up once when currentlyView is first inflated; the
     * lookups are not repeated, so each later call only sets text and images.
     */
    private View currentlyView; private TextView currentlyDateText; private TextView currentlyHourText; private TextView currentlyTemperatureText; private TextView currentlyTemperatureUnitText; private TextView currentlyMaxTemperatureText; private TextView currentlyMinTemperatureText; private TextView currentlyWindText; private TextView currentlyRainProbabilityText; private TextView currentlySummaryText; private ImageView currentlySummaryImage; private ImageView currentlyCloseImage; private View currentlyContainerView;
    /**
     * View cache for showHourlyItemDialog; the same views serve both a day and an hour, which is
     * why each branch there sets the visibility of the day-only and hour-only parts on every call.
     */
    private View itemView; TextView itemSummaryText; TextView itemDateText; TextView itemDayText; TextView itemTimeText; TextView itemTypeTemperatureText; TextView itemTemperatureText; TextView itemMinTemperatureText; TextView itemMaxTemperatureText; TextView itemHumidityText; TextView itemChanceOfRainText; TextView itemPrecipitationText; TextView itemWindSpeedText; TextView itemWindDirectionText; TextView itemWindChillText; TextView itemDewPointText; TextView itemCloudCoverText; TextView itemPressureText; TextView itemOzoneText; TextView itemUvIndexText; ImageView itemWeatherImage; TextView itemSunriseText; TextView itemSunsetText; TextView itemMoonPhasesText; LinearLayout itemTemperatureLayout; LinearLayout itemMinMaxTemperatureLayout; View itemCloseView;
    /**
     * Nothing is inflated here; each show method inflates lazily from the Context it receives, so
     * the first call of each method decides which Context inflated that layout.
     */
    public WeatherDetailDialog() {
    }

    /**
     * Shows the current temperature with the day's minimum and maximum, a summary icon and text,
     * date and hour, chance of rain, and wind speed with direction. Minimum and maximum come from
     * dataDay, not from currently. index is only passed through to DateFormatter. Any exception
     * inside the try, such as a null summary or null dataDay, is printed and the dialog is then
     * not shown. The lint check on concatenated text is suppressed because most texts are built
     * with string concatenation.
     */
    @SuppressLint("SetTextI18n")
    public void showCurrentlyDialog(Context context, Currently currently, int index, DataDay dataDay) {
        if (currentlyView == null) {
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            currentlyDateText = currentlyView.findViewById(R.id.tvDate);
            currentlyHourText = currentlyView.findViewById(R.id.tvHour);
            currentlyTemperatureText = currentlyView.findViewById(R.id.tvTemperature);
            currentlyTemperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
            currentlyMaxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            currentlyMinTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            currentlyRainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            currentlyWindText = currentlyView.findViewById(R.id.tvWind);
            currentlySummaryText = currentlyView.findViewById(R.id.tvSummary);
            currentlySummaryImage = currentlyView.findViewById(R.id.iv_summary);
            currentlyCloseImage = currentlyView.findViewById(R.id.iv_close_dialog);
            currentlyContainerView = currentlyView.findViewById(R.id.rl_dialog_container);
        }
        try {
            // A view can have only one parent, and the cached root may still sit in the content
            // frame of a dialog from an earlier call; calling setContentView with it still
            // attached would throw IllegalStateException, so the old parent is emptied first.
            if (currentlyView.getParent() != null) {
                ((ViewGroup)currentlyView.getParent()).removeAllViews();
            }
            // The icon normally follows the model's icon code, but any summary containing "Humid"
            // replaces it with the humidity drawable; the check is case-sensitive and runs on the
            // untranslated summary.
            int drawableId = WeatherFormatter.getWeatherIcon(currently.getIcon());
            if (currently.getSummary().contains("Humid")) {
                drawableId = R.drawable.humidity;
            }
            currentlySummaryImage.setImageResource(drawableId);
            // Model times are in seconds; multiplying by 1000L turns them into epoch milliseconds
            // in long arithmetic before DateFormatter formats them.
            currentlyDateText.setText(DateFormatter.formatWithPattern(currently.getTime()* 1000L, index, "EEE.MM/dd/yyyy"));
            currentlyHourText.setText(DateFormatter.formatWithPattern(currently.getTime()* 1000L, index, "HH:mm"));
            currentlySummaryText.setText(WeatherFormatter.translateSummary(currently.getSummary(), context));
            long temperature;
            // Model temperatures are shown unchanged when Fahrenheit is chosen and passed through
            // toCelsius otherwise, so the models carry Fahrenheit values; Math.round then gives a
            // whole number, e.g. 71.6 shows as 72 with unit F.
            if (isFahrenheit(context)) {
                currentlyTemperatureText.setText("" + Math.round(currently.getTemperature()));
                currentlyMinTemperatureText.setText("" + Math.round(dataDay.getTemperatureMin()));
                currentlyMaxTemperatureText.setText("" + Math.round(dataDay.getTemperatureMax()));
                currentlyTemperatureUnitText.setText("F");
            } else {
                temperature = Math.round(WeatherFormatter.toCelsius(currently.getTemperature()));
                if ((temperature < 10) & (Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) > 0)) {
                    currentlyTemperatureText.setText("" + Math.round(WeatherFormatter.toCelsius(currently.getTemperature())));
                } else {
                    currentlyTemperatureText.setText("" + Math.round(WeatherFormatter.toCelsius(currently.getTemperature())));
                }
                // The day's range is converted the same way as the current value, so all three
                // numbers share the unit letter set just below.
                currentlyMinTemperatureText.setText("" + Math.round(WeatherFormatter.toCelsius(dataDay.getTemperatureMin())));
                currentlyMaxTemperatureText.setText("" + Math.round(WeatherFormatter.toCelsius(dataDay.getTemperatureMax())));
                currentlyTemperatureUnitText.setText("C");
            }

            // Builds the chance-of-rain text as an optional "(label)", a space, the probability as
            // a whole percent, then "%"; the final trim drops the leading space when no label was
            // added, e.g. no type and "0.5" gives " 50%", shown as "50%".
            StringBuilder string = new StringBuilder();
            // No empty "()" when there is no precipitation type, as on the home page.
            if (!WeatherFormatter.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                string.append("(");
                string.append(WeatherFormatter.getPrecipTypeLabel(context, currently.getPrecipType()));
                string.append(")");
            }
            try {
                string.append(" ");
                String  precipProbability;
                // The probability is held as a string; null is treated as "0", so a missing value
                // reads 0%.
                if (currently.getPrecipProbability() == null){
                    precipProbability = "0";
                }else {
                    precipProbability = currently.getPrecipProbability();
                }
                // The cast truncates the scaled float instead of rounding it, so the shown percent
                // never exceeds the scaled value.
                string.append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                // An unparseable string lands here after the space was already appended, so the
                // text still ends with 0%; with a label it reads "(label)  0%" with two spaces,
                // since trim only removes outer spaces.
                string.append(" 0");
            }
            string.append("%");
            currentlyRainProbabilityText.setText(string.toString().trim());

            StringBuilder stringBuilder = new StringBuilder();
            // The unit is read with a km/h default, so an unset preference shows km/h; each
            // else-if reads the preference again with the same default, and any stored value that
            // matches none of Kmh, Ms, Knot or Fts falls through to the last branch.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherFormatter.toKmh(currently.getWindSpeed()))));
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.distance_km));
            }  else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherFormatter.toMetersPerSecond(currently.getWindSpeed()))));
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherFormatter.toKnots(currently.getWindSpeed()))));
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherFormatter.toFeetPerSecond(currently.getWindSpeed()))));
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.distance_fts));
            } else {
                // The fallback shows the model speed without conversion, labelled with
                // distance_mi.
                stringBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())));
                stringBuilder.append(" ");
                stringBuilder.append(context.getString(R.string.distance_mi));
            }
            // The wind text shows the speed built above and the direction from the bearing.
            currentlyWindText.setText(stringBuilder + " " + WeatherFormatter.getWindDirection(currently.getWindBearing(), context));
            // A new Dialog is created per call while its content view is reused; FEATURE_NO_TITLE
            // has to be requested before setContentView, since Android rejects a feature request
            // once content has been added.
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentlyView);
            dialog.show();
            // The attributes must be changed after show(), because the window's layout params are
            // only final then. The dialog spans the screen width and fits its content height.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Starting from a copy of the window's current attributes means only width, height and
            // gravity change and every other window setting is kept.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            // The close image is the same cached view on every call, so this replaces the previous
            // listener; the new one captures this call's dialog, and close therefore dismisses the
            // most recently shown dialog, logging any failure instead of throwing.
            currentlyCloseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                        return;
                    }
                }
            });
        } catch (Exception e) {
            // Any failure in the try is printed here; if it happens before show(), no dialog
            // appears and the caller is not told.
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * Shows extended conditions of currently: cloud cover, humidity, dew point, apparent
     * temperature, precipitation intensity, pressure, UV index and chance of rain, plus sunrise,
     * sunset and moon phase from the first entry of the entity's daily data. That daily list must
     * hold at least one entry and its moon phase must be a numeric string; otherwise the exception
     * is logged by the outer catch and no dialog is shown. Earlier views are still filled up to
     * the failing step, and they keep those values for the next call.
     */
    @SuppressLint("SetTextI18n")
    public void showWeatherDetailDialog(Context context, WeatherEntity weatherEntity, Currently currently, int index) {
        int drawableId;
        if (detailView == null) {
            detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            detailHumidityText = detailView.findViewById(R.id.tvHumidity);
            detailChanceOfRainText = detailView.findViewById(R.id.tv_chance_of_rain);
            detailPrecipitationText = detailView.findViewById(R.id.tvPrecipitation);
            detailWillHomeText = detailView.findViewById(R.id.tvWillHome);
            detailSunriseText = detailView.findViewById(R.id.tvSunrise);
            detailDewPointText = detailView.findViewById(R.id.tvDewPoint);
            detailCloudCoverText = detailView.findViewById(R.id.tvCloudCover);
            detailUvIndexText = detailView.findViewById(R.id.tv_uv_index);
            detailPressureText = detailView.findViewById(R.id.tvPressure);
            detailSunsetText = detailView.findViewById(R.id.tvSunset);
            detailMoonPhasesText = detailView.findViewById(R.id.tv_moon_phases);
            detailWeatherImage = detailView.findViewById(R.id.ivWeatherHome);
            detailMoonPhaseImage = detailView.findViewById(R.id.iv_moon_phases);
            detailCloseImage = detailView.findViewById(R.id.iv_close_dialog);
        }
        try {
            // The same detach as in showCurrentlyDialog, needed before the cached root can become
            // the content of the new dialog.
            if (detailView.getParent() != null) {
                ((ViewGroup)detailView.getParent()).removeAllViews();
            }
            drawableId = WeatherFormatter.getWeatherIcon(currently.getIcon());
            if ( currently.getSummary().contains("Humid")) {
                drawableId = R.drawable.humidity;
            }
            // Cloud cover and humidity are fractions, scaled by 100 and rounded, e.g. 0.734
            // becomes "73%".
            detailCloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
            detailWeatherImage.setImageResource(drawableId);
            detailHumidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");
            if (isFahrenheit(context)) {
                detailDewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                // Apparent temperature goes to the tvWillHome view and follows the same unit rule
                // as the dew point above it.
                detailWillHomeText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                detailDewPointText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(currently.getDewPoint()))));
                detailWillHomeText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(currently.getApparentTemperature()))));
            }
            // The pattern keeps at least one integer digit and up to six fraction digits and drops
            // trailing zeros, e.g. 0.0123 gives "0.0123", 2.0 gives "2" and 0.1234567 gives
            // "0.123457".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            double precipIntensity;
            // Only a stored value equal to the mm name, which is also the default, converts
            // through toMillimeter; any other value shows the raw intensity labelled in inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipIntensity = WeatherFormatter.toMillimeter(currently.getPrecipIntensity());
                detailPrecipitationText.setText(decimalFormat.format(precipIntensity) + " " + context.getString(R.string.unit_mm));
            } else {
                detailPrecipitationText.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            // Pressure defaults to mbar; mmHg and inHg are converted, while hPa and the mbar
            // fallback both show the raw model value and differ only in their label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(WeatherFormatter.toMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(WeatherFormatter.toInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                detailPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                detailPressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }

            String uvLevel;
            // The cast truncates, so a UV index of 5.8 shows the digit 5, while getUvIndexLevel
            // receives the unrounded 5.8 to pick the level text.
            int uvIndex = (int) currently.getUvIndex();
            uvLevel = WeatherFormatter.getUvIndexLevel(context, currently.getUvIndex());
            detailUvIndexText.setText(uvIndex + " (" + uvLevel + ")");
            // Same chance-of-rain text as in showCurrentlyDialog: the label only when the type is
            // not empty, then the truncated percent.
            StringBuilder string = new StringBuilder();
            if (!WeatherFormatter.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                string.append("(");
                string.append(WeatherFormatter.getPrecipTypeLabel(context, currently.getPrecipType()));
                string.append(")");
            }
            try {
                string.append(" ");
                String  precipProbability;
                if (currently.getPrecipProbability() == null){
                    precipProbability = "0";
                }else {
                    precipProbability = currently.getPrecipProbability();
                }
                string.append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                string.append(" 0");
            }

            string.append("%");
            detailChanceOfRainText.setText(string.toString().trim());

            // An unset or non-true preference gives the 24-hour "HH:mm" pattern; otherwise "hh:mm
            // a" adds the AM/PM marker.
            if (!is12HourFormat(context)) {
                // Sunrise and sunset come from day 0 of the daily list, in seconds, converted to
                // milliseconds like the other times.
                detailSunriseText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, index, "HH:mm"));
                detailSunsetText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, index, "HH:mm"));
            } else {
                detailSunriseText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, index, "hh:mm a"));
                detailSunsetText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, index, "hh:mm a"));
            }

            // The moon phase is stored as a string and parsed to a double separately for the name
            // and for the icon.
            detailMoonPhasesText.setText(WeatherFormatter.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            detailMoonPhaseImage.setImageResource(WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // Same window setup as showCurrentlyDialog: no title, then full width, content height
            // and centered once shown.
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(detailView);
            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
            // Replaces the previous close listener so that close dismisses this call's dialog.
            detailCloseImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        DebugLog.loge(e);
                        return;
                    }
                }
            });
        } catch (Exception e) {
            // Failures here are logged through DebugLog, while showCurrentlyDialog prints its
            // stack trace instead.
            DebugLog.loge(e);
        }
    }

    /**
     * Fills one shared layout for either a day or an hour. A non-null dataDay wins and dataHour is
     * used only when dataDay is null; when both are null only the icon is set and every text keeps
     * what the previous call left. skeleton is used only for the day's date and moonPhases only
     * for an hour, which takes its phase from the caller. No try surrounds this method, so a null
     * field, an unparseable moon phase or a formatter error reaches the caller and no dialog is
     * shown.
     */
    @SuppressLint("SetTextI18n")
    public void showHourlyItemDialog(final Context context, final DataDay dataDay, final DataHour dataHour, final int index, String skeleton, String moonPhases) {
        DecimalFormat  decimalFormat;
        int drawableId;
        if (itemView == null) {
            this.itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            this.itemSummaryText = itemView.findViewById(R.id.tv_summary_item);
            this.itemTimeText = itemView.findViewById(R.id.tvTimeHour);
            this.itemDateText = itemView.findViewById(R.id.tvDateHourly);
            this.itemHumidityText = itemView.findViewById(R.id.tvHumidity);
            this.itemChanceOfRainText = itemView.findViewById(R.id.tv_chance_of_rain);
            this.itemPrecipitationText = itemView.findViewById(R.id.tvPrecipitation);
            this.itemWindSpeedText = itemView.findViewById(R.id.tvWidSpeed);
            this.itemWindChillText = itemView.findViewById(R.id.tvWillChill);
            this.itemDewPointText = itemView.findViewById(R.id.tvDewPoint);
            this.itemCloudCoverText = itemView.findViewById(R.id.tvCloudCover);
            this.itemPressureText = itemView.findViewById(R.id.tvPressure);
            this.itemWeatherImage = itemView.findViewById(R.id.ivWeather);
            this.itemTemperatureText = itemView.findViewById(R.id.tvTemperature);
            this.itemMinTemperatureText = itemView.findViewById(R.id.tvMinTemperature);
            this.itemMaxTemperatureText = itemView.findViewById(R.id.tvMaxTemperature);
            this.itemWindDirectionText = itemView.findViewById(R.id.tvWindDrect);
            this.itemDayText = itemView.findViewById(R.id.tvDay);
            this.itemTypeTemperatureText = itemView.findViewById(R.id.tvTypeTemperature);
            this.itemTemperatureLayout = itemView.findViewById(R.id.llTemperature);
            this.itemMinMaxTemperatureLayout = itemView.findViewById(R.id.llMinMaxTemperature);
            this.itemOzoneText = itemView.findViewById(R.id.tv_ozone);
            this.itemUvIndexText = itemView.findViewById(R.id.tv_uv_index);
            this.itemSunriseText = itemView.findViewById(R.id.tv_sunrise);
            this.itemSunsetText = itemView.findViewById(R.id.tv_sunset);
            this.itemMoonPhasesText = itemView.findViewById(R.id.tv_moon_phases);
            this.itemCloseView = itemView.findViewById(R.id.iv_close_dialog);
        }
        // Five fraction digits here, one fewer than in showWeatherDetailDialog, e.g. 0.1234567
        // gives "0.12346".
        decimalFormat = new DecimalFormat("#0.#####");
        if (dataDay != null) {
            // Day mode shows sunrise, sunset, the day label and the min/max row and hides the
            // single-temperature row; the hour branch reverses each of these, so every call resets
            // visibility for whichever mode ran before.
            itemView.findViewById(R.id.ll_sunrise).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.ll_sunset).setVisibility(View.VISIBLE);
            itemDayText.setVisibility(View.VISIBLE);
            itemTemperatureLayout.setVisibility(View.GONE);
            itemMinMaxTemperatureLayout.setVisibility(View.VISIBLE);

            if (isFahrenheit(context)) {
                // For a day, the tvWillChill view gets the maximum apparent temperature, converted
                // like the other temperatures.
                itemWindChillText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                itemWindChillText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(dataDay.getApparentTemperatureMax()))));
                itemDewPointText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(dataDay.getDewPoint()))));
                itemMaxTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(dataDay.getTemperatureMax()))));
                itemMinTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(dataDay.getTemperatureMin()))));
            }
            double precipIntensity;
            // Same precipitation rule as showWeatherDetailDialog: the mm name converts, any other
            // value shows raw inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                precipIntensity = WeatherFormatter.toMillimeter(dataDay.getPrecipIntensity());
                itemPrecipitationText.setText(decimalFormat.format(precipIntensity) + " " + context.getString(R.string.unit_mm));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.toMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.toInHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            // Same unit choice as showCurrentlyDialog, with the rounded number and the label
            // joined directly into one string.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toMetersPerSecond(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toKnots(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toFeetPerSecond(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            int uvIndex;
            String uvLevel;
            // The cast truncates the UV index for display while the level text is picked from the
            // unrounded value.
            uvIndex = (int) dataDay.getUvIndex();
            uvLevel = WeatherFormatter.getUvIndexLevel(context, dataDay.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + uvLevel + ")");
            // Day cloud cover and humidity put a space before "%", e.g. 0.5 becomes "50 %".
            itemCloudCoverText.setText(Math.round(dataDay.getCloudCover() * 100.0) + " %");

            // formatDayDate gets the raw seconds plus the skeleton, while the time line below
            // converts to milliseconds and uses the pattern from getTimePattern.
            String dayDate = WeatherFormatter.formatDayDate(dataDay.getTime(), skeleton, context);
            itemSummaryText.setText(WeatherFormatter.translateSummary(dataDay.getSummary(), context));
            // The day label stays visible but is emptied, so no text from an earlier call remains
            // in it.
            itemDayText.setText("");
            itemDateText.setText(dayDate);
            itemTimeText.setText(DateFormatter.formatWithPattern(dataDay.getTime()* 1000L, index, WeatherFormatter.getTimePattern(context)));
            itemHumidityText.setText(String.valueOf(Math.round(dataDay.getHumidity() * 100.0)) + " %");
            // The single temperature text is hidden in day mode and made visible again by the hour
            // branch.
            itemTemperatureText.setVisibility(View.GONE);

            if (!is12HourFormat(context)) {
               itemSunriseText.setText(DateFormatter.formatWithPattern(dataDay.getSunriseTime() * 1000L, index, "HH:mm"));
               itemSunsetText.setText(DateFormatter.formatWithPattern(dataDay.getSunsetTime() * 1000L, index, "HH:mm"));
            } else {
               itemSunriseText.setText(DateFormatter.formatWithPattern(dataDay.getSunriseTime() * 1000L, index, "hh:mm a"));
               itemSunsetText.setText(DateFormatter.formatWithPattern(dataDay.getSunsetTime() * 1000L, index, "hh:mm a"));
            }
            itemWindDirectionText.setText(WeatherFormatter.getWindDirection(dataDay.getWindBearing(), context));
            // The day's phase comes from dataDay itself; only the name is shown, as this layout's
            // lookups include no moon image.
            itemMoonPhasesText.setText(WeatherFormatter.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));
            StringBuilder v = new StringBuilder();
            // Same chance-of-rain text as the other dialogs, including the check that skips an
            // empty type label.
            if (!WeatherFormatter.isPrecipTypeEmpty(context, dataDay.getPrecipType())) {
                v.append("(");
                v.append(WeatherFormatter.getPrecipTypeLabel(context, dataDay.getPrecipType()));
                v.append(")");
            }
            try {
                v.append(" ");
                String  precipProbability;
                if (dataDay.getPrecipProbability() == null){
                    precipProbability = "0";
                }else {
                    precipProbability = dataDay.getPrecipProbability();
                }
                v.append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                v.append(" 0");
            }
            v.append("%");
            itemChanceOfRainText.setText(v.toString().trim());
            // Ozone is appended as the model gives it, followed by the Dobson unit label.
            itemOzoneText.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
            // The icon is only chosen here; it is applied after the branches, so all three cases
            // set the same image view.
            drawableId = WeatherFormatter.getWeatherIcon(dataDay.getIcon());
            if (dataDay.getSummary().contains("Humid")) {
                drawableId = R.drawable.humidity;
            }
        } else if (dataHour != null) {
            // Hour mode hides sunrise, sunset and the day label and shows the single temperature
            // with its unit letter instead of the min/max row.
            itemView.findViewById(R.id.ll_sunrise).setVisibility(View.GONE);
            itemView.findViewById(R.id.ll_sunset).setVisibility(View.GONE);
            itemDayText.setVisibility(View.GONE);
            itemTemperatureLayout.setVisibility(View.VISIBLE);
            itemTemperatureText.setVisibility(View.VISIBLE);
            itemMinMaxTemperatureLayout.setVisibility(View.GONE);
            // The hour shows its actual temperature plus the unit letter, and its apparent
            // temperature goes to the tvWillChill view.
            if (isFahrenheit(context)) {
                itemDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                itemWindChillText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTemperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                itemTypeTemperatureText.setText("F");
            } else {
                itemDewPointText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(dataHour.getDewPoint()))));
                itemWindChillText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(dataHour.getApparentTemperature()))));
                itemTemperatureText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(dataHour.getTemperature()))));
                itemTypeTemperatureText.setText("C");
            }

            // Same pressure rule as the day branch: only mmHg and inHg convert, and hPa and mbar
            // show the raw value.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.toMmHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(WeatherFormatter.toInHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                double precipIntensity = WeatherFormatter.toMillimeter(dataHour.getPrecipIntensity());
                itemPrecipitationText.setText(decimalFormat.format(precipIntensity) + " " + context.getString(R.string.unit_mm));
            } else {
                itemPrecipitationText.setText(decimalFormat.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toKmh(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toMetersPerSecond(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toKnots(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeedText.setText(Math.round(WeatherFormatter.toFeetPerSecond(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeedText.setText(Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }
            int uvIndex;
            String uvLevel;
            uvIndex = (int) dataHour.getUvIndex();
            uvLevel = WeatherFormatter.getUvIndexLevel(context, dataHour.getUvIndex());
            itemUvIndexText.setText(uvIndex + " (" + uvLevel + ")");
            // The hour's time follows the 12-hour preference, and the date line uses
            // formatLocalizedDate instead of a fixed pattern.
            if (!is12HourFormat(context)) {
               itemTimeText.setText(DateFormatter.formatWithPattern(dataHour.getTime()* 1000L, index, "HH:mm"));
            } else {
               itemTimeText.setText(DateFormatter.formatWithPattern(dataHour.getTime()* 1000L, index, "hh:mm a"));
            }
            itemSummaryText.setText(WeatherFormatter.translateSummary(dataHour.getSummary(), context));
            itemDateText.setText(DateFormatter.formatLocalizedDate(dataHour.getTime()* 1000L, index, context));
            itemCloudCoverText.setText(String.valueOf(Math.round(dataHour.getCloudCover() * 100.0)) + " %");
            itemHumidityText.setText(String.valueOf(Math.round(dataHour.getHumidity() * 100.0)) + " %");
            itemWindDirectionText.setText(WeatherFormatter.getWindDirection(dataHour.getWindBearing(), context));
            // Hours use the caller's moonPhases string; a non-numeric value throws
            // NumberFormatException out of this method.
            itemMoonPhasesText.setText(WeatherFormatter.getMoonPhaseName(Double.parseDouble(moonPhases), context));
            StringBuilder v = new StringBuilder();
            // Unlike the day branch, the label is always wrapped in parentheses with no
            // isPrecipTypeEmpty check, so this text always starts with "(".
            v.append("(");
            v.append(WeatherFormatter.getPrecipTypeLabel(context, dataHour.getPrecipType()));
            v.append(")");
            try {
                v.append(" ");
                String  precipProbability;
                if (dataHour.getPrecipProbability() == null){
                    precipProbability = "0";
                }else {
                    precipProbability = dataHour.getPrecipProbability();
                }
                v.append((int) (Float.parseFloat(precipProbability) * 100));
            } catch (NumberFormatException e) {
                v.append(" 0");
            }
            v.append("%");
            itemChanceOfRainText.setText(v.toString().trim());
            itemOzoneText.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
            drawableId = WeatherFormatter.getWeatherIcon(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid")) {
                drawableId = R.drawable.humidity;
            }
        } else {
            // With neither a day nor an hour, only this icon changes; the visibility and texts
            // stay as the previous call set them.
            drawableId = R.drawable.ic_cloudy_max;

        }
        // Applies the icon chosen by whichever branch ran; every branch assigns drawableId, so it
        // is always set here.
        itemWeatherImage.setImageResource(drawableId);
        // Detaches the cached root from an earlier dialog before it becomes this dialog's content;
        // filling the views first is fine, since setting text does not need a parent.
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeAllViews();
        }
        // Same window setup as the other two dialogs: no title, then full width, content height
        // and centered once shown.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(itemView);
        dialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        // Replaces the previous listener on the shared close view so that close dismisses this
        // call's dialog, logging any failure.
        itemCloseView.setOnClickListener(v -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
                return;
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; a null, missing or other
     * stored string gives false, so Celsius is the default.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Parsed the same way, so any value other than "true" selects the 24-hour patterns.
     */
    public boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

}
