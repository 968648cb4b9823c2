/*
 * Shows hour-by-hour rows that the caller hands over in the fragment arguments, together with the
 * list of days. initViews sets up the toolbar and banner, reads KEY_HOURLY and KEY_DAY, and copies
 * the hours into items. It then binds a TYPE_HOURLY WeatherListAdapter over items and dayList and
 * sets the moon phase of the first day. Nothing is fetched here. The temperature, wind-speed and
 * time-format callbacks only rebuild the adapter so that it picks up the current preference
 * values.
 */
package com.mivaro.weather.live.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.chart.WeatherListAdapter;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.weather.WeatherAdsHolder;

import java.util.ArrayList;

public class HourlyDetailFragment extends BaseWeatherFragment {
    private View rootView;
    private LinearLayout bannerBottom;

    private Toolbar toolbar;
    private TextView tvAddressName;
    private TextView tvTime;
    private ListView listView;
    private WeatherListAdapter adapter;

    private String addressName;
    private String timeZone;

    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Holds Object elements; the first element must be a DataDay for the moon-phase cast in
     * initViews.
     */
    private ArrayList<Object> dayList = new ArrayList<>();
    private ArrayList<DataHour> hourlyList = new ArrayList<>();

    private int offsetMillis = 0;


    public HourlyDetailFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        WeatherAdsHolder.detailScreenCount++;

        initViews();

        return rootView;
    }

    private void updateItems() {

        // A missing KEY_HOURLY leaves items unchanged, which is empty on the first run. The list
        // is then hidden later and the empty background is shown.
        if (hourlyList == null) {
            return;
        }
        items.clear();
        items.addAll(hourlyList);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        tvTime = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The toolbar's own views name the place; the window's label would squeeze in beside them.
        ((AppCompatActivity) getContext()).getSupportActionBar().setTitle("");

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showBanner();
        Bundle bundle = getArguments();
        // Unchecked cast of the serialized list; a stored value of another type fails with a
        // ClassCastException.
        hourlyList = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        dayList = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        // Called before the adapter is built so the adapter sees the hours; the argument reads
        // that follow don't depend on items.
        updateItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        offsetMillis = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        tvAddressName.setText(addressName);
        // The title is only the fixed heading, with no date, unlike the one in HourlyFragment.
        tvTime.setText(getContext().getString(R.string.title_hourly_weather));

        // Hours go in the first list slot and the days in the second.
        adapter = new WeatherListAdapter(getActivity(), items, dayList,
                timeZone, offsetMillis, WeatherAdsHolder.TYPE_HOURLY, isFahrenheit(), isTwelveHourFormat());
        // Requires a non-empty dayList. get(0) on an empty list throws IndexOutOfBoundsException,
        // and a missing KEY_DAY leaves dayList null, which throws NullPointerException.
        adapter.setMoonPhase(((DataDay) dayList.get(0)).getMoonPhase());
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Checked after binding, so an empty adapter is still attached, but the list is hidden and
        // the search-location background is shown.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackgroundImage(R.drawable.bg_search_location);
        } else
            listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), items, dayList,
                timeZone, offsetMillis, WeatherAdsHolder.TYPE_HOURLY, isFahrenheit(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), items, dayList,
                timeZone, offsetMillis, WeatherAdsHolder.TYPE_HOURLY, isFahrenheit(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // Rebuilt so that isTwelveHourFormat() is read again; the old adapter keeps the value it
        // was built with.
        adapter = new WeatherListAdapter(getActivity(), items, dayList,
                timeZone, offsetMillis, WeatherAdsHolder.TYPE_HOURLY, isFahrenheit(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public void showBanner() {


        AdHelper.attachAdView(bannerBottom, WeatherAdsHolder.mainBannerAd);
    }


}
