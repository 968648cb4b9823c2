/*
 * Binds DataDay forecasts to RecyclerView rows from item_day: weekday name, weather icon, max and
 * min temperature, and precipitation chance with an icon from WeatherFormatter.rainIcon. The
 * useFahrenheit flag, fixed at construction, decides whether temperatures are shown as given or
 * passed through WeatherFormatter.toCelsius. When an OnWeatherLoadedListener is supplied, the
 * weekday label is underlined and becomes the tap target, reporting the row position through
 * onDayClicked; without one the label is plain text. onCreateViewHolder and onBindViewHolder
 * delegate to the public create and bind methods.
 */
package com.mivaro.weather.live.chart;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.weather.listeners.OnWeatherErrorListener;
import com.mivaro.weather.live.weather.listeners.OnWeatherLoadedListener;

import java.util.ArrayList;

public class DayAdapter extends RecyclerView.Adapter {
    protected Context context;

    private String timeZone;
    private ArrayList<DataDay> days;
    private boolean useFahrenheit;
    private OnWeatherLoadedListener itemClickListener;
    private OnWeatherErrorListener callbacks;

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public TextView rainProbText;
        public ImageView rainProbIcon;
        public ImageView summaryIcon;
        public RelativeLayout rowLayout;

        public DayViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.tvDayItem);
            minTempText = (TextView) itemView.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView) itemView.findViewById(R.id.tvMaxTemperature);
            rainProbText = (TextView) itemView.findViewById(R.id.tv_rain_probability);
            rainProbIcon = (ImageView) itemView.findViewById(R.id.iv_rain_probability);
            summaryIcon = (ImageView) itemView.findViewById(R.id.ivIconDay);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_day);
        }
    }

    /**
     * The lists are held by reference, and the unit flag and listeners have no setters, so
     * switching units needs a new adapter.
     */
    public DayAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean useFahrenheit, OnWeatherErrorListener callbacks, OnWeatherLoadedListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.useFahrenheit = useFahrenheit;
        this.callbacks = callbacks;
        this.itemClickListener = itemClickListener;
    }

    public DayViewHolder createDayViewHolder(ViewGroup parent, int viewType) {
        // inflate the item Layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);

        DayViewHolder dayViewHolder = new DayViewHolder(itemView);
        return dayViewHolder;
    }

    public void bindDayViewHolder(DayViewHolder holder, final int position) {
        //set the text of each item of our list from values

        DataDay day = days.get(position);
        // Seconds times 1000L gives milliseconds, and EEE gives a short weekday name.
        String formattedDay = WeatherFormatter.formatDayName(day.getTime() * 1000L, timeZone, "EEE");
        // The label is underlined only when taps are handled, matching the click listener attached
        // at the end of this method.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and above fromHtml takes a flags int.
                holder.dayText.setText(Html.fromHtml("<u>" + formattedDay + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + formattedDay + "</u>"));
            }
        } else {
            holder.dayText.setText(formattedDay);
        }
        // The icon is chosen from both the summary and icon fields, whereas DailyAdapter uses the
        // icon field alone.
        int icon = WeatherFormatter.getWeatherIcon(day.getSummary(), day.getIcon());
        holder.summaryIcon.setImageResource(icon);

        // These rounded values feed only the tests below; the displayed text is recomputed from
        // the raw temperatures.
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());
        long maxTempCelsius = Math.round(WeatherFormatter.toCelsius(day.getTemperatureMax()));
        long minTempCelsius = Math.round(WeatherFormatter.toCelsius(day.getTemperatureMin()));
        // Both branches of each inner if set the same text. When useFahrenheit is true the raw
        // values (the server's °F) are shown; when false they are converted with toCelsius.
        if (useFahrenheit) {
            if (maxTemp < 10 && maxTemp >= 0) {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }
            if (minTemp < 10 && minTemp >= 0) {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            if (maxTempCelsius < 10 && maxTempCelsius >= 0) {
                holder.maxTempText.setText("" + Math.round(WeatherFormatter.toCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherFormatter.toCelsius(day.getTemperatureMax())));
            }
            if (minTempCelsius < 10 && minTempCelsius >= 0) {
                holder.minTempText.setText("" + Math.round(WeatherFormatter.toCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherFormatter.toCelsius(day.getTemperatureMin())));
            }
        }
        // The precipitation icon is set whether or not the probability parses.
        holder.rainProbIcon.setImageResource(WeatherFormatter.rainIcon(day.getPrecipType()));
        StringBuilder rainChance = new StringBuilder();
        try {
            // A null probability counts as 0. The (int) cast truncates, so "0.376" shows 37%,
            // whereas DailyAdapter rounds it to 38%.
            float fProb = Float.parseFloat((day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()));
            rainChance.append((int) (fProb * 100));
        } catch (NumberFormatException e) {
            rainChance.append("0");
        }
        rainChance.append("%");
        holder.rainProbText.setText(rainChance.toString());
        // The listener goes on the weekday label, not the whole row. The position it reports is
        // the one captured at bind time.
        if (itemClickListener != null) {
            holder.dayText.setOnClickListener(v -> {
                if (itemClickListener != null) itemClickListener.onDayClicked(v, position, false);
            });
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDayViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDayViewHolder((DayViewHolder) holder, position);
    }
}
