/*
 * Binds forecast rows for a ListView from one of two lists, chosen by type. Daily rows show
 * weekday, date, high / low, summary, rain chance and wind; hourly rows show the clock time and a
 * single temperature instead. Day names use the time-zone id, while hourly times use the
 * millisecond offset, both after turning the model's seconds into milliseconds. Each bind resets
 * the row's click listener, so a recycled row opens its current item in the shared
 * WeatherDetailDialog, with the moon phase set through setMoonPhase.
 */
package com.mivaro.weather.live.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.fragments.WeatherDetailDialog;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.weather.WeatherAdsHolder;

import java.util.ArrayList;

/**
 * List adapter of the more-hours and more-days screens: one row per DataHour (TYPE_HOURLY) or
 * DataDay (TYPE_DAILY) in the chosen units; a tap opens the row's detail popup.
 */
public class WeatherListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Object> hourlyItems;
    private ArrayList<Object> dailyItems;
    private String timeZone;
    private int offset;
    private int type;
    /**
     * The unit flag is fixed at construction, so the adapter must be rebuilt to follow a units
     * change.
     */
    private boolean fahrenheit;
    private boolean twelveHour;
    private String moonPhase;
    /**
     * One dialog serves every row.
     */
    private WeatherDetailDialog detailDialog = new WeatherDetailDialog();

    /**
     * offset is the place's UTC offset in milliseconds; the list not of the given type may be
     * null.
     */
    public WeatherListAdapter(Context context, ArrayList<Object> hourlyItems, ArrayList<Object> dailyItems,
                              String timeZone, int offset, int type, boolean fahrenheit, boolean twelveHour) {
        this.context = context;
        this.hourlyItems = hourlyItems;
        this.dailyItems = dailyItems;
        this.timeZone = timeZone;
        this.offset = offset;
        this.type = type;
        this.fahrenheit = fahrenheit;
        this.twelveHour = twelveHour;
    }

    /**
     * The numeric moon phase the hour popup shows, since hours carry none of their own.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    /**
     * Any type other than TYPE_DAILY reads the hourly list, so that list must then be non-null.
     */
    private ArrayList<Object> items() {
        return type == WeatherAdsHolder.TYPE_DAILY ? dailyItems : hourlyItems;
    }

    @Override
    public int getCount() {
        return items().size();
    }

    @Override
    public Object getItem(int position) {
        return items().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder holder;
        // A new row inflates its views and caches them in a RowViewHolder; a recycled row takes
        // them back from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_weather_list, parent, false);
            holder = new RowViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_item_time);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_item_date);
            holder.summaryIcon = (ImageView) convertView.findViewById(R.id.iv_item_summary);
            holder.temperatureText = (TextView) convertView.findViewById(R.id.tv_item_temperature);
            holder.summaryText = (TextView) convertView.findViewById(R.id.tv_item_summary);
            holder.rainText = (TextView) convertView.findViewById(R.id.tv_item_rain);
            holder.windText = (TextView) convertView.findViewById(R.id.tv_item_wind);
            convertView.setTag(holder);
        } else {
            holder = (RowViewHolder) convertView.getTag();
        }
        if (type == WeatherAdsHolder.TYPE_DAILY) {
            final DataDay day = (DataDay) getItem(position);
            // Day times are in seconds; the weekday and date are those at the place.
            holder.timeText.setText(WeatherFormatter.formatDayName(day.getTime() * 1000L, timeZone, "EEEE"));
            holder.dateText.setText(DateFormatter.formatDateInTimeZone(context, day.getTime() * 1000L, timeZone));
            holder.summaryIcon.setImageResource(WeatherFormatter.getWeatherIcon(day.getSummary(), day.getIcon()));
            // High comes before low, each rounded in the chosen unit: with Fahrenheit on, max 75.4
            // and min 58.6 give "75° / 59°".
            holder.temperatureText.setText(temperature(day.getTemperatureMax()) + " / " + temperature(day.getTemperatureMin()));
            holder.summaryText.setText(WeatherFormatter.translateSummary(day.getSummary(), context));
            holder.rainText.setText(rainChance(day.getPrecipProbability()));
            holder.windText.setText(WeatherFormatter.formatWindSpeed(context, day.getWindSpeed()));
            // The listener is set on every bind, not only at inflation, so a recycled row opens
            // the item it now shows; the day is passed with no hour.
            convertView.setOnClickListener(v -> detailDialog.showHourlyItemDialog(context, day, null, offset, "EEEEMMMMd", moonPhase));
        } else {
            final DataHour hour = (DataHour) getItem(position);
            // Hours are placed by the fixed offset rather than the zone id; with twelveHour, 14:05
            // reads "02:05 PM" in an English locale.
            holder.timeText.setText(DateFormatter.formatWithPattern(hour.getTime() * 1000L, offset, twelveHour ? "hh:mm a" : "HH:mm"));
            holder.dateText.setText(DateFormatter.formatLocalizedDate(hour.getTime() * 1000L, offset, context));
            holder.summaryIcon.setImageResource(WeatherFormatter.getWeatherIcon(hour.getSummary(), hour.getIcon()));
            holder.temperatureText.setText(temperature(hour.getTemperature()));
            holder.summaryText.setText(WeatherFormatter.translateSummary(hour.getSummary(), context));
            holder.rainText.setText(rainChance(hour.getPrecipProbability()));
            holder.windText.setText(WeatherFormatter.formatWindSpeed(context, hour.getWindSpeed()));
            // Here the day argument is null and the hour is passed; moonPhase stays null until
            // setMoonPhase is called.
            convertView.setOnClickListener(v -> detailDialog.showHourlyItemDialog(context, null, hour, offset, "EEEEMMMMd", moonPhase));
        }
        return convertView;
    }

    /**
     * The server's °F, or °C when Fahrenheit is off.
     */
    private String temperature(double fahrenheitValue) {
        // Math.round gives a whole number, so 71.5 shows as "72°".
        return Math.round(fahrenheit ? fahrenheitValue : WeatherFormatter.toCelsius(fahrenheitValue)) + "°";
    }

    /**
     * A probability fraction such as "0.58" as "58%"; a missing or unreadable one as "0%".
     */
    private String rainChance(String probability) {
        try {
            // The cast truncates rather than rounds, so "0.129" shows as "12%"; "1" shows as
            // "100%".
            return (int) (Float.parseFloat(probability == null ? "0" : probability) * 100) + "%";
        } catch (NumberFormatException e) {
            return "0%";
        }
    }

    /**
     * Holds the row's views so a recycled row skips the findViewById lookups.
     */
    private static class RowViewHolder {
        TextView timeText;
        TextView dateText;
        ImageView summaryIcon;
        TextView temperatureText;
        TextView summaryText;
        TextView rainText;
        TextView windText;
    }
}
