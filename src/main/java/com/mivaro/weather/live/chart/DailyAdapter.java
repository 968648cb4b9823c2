/*
 * Binds a list of DataDay forecasts to RecyclerView rows from item_daily, each showing a short
 * weekday name, a weather icon and a precipitation chance. onCreateViewHolder and onBindViewHolder
 * only delegate to the public createDailyViewHolder and bindDailyViewHolder, which do the work.
 * The timeZone string is handed to WeatherFormatter.formatDayName with each day's time. Row taps
 * go to the optional OnWeatherLoadedListener with the row position.
 */
package com.mivaro.weather.live.chart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.weather.listeners.OnWeatherLoadedListener;

import java.util.ArrayList;

public class DailyAdapter extends RecyclerView.Adapter {
    private Context context;
    private String timeZone;
    private ArrayList<DataDay> days;
    private OnWeatherLoadedListener itemClickListener;

    /**
     * Looks up the row's views once, when the holder is created, so binding does no view searches.
     */
    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView summaryIcon;
        public RelativeLayout rowLayout;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;

        public DailyViewHolder(View itemView) {
            super(itemView);
            dayText = (TextView) itemView.findViewById(R.id.tv_day_of_week);
            summaryIcon = (ImageView) itemView.findViewById(R.id.iv_summary);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_day_of_week);
            rainChanceText = (TextView) itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) itemView.findViewById(R.id.ivIconRainChance);
            rainChanceLayout = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }
    }

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZone, OnWeatherLoadedListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.itemClickListener = itemClickListener;
    }

    public void bindDailyViewHolder(final DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // The time is treated as seconds and multiplied by 1000L into milliseconds; the L suffix
        // keeps the product a long. EEE gives a short weekday name such as Mon.
        String formattedDay = WeatherFormatter.formatDayName(day.getTime()*1000L, timeZone, "EEE");
        holder.dayText.setText(formattedDay);
        holder.summaryIcon.setImageResource(WeatherFormatter.getWeatherIcon(day.getIcon()));

        try {
            // A missing probability counts as 0, so the row shows 0% instead of being hidden.
            String probString = day.getPrecipProbability()==null ? "0" : day.getPrecipProbability();
            float probFloat = Float.parseFloat(probString);
            // Scaled by 100 and rounded to a whole percent, e.g. "0.376" -> 37.6 -> 38%.
            long prob = Math.round( probFloat * 100);
            holder.rainChanceText.setText(""+prob+"%");
            // Only a precipType of snow, in any letter case, gets the snow icon; null or any other
            // type gets the rain icon.
            if(day.getPrecipType()!=null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without one a tap does nothing.
                if(itemClickListener==null) return;
                itemClickListener.onDayClicked(v, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDailyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDailyViewHolder((DailyViewHolder) holder, position);
    }

    public DailyViewHolder createDailyViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent with attachToRoot false, because RecyclerView attaches the item
        // view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        DailyViewHolder dailyViewHolder = new DailyViewHolder(itemView);
        return dailyViewHolder;
    }
}
