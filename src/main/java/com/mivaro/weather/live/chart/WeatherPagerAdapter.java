/*
 * Builds the two lock-screen pages on demand and fills them from one cached WeatherEntity and
 * address. instantiateItem inflates a page, wires any of the shared button ids it contains to the
 * lock screen's onItemAction, stores the page in pages and fills it; destroyItem empties that
 * slot. refreshPages refills whichever pages exist. release empties the slots, so later refreshes
 * do nothing. Temperatures follow the Fahrenheit setting as it stands at each fill.
 */
package com.mivaro.weather.live.chart;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.helpers.NotificationChecker;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.weather.Currently;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.weather.indicator.IndicatorListener;
import com.mivaro.weather.live.weather.listeners.OnWeatherErrorListener;

/**
 * The lock screen's two pages: the clock with the current weather (page 0) and its details
 * (page 1). The page buttons are passed to the lock screen's onItemAction.
 */
public class WeatherPagerAdapter extends PagerAdapter {

    /**
     * The lock screen, which closes itself through dismiss.
     */
    public interface AdapterListener {
        void dismiss();
    }

    /**
     * Both layouts are searched for every id, and ids a page lacks are skipped.
     */
    private static final int[] BUTTON_IDS = {R.id.iv_camera_lock, R.id.iv_unlock, R.id.iv_rate_details_lock,
            R.id.iv_share_details_lock, R.id.tvDoneLock};

    private Context context;
    private WeatherEntity weather;
    private String address;
    private OnWeatherErrorListener itemListener;
    /**
     * There is one slot per position, and its length is the page count. A slot is null while its
     * page is not built or after destroyItem, and fillPage skips null slots.
     */
    private View[] pages = new View[2];

    /**
     * weather and address are null when nothing is cached; the pages then show only the clock.
     */
    public WeatherPagerAdapter(Context context, WeatherEntity weather, String address, AdapterListener adapterListener,
                               OnWeatherErrorListener itemListener, IndicatorListener indicatorListener,
                               NotificationChecker notificationChecker, ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.address = address;
        this.itemListener = itemListener;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position 0 gets the clock page; any other position gets the details page.
        View page = LayoutInflater.from(context).inflate(position == 0 ? R.layout.page_lock_current
                : R.layout.page_lock_details, container, false);
        for (int id : BUTTON_IDS) {
            View button = page.findViewById(id);
            if (button != null) {
                // Every button reports to the same listener, with false as the second argument.
                button.setOnClickListener(v -> itemListener.onItemAction(v, false));
            }
        }
        // The page is stored before fillPage runs, because fillPage reads it from pages.
        pages[position] = page;
        fillPage(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clearing the slot keeps refreshPages away from a page the pager has dropped.
        pages[position] = null;
    }

    /**
     * Shows the time and weather again on the pages already built.
     */
    public void refreshPages() {
        // Lets the caller keep the clock current, since each fill reads the time anew.
        for (int i = 0; i < pages.length; i++) {
            fillPage(i);
        }
    }

    /**
     * Drops the pages and the lock screen's listener once the lock screen is gone.
     */
    public void release() {
        // A fresh empty array makes fillPage return at once for both positions.
        pages = new View[2];
        itemListener = null;
    }

    private void fillPage(int position) {
        View page = pages[position];
        if (page == null) return;
        Currently currently = weather == null ? null : weather.getCurrently();
        if (position == 0) {
            long now = System.currentTimeMillis();
            ((TextView) page.findViewById(R.id.tv_lock_time)).setText(WeatherFormatter.formatTime(now, WeatherFormatter.getTimePattern(context)));
            ((TextView) page.findViewById(R.id.tv_lock_date)).setText(WeatherFormatter.formatTime(now, "EEE") + " "
                    + WeatherFormatter.formatTime(now, WeatherFormatter.getDateFormatPattern(context)));
            ((TextView) page.findViewById(R.id.tv_lock_address)).setText(address);
            // With no cached weather only the time, date and address are set; the icon,
            // temperature and summary keep whatever they showed before.
            if (currently == null) return;
            ((ImageView) page.findViewById(R.id.iv_lock_summary)).setImageResource(WeatherFormatter.getWeatherIcon(currently.getSummary(), currently.getIcon()));
            ((TextView) page.findViewById(R.id.tv_lock_temperature)).setText(temperature(currently.getTemperature()));
            ((TextView) page.findViewById(R.id.tv_lock_summary)).setText(WeatherFormatter.translateSummary(currently.getSummary(), context));
        } else {
            ((TextView) page.findViewById(R.id.tv_lock_details_address)).setText(address);
            if (currently == null) return;
            ((TextView) page.findViewById(R.id.tv_lock_feels_like)).setText(temperature(currently.getApparentTemperature()));
            ((TextView) page.findViewById(R.id.tv_lock_humidity)).setText(Math.round(currently.getHumidity() * 100.0) + " %");
            String probability = currently.getPrecipProbability();
            // Rain is truncated, not rounded, and null or unreadable text shows "0 %".
            try {
                ((TextView) page.findViewById(R.id.tv_lock_rain)).setText((int) (Float.parseFloat(probability == null ? "0" : probability) * 100) + " %");
            } catch (NumberFormatException e) {
                ((TextView) page.findViewById(R.id.tv_lock_rain)).setText("0 %");
            }
            ((TextView) page.findViewById(R.id.tv_lock_wind)).setText(WeatherFormatter.formatWindSpeed(context, currently.getWindSpeed()));
            ((TextView) page.findViewById(R.id.tv_lock_uv)).setText(WeatherFormatter.formatUvIndex(context, currently.getUvIndex()));
        }
    }

    /**
     * The server's °F, or °C unless the Fahrenheit setting is on.
     */
    private String temperature(double fahrenheitValue) {
        // The setting is read at each fill, so a change shows at the next refresh.
        return Math.round(WeatherFormatter.isFahrenheit(context) ? fahrenheitValue : WeatherFormatter.toCelsius(fahrenheitValue)) + "°";
    }
}
