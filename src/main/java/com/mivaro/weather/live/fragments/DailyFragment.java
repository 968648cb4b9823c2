/*
 * Shows a list of daily forecasts that the caller passes in the fragment arguments, with the place
 * name in the toolbar and a banner at the bottom. onCreateView counts the screen and calls
 * initViews, which sets up the toolbar, reads the arguments, copies the days into items and binds
 * a WeatherListAdapter of TYPE_DAILY. The adapter takes the unit and clock flags when it is built.
 * For that reason the temperature and wind-speed callbacks replace it with a new adapter over the
 * same items.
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

import com.mivaro.weather.live.Constants;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.chart.WeatherListAdapter;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.weather.WeatherAdsHolder;

import java.util.ArrayList;

public class DailyFragment extends BaseWeatherFragment {
    private View rootView;
    private LinearLayout bannerBottom;

    private Toolbar toolbar;
    private TextView tvAddressName;
    private ListView listView;
    private WeatherListAdapter adapter;

    private String addressName;
    private String timeZone;

    /**
     * The adapter's backing list, refilled from dayList by updateItems.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> dayList = new ArrayList<>();

    /**
     * Taken from KEY_OFFSET; Bundle.getInt gives 0 when the key is absent.
     */
    private int offsetMillis = 0;


    public DailyFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Raised on every view creation, including re-creation when the fragment comes back from
        // the back stack.
        WeatherAdsHolder.detailScreenCount++;

        initViews();

        return rootView;
    }

    private void updateItems() {
        // Clears the list first so repeated calls don't duplicate days. addAll needs a non-null
        // dayList, so KEY_DAY must be present in the arguments.
        items.clear();
        items.addAll(dayList);
        boolean useNativeAd = Constants.USE_AD_NATIVE;
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The toolbar's own views name the place; the window's label would squeeze in beside them.
        ((AppCompatActivity) getContext()).getSupportActionBar().setTitle("");

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showBanner();
        // getArguments() must be non-null here, because every read below assumes the caller set
        // the arguments.
        Bundle bundle = getArguments();
        dayList = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offsetMillis = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        tvAddressName.setText(addressName);
        updateItems();


        // Daily rows go in the adapter's second list slot and the first slot is left null, the
        // reverse of the hourly screens.
        adapter = new WeatherListAdapter(getActivity(), null, items,
                timeZone, offsetMillis, WeatherAdsHolder.TYPE_DAILY, isFahrenheit(), isTwelveHourFormat());
        listView.setAdapter(adapter);

        // With no days, the list is hidden and MainActivity shows the search-location background
        // instead.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackgroundImage(R.drawable.bg_search_location);
        } else
            listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        // A new adapter is built instead of notifying the old one, because isFahrenheit() and
        // isTwelveHourFormat() are read only when the adapter is constructed.
        adapter = new WeatherListAdapter(getActivity(), null, items,
                timeZone, offsetMillis, WeatherAdsHolder.TYPE_DAILY, isFahrenheit(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        // Rebuilt for the same reason as in onTemperatureUnitChanged, with the same items, time
        // zone and offset.
        adapter = new WeatherListAdapter(getActivity(), null, items,
                timeZone, offsetMillis, WeatherAdsHolder.TYPE_DAILY, isFahrenheit(), isTwelveHourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    public void showBanner() {


        // Puts the shared main banner ad into the bottom container.
        AdHelper.attachAdView(bannerBottom, WeatherAdsHolder.mainBannerAd);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
