/*
 * Binds DataHour forecasts to a RecyclerView of fixed-width hour cells from item_hour_view, each
 * showing a time, weather icon, temperature and precipitation chance. Three values set in the
 * constructor shape every cell: timeZoneOffset for the clock time, use12Hour for the time pattern
 * and cell width, and useFahrenheit for the temperature unit. onCreateViewHolder and
 * onBindViewHolder delegate to the public createHourlyViewHolder and bindHourlyViewHolder. No tap
 * handling is bound to the cells.
 */
package com.mivaro.weather.live.chart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.weather.listeners.OnUnitChangeListener;
import com.mivaro.weather.live.weather.listeners.OnWeatherErrorListener;
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter {
    protected Context context;
    /**
     * Passed to DateFormatter.formatWithPattern along with each hour's time.
     */
    private int timeZoneOffset = 0;
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private boolean useFahrenheit;
    private OnUnitChangeListener itemClickListener;
    private OnWeatherErrorListener callbacks;

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView temperatureText;
        public ImageView summaryIcon;
        public TextView rainProbText;
        public ImageView rainProbIcon;

        /**
         * Private, yet still reachable from the enclosing adapter, which sets its width in
         * createHourlyViewHolder.
         */
        private LinearLayout rowLayout;

        public HourlyViewHolder(View itemView) {
            super(itemView);
            hourText = (TextView) itemView.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) itemView.findViewById(R.id.tvTemperature);
            summaryIcon = (ImageView) itemView.findViewById(R.id.iv_hourly_summary);
            rainProbText = (TextView) itemView.findViewById(R.id.tv_hourly_rain_probability);
            rainProbIcon = (ImageView) itemView.findViewById(R.id.iv_hourly_rain_probability);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.ll_hour);
        }
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset, boolean useFahrenheit, boolean use12Hour, OnWeatherErrorListener callbacks, OnUnitChangeListener itemClickListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.callbacks = callbacks;
        this.itemClickListener = itemClickListener;
    }


    public HourlyViewHolder createHourlyViewHolder(ViewGroup parent, int viewType) {
        // inflate the item Layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);

        // use12Hour cannot change after construction, so every holder gets the same width below
        // and recycled cells never need resizing.
        HourlyViewHolder hourlyViewHolder = new HourlyViewHolder(itemView);
        // Cells are 70 dp wide in 12-hour format and 50 dp otherwise, as the list and its chart.
        hourlyViewHolder.rowLayout.getLayoutParams().width = UtilsLib.convertDPtoPixel(context, use12Hour ? 70 : 50);
        return hourlyViewHolder;
    }

    public void bindHourlyViewHolder(HourlyViewHolder holder, int position) {
        //set the text of each item of our list from values


        DataHour hour = hours.get(position);
        // The icon is looked up from both the summary and icon fields, the same lookup DayAdapter
        // uses.
        int icon = WeatherFormatter.getWeatherIcon(hour.getSummary(), hour.getIcon());
        holder.summaryIcon.setImageResource(icon);

        // As in DayAdapter, the raw temperature (°F) is shown when useFahrenheit is true and the
        // one converted to °C when it is false.
        if (useFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherFormatter.toCelsius(hour.getTemperature()))));
        }

        if (!use12Hour) {
            // Seconds times 1000L gives milliseconds. HH:mm is a 24-hour clock, e.g. 14:05.
            holder.hourText.setText(DateFormatter.formatWithPattern(hour.getTime() * 1000L, this.timeZoneOffset, "HH:mm"));
        } else {
            // hh:mm a is a 12-hour clock with a marker, e.g. 02:05 PM, the longer text that the
            // wider 12-hour cells leave room for.
            holder.hourText.setText(DateFormatter.formatWithPattern(hour.getTime() * 1000L, this.timeZoneOffset, "hh:mm a"));
        }

        StringBuilder rainChance = new StringBuilder();
        try {
            // Null counts as 0, and the (int) cast truncates, so "0.376" gives 37%. A non-numeric
            // string falls back to 0%.
            float fProb = Float.parseFloat((hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()));
            rainChance.append((int) (fProb * 100));
        } catch (NumberFormatException e) {
            rainChance.append("0");
        }
        rainChance.append("%");

        // The icon depends only on the precipitation type and is set even when the chance is 0%.
        holder.rainProbIcon.setImageResource(WeatherFormatter.rainIcon(hour.getPrecipType()));
        holder.rainProbText.setText(rainChance.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHourlyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHourlyViewHolder((HourlyViewHolder) holder, position);
    }
}
