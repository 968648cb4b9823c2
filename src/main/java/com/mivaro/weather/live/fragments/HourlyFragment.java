/*
 * Shows the hourly weather for one place and day, taking it from a local cache or fetching it over
 * the network. newInstance packs the place, time zone, coordinates and day time into arguments,
 * and onCreate reads them back and creates a WeatherFetcher. onCreateView builds the views and
 * calls loadWeather only when a place name was given. loadWeather looks up ApplicationModules by
 * "latitude,longitude" and day time; on a miss it asks the fetcher, whose onSuccess parses the
 * reply, shows it through showWeather and saves it under the same key. showWeather derives
 * offsetMillis, fixes the title once and rebinds the list, while showEmptyState and titleSet carry
 * state between these steps.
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
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherFetcher;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyFragment extends BaseWeatherFragment {
    private View rootView;
    private LinearLayout bannerBottom;
    private LinearLayout bannerEmpty;

    private WeatherFetcher requester;
    private Toolbar toolbar;
    private TextView tvAddressName;
    private TextView tvTime;
    private View progressBar;
    private ListView listView;
    private WeatherListAdapter adapter;

    /**
     * The day's time in seconds since the epoch, multiplied by 1000 wherever it is formatted.
     */
    private long time;
    private String addressName;
    private String timeZone;
    private double latitude;
    private double longitude;
    private DataDay dataDay;
    private ArrayList<Object> hourlyList = new ArrayList<>();

    /**
     * Stays 0 until showWeather parses the offset, so the first title is formatted without any
     * offset.
     */
    private int offsetMillis = 0;
    private boolean forceRefresh = false;
    /**
     * True until data is shown or a reply arrives. updateBanner fills the empty-state banner only
     * after this turns false while the list is still empty.
     */
    private boolean showEmptyState = true;

    /**
     * Makes showWeather rewrite the title only on its first run, when the real offset is known.
     */
    private boolean titleSet = false;

    public HourlyFragment() {
    }

    /**
     * The argument keys set here must match the ones onCreate reads.
     */
    public static HourlyFragment newInstance(String address_name, String timeZone, double latitude, double longitude, long time) {
        HourlyFragment fragment = new HourlyFragment();
        Bundle args = new Bundle();

        DebugLog.loge("address_name:" + " " + address_name);
        args.putString("address_name", address_name);

        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without address_name, every field keeps its default and requester stays null, so
            // onCreateView skips inflation.
            if (bundle.containsKey("address_name")) {
                this.addressName = bundle.getString("address_name");
                this.timeZone = bundle.getString("timeZone");
                this.latitude = bundle.getDouble("latitude");
                this.longitude = bundle.getDouble("longitude");
                this.time = bundle.getLong("time");
                this.requester = new WeatherFetcher(this);
                DebugLog.loge("address_name:" + " " + addressName);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            // Runs after initViews because it changes progressBar and relies on the views that
            // showWeather fills.
            loadWeather();
        } else {
            // The base Fragment implementation returns null, so in this case the fragment has no
            // view of its own.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        return rootView;
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        tvTime = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        bannerEmpty = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        // showEmptyState is still true at this point, so only the bottom banner is attached.
        updateBanner();
        progressBar.setVisibility(View.VISIBLE);
        tvAddressName.setText(addressName);
        // offsetMillis is still 0 here; showWeather later replaces this heading with one that uses
        // the parsed offset.
        tvTime.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatLocalizedDate(time * 1000, offsetMillis, getContext()));

        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The toolbar's own views name the place; the window's label would squeeze in beside them.
        ((AppCompatActivity) getContext()).getSupportActionBar().setTitle("");

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void loadWeather() {

        // Built with Java's double-to-string conversion, for example 10.5 and 20.25 give
        // "10.5,20.25". onSuccess builds its key with the same expression, so a saved entry is
        // found again.
        String coordinates = latitude + "," + longitude;
        // The cache is looked up by place and day, the key under which onSuccess saves.
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getHourlyWeatherData(getContext(), coordinates, time);
        if (weatherEntity != null) {
            showEmptyState = false;
            progressBar.setVisibility(View.GONE);

            showWeather(weatherEntity);


        } else {
            // When offline with nothing cached, a toast is shown and the spinner stops, but no
            // fetch is made, so the list stays unbound.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else
                requester.fetchHourlyWeather(latitude, longitude, time);
        }
    }

    public void updateBanner() {
        AdHelper.attachAdView(bannerBottom, WeatherAdsHolder.mainBannerAd);
        // The empty-state banner appears only after a result has been handled (showEmptyState
        // false) and that result left no hours.
        if (!showEmptyState && hourlyList.isEmpty()) {
            AdHelper.attachAdView(bannerEmpty, WeatherAdsHolder.mainBannerAd);
        }
    }

    private void setHourlyData(List<DataHour> data) {
        // A null list keeps the previous rows instead of clearing them.
        if (data != null) {
            hourlyList.clear();
            hourlyList.addAll(data);
        }
    }

    public void showWeather(WeatherEntity weatherEntity) {
        showEmptyState = false;
        if (weatherEntity != null) {
            // The offset text is in hours and may be fractional: "7" gives 7 × 3,600,000 =
            // 25,200,000 ms, and "5.5" gives 19,800,000 ms. Text that is not a number leaves
            // offsetMillis at its previous value, which is 0 on the first run.
            try {
                // Offset is given in hours; converted to milliseconds
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
            if (!titleSet) {
                tvTime.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatLocalizedDate(time * 1000, offsetMillis, getContext()));
                titleSet = true;
            }
            setHourlyData(weatherEntity.getHourly().getData());
            timeZone = weatherEntity.getTimezone();


            // Hours fill the first list slot and no day list is passed; the time zone comes from
            // the reply, not from the arguments.
            adapter = new WeatherListAdapter(getActivity(), hourlyList, null, weatherEntity.getTimezone(),
                    offsetMillis, WeatherAdsHolder.TYPE_HOURLY, isFahrenheit(), isTwelveHourFormat());


            // The moon phase is shown only if setDataDay was called before this point.
            if (dataDay != null)
                adapter.setMoonPhase(dataDay.getMoonPhase());
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // With no hours, showEmptyState is already false here, so updateBanner also fills the
            // empty-state banner.
            if (hourlyList.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.showBackgroundImage(R.drawable.bg_search_location);
                updateBanner();
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }


    }


    @Override
    public void onSuccess(RequestType requestIntent, String response, String dayTime) {
        super.onSuccess(requestIntent, response, dayTime);
        // The spinner stops and showEmptyState is cleared for any reply type, but only hourly
        // replies are parsed.
        progressBar.setVisibility(View.GONE);
        showEmptyState = false;
        if (requestIntent.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            // Cleared before parsing, so it is reset even when the reply can't be parsed.
            requester.setFetching(false);
            WeatherEntity weatherEntity = WeatherFormatter.parseWeatherEntity(response);
            if (weatherEntity != null) {
                try {
                    // Only a reply with a currently block is shown and cached. An exception while
                    // showing or saving is logged, and the rest of the handling is skipped.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        String coordinates = latitude + "," + longitude;
                        // Saved under the place and the day's time (the callback's third
                        // argument), the key that loadWeather reads.
                        ApplicationModules.getInstants().saveHourlyWeatherData(getContext(), coordinates, dayTime, weatherEntity);
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            }
        }

    }

    @Override
    public void onFailure(RequestType requestIntent, int errorCode, String message) {
        super.onFailure(requestIntent, errorCode, message);
        // Only the spinner is cleared; showEmptyState keeps its value and nothing is retried.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Must be called before showWeather for its moon phase to reach the adapter.
     */
    public void setDataDay(DataDay dataDay) {
        this.dataDay = dataDay;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }
}
