/*
 * Shows one saved place's weather as a pager page: current conditions, a 24-hour strip with a
 * temperature line chart, and a daily strip with a bar chart of each day's temperature spread.
 * When the place is flagged as an ad page, two ad slots are shown instead. updateAddress starts
 * the chain: CachedWeatherTask reads the stored entity for the place's "lat,lng" key and either
 * shows it or calls fetchWeather. LoadWeatherTask then checks the store again and falls back to
 * WeatherFetcher, whose answer reaches onSuccess and is parsed, stamped and saved by
 * ParseWeatherTask before updateUI fills the views. updateUI also sets the shared fields
 * (currently, today, hourlyData, dailyData, timezone, offset) that the unit, time-format and click
 * handlers read later, so those handlers show default or earlier values until a load has finished.
 */
package com.mivaro.weather.live.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.chart.BarChartAdapter;
import com.mivaro.weather.live.chart.DailyAdapter;
import com.mivaro.weather.live.chart.HourlyAdapter;
import com.mivaro.weather.live.custom.RoundedValueFormatter;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.StoreHelper;
import com.mivaro.weather.live.helpers.BackgroundResolver;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherFetcher;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.Preference;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.models.BarChartItem;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.Precipitation;
import com.mivaro.weather.live.models.Pressure;
import com.mivaro.weather.live.models.WindSpeed;
import com.mivaro.weather.live.models.weather.Currently;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.weather.WeatherAdsHolder;
import com.mivaro.weather.live.weather.listeners.OnUnitChangeListener;
import com.mivaro.weather.live.weather.listeners.OnWeatherErrorListener;
import com.mivaro.weather.live.weather.listeners.OnWeatherLoadedListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Page fragment that is its own WeatherFetcher listener (onSuccess, onFailure, onErrorResponse),
 * its own adapter click listener (onDayClicked) and its own settings listener. Each settings
 * callback rewrites only the views tied to that one setting, reading the fields left by the last
 * updateUI.
 */
public class HomeFragment extends BaseWeatherFragment implements
        View.OnClickListener,
        OnWeatherLoadedListener,
        OnWeatherErrorListener,
        OnUnitChangeListener {
    private LinearLayout locationLayout;
    private LinearLayout nativeHomeAdLayout;

    /**
     * Stores the place under "Address" and the flag under "Load" in the arguments bundle;
     * onCreateView reads both back. The flag is inverted there, so a page built with shouldLoad
     * false is the one that saves its weather and uses the device's offset.
     */
    public static HomeFragment newInstance(Address address, boolean shouldLoad) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", shouldLoad);
        args.putSerializable("Address", address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts as an empty Address and is replaced in onCreateView and updateAddress.
     * ParseWeatherTask reads it on a background thread to name and key the parsed entity.
     */
    private Address address = new Address();
    /**
     * When true, updateUI saves every shown entity under KEY_ADD_DATABASE_WEATHER and replaces the
     * place's offset with the device's current UTC offset before saving that too.
     */
    private boolean shouldLoad;
    private ScrollView scrollView, adsScrollView;
    private TextView hourText, maxTempText, minTempText, temperatureText, cloudCoverText,
            summaryText, pressureText, humidityText, dewPointText, precipitationText, windText,
            sunsetText, sunriseText, uvIndexText, feelsLikeText, rainProbabilityText;
    private TextView hourTypeText;
    /**
     * Zone name taken from the last shown entity. It stays null until a load finishes, and
     * onTimeFormatChanged uses that null to skip its work.
     */
    private String timezone;
    private TextView dateText, unitText, chanceOfRainText, moonPhaseText;
    private ImageView weatherIcon, precipTypeIcon, moonPhaseIcon;
    private RecyclerView dayRecycler, hourRecycler;
    private RecyclerView dailyChartRecycler;
    private View rootView;
    private ImageView rateButton, shareButton;
    /**
     * Package-private; fetchWeather cancels any running instance before starting another, so only
     * the newest lookup reaches onPostExecute.
     */
    LoadWeatherTask locationTask;
    /**
     * Cancelled and replaced in onSuccess, so only the newest parse reaches updateUI.
     */
    private ParseWeatherTask weatherTask;
    /**
     * The place's UTC offset in milliseconds, parsed from the entity's hour string; for example
     * "5.5" gives 5.5 × 60 × 60 × 1000 = 19,800,000. It starts at 0 and keeps its previous value
     * when the string does not parse.
     */
    private int offset = 0;
    private SwipeRefreshLayout swipeRefresh;
    private HourlyAdapter hourAdapter;
    private DailyAdapter dayAdapter;
    private WeatherEntity weatherEntity;
    /**
     * Created in onCreateView with this fragment as its callback, so responses come back through
     * onSuccess and onFailure.
     */
    private WeatherFetcher weatherRequester;

    /**
     * Both start as empty instances, so the unit-change handlers have objects to read before the
     * first load; updateUI replaces them from each entity.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();

    /**
     * Holds at most 24 hours once updateUI trims it. It is handed to the hourly adapter and to the
     * hourly detail screen, and its emptiness gates both "more" clicks in onClick.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();

    /**
     * Day list from the last entity; index 0 is also kept in today. It sizes the minimum width of
     * the day strip and of the bar chart.
     */
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private LinearLayout nativeBottomAdLayout, homeWeatherLayout, currentDetailLayout, weatherDetailLayout;
    private RelativeLayout adsLayout;
    private LinearLayout bottomAdLayout, medAdLayout, adsTwoLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews must run straight after inflation, because every view field is looked up from
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();
        // With more than three saved places (four or more) the add-location control is hidden,
        // otherwise it is shown. updateAddress repeats this check each time a page is pointed at a
        // place.
        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }

        // Assumes the arguments set by newInstance; a fragment created any other way would have
        // none here.
        address = (Address) getArguments().getSerializable("Address");
        weatherRequester = new WeatherFetcher(this);
        // The pager announces its first page before building it, so the page shown at creation
        // loads itself; only page 1 is built without "Load", and like updatePage(1) it is the
        // first address.
        if (getUserVisibleHint()) {
            updateAddress(address, !getArguments().getBoolean("Load"));
        }
        return rootView;
    }


    /**
     * Points this page at a new place and starts loading it. A null address is ignored and leaves
     * the page unchanged; otherwise the title, layout visibility and the cache lookup all follow
     * from the new address.
     */
    public void updateAddress(Address address, boolean shouldLoad) {
        if (address == null) {
            return;
        }
        this.address = address;
        this.shouldLoad = shouldLoad;
        // Read before anything else so the choice between the ad page and the weather page depends
        // only on the incoming address.
        boolean openAdView = this.address.isAdView();

        assert mainActivity != null;
        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }
        // A current-location entry with no name gets the localized "current location" label, and
        // that label is also what the title bar shows.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(this.address.getFormatted_address());
        // Ad pages hide the weather layout entirely and fill both ad slots; no weather is loaded
        // for them.
        if (openAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(adsTwoLayout, WeatherAdsHolder.mainBannerAd);
            AdHelper.attachAdView(nativeHomeAdLayout, WeatherAdsHolder.pageBannerAd);
            adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            scrollView.fullScroll(ScrollView.FOCUS_UP);

            // Only the stored copy is consulted here; CachedWeatherTask decides from its age
            // whether a network fetch follows. Without geometry nothing is loaded, and the views
            // keep whatever they last showed.
            if (this.address != null && this.address.getGeometry() != null) {
                // The key is the two doubles joined by a comma, e.g. "48.85,2.35". fetchWeather,
                // onSuccess and ParseWeatherTask build it the same way, and all four must stay
                // identical for the store lookups and the response check to match.
                String locationKey = this.address.getGeometry().getLocation().getLat() + ","
                        + this.address.getGeometry().getLocation().getLng();
                // Cancelling the lookup for a previous place keeps its onPostExecute, and so its
                // updateUI, from running after the switch.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CachedWeatherTask(getContext(), locationKey);
                cacheTask.execute("");
            }
        }
    }

    /**
     * Re-attaches the shared banner ads to whichever slots the current address uses: the two
     * full-page slots for an ad page, or the in-page slots otherwise. Visibility is changed only
     * in the ad-page case.
     */
    public void updateAdVisibility() {
        if (address.isAdView()) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(nativeHomeAdLayout, WeatherAdsHolder.pageBannerAd);
            AdHelper.attachAdView(adsTwoLayout, WeatherAdsHolder.mainBannerAd);
            adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.attachAdView(medAdLayout, WeatherAdsHolder.pageBannerAd);
            AdHelper.attachAdView(bottomAdLayout, WeatherAdsHolder.mainBannerAd);
        }
    }

    /**
     * Starts LoadWeatherTask for the current place. It returns without doing anything when the
     * fragment is detached or the place has no coordinates; unlike updateAddress, it also checks
     * getLocation() for null.
     */
    private void fetchWeather() {
        if (getContext() == null) {
            return;
        }
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," +
                    longitude);
            try {
                // Only one stored lookup runs at a time; a cancelled task never reaches
                // onStoredWeatherLoaded.
                if (locationTask != null) {
                    locationTask.cancel(true);
                }
                String locationKey = latitude + "," + longitude;
                locationTask = new LoadWeatherTask(getContext(), locationKey,
                        longitude, latitude);
                locationTask.execute("");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Pull-to-refresh entry point. The spinner set here is cleared by onSuccess, onFailure,
     * onErrorResponse or the tasks. fetchWeather still checks the stored copy first, so a pull
     * within 15 minutes of the last save does not reach the network.
     */
    public void onSwipeRefresh() {
        swipeRefresh.setRefreshing(true);
        fetchWeather();
        mainActivity.setRefreshState(true);
    }

    /**
     * Looks up every view from rootView, so it must run after inflation and before any other
     * method touches the view fields. It also wires all click handlers and sets the starting
     * visibility of each layout.
     */
    public void bindViews() {
        locationLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });

        nativeHomeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);

        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        medAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_med_ads_home);
        nativeBottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        currentDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        weatherDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);

        // The current-conditions detail link starts hidden; updateUI shows it only when the
        // summary text is cut off.
        homeWeatherLayout.setVisibility(View.VISIBLE);
        currentDetailLayout.setVisibility(View.GONE);
        weatherDetailLayout.setVisibility(View.VISIBLE);

        hourlyChart = (LineChart)
                rootView.findViewById(R.id.line_chart_hourly);

        dailyChartRecycler = (RecyclerView)
                rootView.findViewById(R.id.rvChartDaily);

        detailCurrentlyText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        detailWeatherText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh_layout);
        // Every pull on the refresh layout goes through onSwipeRefresh, the same path the activity
        // can call.
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScrollView = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;
        hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        unitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        rainProbabilityText = (TextView) rootView.findViewById(R.id.tv_rain_probability);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);

        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);

        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseIcon = (ImageView) rootView.findViewById(R.id.iv_moon_phases);

        dayRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView hourMoreText = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView moreDayText = (TextView) rootView.findViewById(R.id.llMoreDay);

        // Both bottom ad slots stay hidden; updateAdVisibility attaches ads to the medium and
        // bottom slots of non-ad pages.
        nativeBottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);

        // All six views share onClick, which switches on the view id; the two recyclers' ids match
        // no case and fall through to default.
        hourMoreText.setOnClickListener(this);
        moreDayText.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        detailCurrentlyText.setOnClickListener(this);
        detailWeatherText.setOnClickListener(this);
        scrollView.fullScroll(ScrollView.FOCUS_UP);

        adsScrollView.fullScroll(ScrollView.FOCUS_UP);
        // Swipe refresh is enabled only while the weather scroll sits at its very top, so a
        // downward drag mid-page scrolls the page instead of starting a refresh.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        });
        shareButton.setOnClickListener(v -> StoreHelper.shareApp(getActivity()));
        rateButton.setOnClickListener(v -> StoreHelper.openPlayStore(getContext()));
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String locationKey) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + this.address.getFormatted_address());
        // The loading dialog and spinner are cleared for every response type, before the place
        // check below.
        WeatherFormatter.dismissLoadingDialog();
        swipeRefresh.setRefreshing(false);
        // Only weather responses for the page's current place are parsed here, so a place shown
        // earlier cannot have its answer stamped and saved as this one's; any earlier parse still
        // running is cancelled so an older response cannot finish last.
        if (requestType.equals(RequestType.WEATHER_REQUEST) && this.address.getGeometry() != null
                && locationKey.equals(this.address.getGeometry().getLocation().getLat() + ","
                + this.address.getGeometry().getLocation().getLng())) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new ParseWeatherTask(response);
            weatherTask.execute("");
        }
        // The base class receives every response, including the ones not parsed here.
        super.onSuccess(requestType, response, locationKey);
    }

    /**
     * Line chart of hourly temperatures, drawn by setupHourlyChart and styled once in
     * updateChartData.
     */
    private LineChart hourlyChart;

    /**
     * Package-private; updateAddress cancels it before starting another, so a slow read for a
     * previous place cannot apply after the page switches.
     */
    CachedWeatherTask cacheTask;

    /**
     * Builds the temperature list on an io thread and draws it on the main thread through
     * hourlyObserver, since chart views must only be touched from the main thread.
     */
    public void loadHourlyChart() {
        hourlyTemperatures().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(hourlyObserver());
    }

    /**
     * Turns each day into a bar item of (spread, min, max) and then sets every item's progressMax
     * to the largest spread, so all bars are scaled against the widest day. It does nothing
     * without daily data.
     */
    public void buildDailyBars() {
        if (weatherEntity == null || weatherEntity.getDaily() == null
                || weatherEntity.getDaily().getData().isEmpty()) {
            return;
        }

        ArrayList<BarChartItem> items = new ArrayList<>();
        int maxData = 0;

        for (DataDay dataDay : weatherEntity.getDaily().getData()) {
            double max = dataDay.getTemperatureMax();
            double min = dataDay.getTemperatureMin();
            // In Fahrenheit the raw doubles are subtracted and only the spread is truncated: 75.6
            // and 60.2 give (int) 15.4 = 15 and the item (15, 60, 75). In Celsius both ends are
            // truncated first, so the spread comes from whole numbers.
            if (!isFahrenheit()) {
                max = (int) WeatherFormatter.toCelsius(dataDay.getTemperatureMax());
                min = (int) WeatherFormatter.toCelsius(dataDay.getTemperatureMin());
            }
            int range = (int) Math.abs(max - min);

            // maxData ends as the largest spread over all days, e.g. spreads 8, 15 and 11 give 15.
            if (maxData < range) {
                maxData = range;
            }

            items.add(new BarChartItem(range, (int) min, (int) max));
        }

        // The scale can only be set after the loop, once the largest spread is known.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).progressMax = maxData;
        }

        showDailyChart(items);
    }

    /**
     * Builds a fresh adapter on each call. From API 24 the recycler gets a minimum width of 56 dp
     * per day, e.g. 8 days give 448 dp.
     */
    public void showDailyChart(ArrayList<BarChartItem> items) {
        BarChartAdapter barChartAdapter = new BarChartAdapter(getContext(), items);
        final LinearLayoutManager lManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(lManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(barChartAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size()
                    * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rebuilds the day strip and its bar chart from dailyData and timezone. Any exception while
     * building is logged and swallowed, so updateUI carries on with the rest of its steps.
     */
    public void setupDayList() {
        try {
            dayAdapter = new DailyAdapter(getContext(),
                    dailyData, timezone, this);
            final LinearLayoutManager lManager =
                    new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(lManager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dayAdapter);
            buildDailyBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth(dailyData.size()
                        * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView)
                    rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the strip is scrolled to its right end 100 ms later, giving
            // the newly set adapter time to lay out first; a failure there is ignored.
            if (isRtl()) {
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                            // Scroll error
                        }
                    }
                }, 100L);
            }
        } catch (Exception e) {
            // Scroll error
        }
    }

    /**
     * Rebuilds the hour strip and its chart. The adapter receives the unit and time-format flags
     * as values when it is built, so the temperature and time-format handlers must call this again
     * after a change.
     */
    public void setupHourList() {
        try {
            hourAdapter = new HourlyAdapter(getContext(),
                    hourlyData, offset, isFahrenheit(), isTwelveHourFormat(), this, this);
            final LinearLayoutManager lManager =
                    new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(lManager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourAdapter);
            loadHourlyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Minimum width per hour is 70 dp with 12-hour labels and 50 dp otherwise, e.g. 24
                // hours give 1,680 dp or 1,200 dp; this applies only from API 24.
                if (isTwelveHourFormat()) {
                    hourRecycler.setMinimumWidth(hourlyData.size()
                            * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    hourRecycler.setMinimumWidth(hourlyData.size()
                            * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView)
                    rootView.findViewById(R.id.scroll_view24_hour);
            // The same delayed right-end scroll as the day strip, for right-to-left layouts.
            if (isRtl()) {
                horizontalScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                            // Scroll error
                        }
                    }
                }, 100L);
            }
        } catch (Exception e) {
            // Scroll error
        }
    }


    /**
     * Below API 17 the configuration has no layout direction, so the direction of the default
     * locale is used instead.
     */
    public boolean isRtl() {
        Configuration config = getContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return android.support.v4.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                    == View.LAYOUT_DIRECTION_RTL;
        }
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sorts a copy so the caller's list keeps its plotting order, then pads the axis 2 above the
     * highest value and 5 below the lowest: 12, 18 and 15 give an axis from 7 to 20. An empty list
     * leaves the axis as it was.
     */
    private void setAxisRange(ArrayList<Integer> values, com.github.mikephil.charting.components.YAxis minMax) {
        ArrayList<Integer> copy = new ArrayList<>(values);
        Collections.sort(copy);
        if (!copy.isEmpty()) {
            minMax.setAxisMaximum(copy.get(copy.size() - 1) + 2);
            minMax.setAxisMinimum(copy.get(0) - 5);
        }
    }

    /**
     * Turns off every touch, drag, zoom and highlight and hides the legend and x axis, so the
     * chart is a static picture. A missing chart view or an empty list leaves it untouched.
     */
    public void setupHourlyChart(ArrayList<Integer> values) {
        if (hourlyChart == null || values.isEmpty()) {
            return;
        }
        updateChartLayout();
        hourlyChart.getDescription().setEnabled(false);
        hourlyChart.setDragEnabled(false);
        hourlyChart.setScaleEnabled(false);
        hourlyChart.setPinchZoom(false);
        hourlyChart.setTouchEnabled(false);
        hourlyChart.setDrawGridBackground(false);
        hourlyChart.setDragDecelerationEnabled(false);
        // For right-to-left layouts the values are reversed, which puts the first hour at the
        // right-hand end of the line.
        if (isRtl()) {
            ArrayList<Integer> reverse = new ArrayList<>();
            for (int i = values.size() - 1; i >= 0; i--) {
                reverse.add(values.get(i));
            }
            updateChartData(reverse);
        } else {
            updateChartData(values);
        }
        hourlyChart.getLegend().setEnabled(false);
        com.github.mikephil.charting.components.XAxis xAxis = hourlyChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(Color.TRANSPARENT);
        hourlyChart.getXAxis().setEnabled(false);
    }


    /**
     * Reuses the chart's first data set when one exists, replacing its entries and notifying both
     * the data and the chart; otherwise it builds and styles a new set. Styling therefore happens
     * only on the first draw of this chart view.
     */
    public void updateChartData(ArrayList<Integer> values) {
        com.github.mikephil.charting.components.YAxis leftAxis = hourlyChart.getAxisLeft();
        setAxisRange(values, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);

        ArrayList<com.github.mikephil.charting.data.Entry> chartValues = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            // The x position is the list index, so point i sits at the i-th hour slot.
            chartValues.add(new com.github.mikephil.charting.data.Entry(i, values.get(i), null));
        }

        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 =
                    (LineDataSet) hourlyChart.getData()
                            .getDataSetByIndex(0);
            set1.setValues(chartValues);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            // create a dataset
            LineDataSet
                    set1 = new LineDataSet(chartValues, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new RoundedValueFormatter(getContext()));
            // From API 18 the area under the line uses the fade drawable; older versions get a
            // plain white fill.
            if (Build.VERSION.SDK_INT >= 18) {
                set1.setFillDrawable(android.support.v4.content.ContextCompat
                        .getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the data sets

            // create a data object with the data sets
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);

            // set data
            hourlyChart.setData(data);
        }

        hourlyChart.invalidate();
    }

    /**
     * Sets the chart's side margins from the time format: 16 dp each side with 12-hour labels, 7
     * dp with 24-hour ones. The cast requires the chart's parent to be a LinearLayout.
     */
    public void updateChartLayout() {
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTwelveHourFormat()) {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            layoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            layoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(layoutParams);
    }

    /**
     * Fills every view from a parsed or stored entity and sets the shared fields the other
     * handlers read. It returns early when detached, and it reads day 0 and the currently, hourly
     * and daily parts without checks, so the entity needs all of them.
     */
    private void updateUI(WeatherEntity weatherEntity) {
        if (getContext() == null) {
            return;
        }
        if (shouldLoad) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER",
                    getContext());
        }

        if (weatherEntity == null) {
            return;
        }

        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;

        try {
            // The offset string is in hours and may be fractional; it is converted to milliseconds
            // here and used by every date and time format below.
            float offsetHours = Float.parseFloat(weatherEntity.getOffset());
            offset = (int) (offsetHours * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }

        scrollView.fullScroll(ScrollView.FOCUS_UP);
        adsScrollView.fullScroll(ScrollView.FOCUS_UP);

        currently = weatherEntity.getCurrently();
        // On the page with shouldLoad set, the place's offset is replaced by the device's current
        // one: the raw offset plus the daylight saving amount when it is in effect. For example,
        // 3,600,000 plus 3,600,000 in summer gives 7,200,000, which is then saved under
        // KEY_HOME_ADDRESS_OFFSET.
        if (shouldLoad) {
            int deviceOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                deviceOffset += TimeZone.getDefault().getDSTSavings();
            }
            if (offset != deviceOffset) {
                offset = deviceOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET",
                    offset, getContext());
        }

        int currentIcon = WeatherFormatter.getWeatherIcon(currently.getIcon());
        // A summary containing "Humid" replaces the mapped icon with the humidity drawable; the
        // match is case-sensitive.
        if (currently.getSummary().contains("Humid")) {
            currentIcon = R.drawable.humidity;
        }


        timezone = weatherEntity.getTimezone();
        // Entity times are in seconds and are multiplied by 1000 for the formatter, which then
        // shifts them by offset.
        String weekday = DateFormatter.formatWithPattern(currently.getTime() * 1000L,
                offset, "EEE");
        String month = DateFormatter.formatLocalizedDate(currently.getTime() * 1000L,
                offset, getContext());
        dateText.setText(weekday + " " + month);

        // updateClock, called a few steps below, replaces this with the current time at the place.
        hourText.setText(DateFormatter.formatWithPattern(currently.getTime() * 1000L,
                offset, "HH:mm"));

        summaryText.setText(WeatherFormatter.translateSummary(currently.getSummary(), getContext()));
        hourlyData = weatherEntity.getHourly().getData();
        // Only the first 24 hours are kept (indices 0 to 23); a list of 24 or fewer is used as it
        // is.
        if (hourlyData != null && hourlyData.size() > 24) {
            ArrayList<DataHour> arrayList = new ArrayList<>();
            for (int i = 0; i <= 23; i++) {
                arrayList.add(hourlyData.get(i));
            }
            hourlyData = arrayList;
        }

        dailyData = weatherEntity.getDaily().getData();
        // An empty day list throws here, since today and the sunrise, sunset and moon fields all
        // read index 0.
        today = dailyData.get(0);

        // 24-hour format shows e.g. "06:42", while the 12-hour pattern adds the marker, as in
        // "06:42 AM".
        if (!isTwelveHourFormat()) {
            sunriseText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime()
                    * 1000L, offset, "HH:mm"));
            sunsetText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime()
                    * 1000L, offset, "HH:mm"));
        } else {
            sunriseText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime()
                    * 1000L, offset, "hh:mm a"));
            sunsetText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime()
                    * 1000L, offset, "hh:mm a"));
        }
        updateClock();
        // Fahrenheit values are shown as received, and Celsius ones pass through
        // WeatherFormatter.toCelsius, so the entity's temperatures are handled as Fahrenheit
        // throughout.
        if (isFahrenheit()) {
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            unitText.setText("F");
        } else {
            boolean showDecimal = Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) < 10
                    & Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) > 0;

            if (showDecimal) {
                temperatureText.setText(Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) + "");
            } else {
                temperatureText.setText(Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) + "");
            }
            minTempText.setText(Math.round(WeatherFormatter.toCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherFormatter.toCelsius(today.getTemperatureMax())) + "");
            unitText.setText("C");

        }

        weatherIcon.setImageResource(currentIcon);

        // Cloud cover and humidity arrive as fractions: 0.47 becomes "47%".
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");

        // The moon phase arrives as a string and is parsed twice; a non-numeric value throws out
        // of updateUI.
        moonPhaseText.setText(WeatherFormatter.getMoonPhaseName(Double.parseDouble(weatherEntity
                .getDaily().getData().get(0).getMoonPhase()), getContext()));
        moonPhaseIcon.setImageResource(WeatherFormatter.getMoonPhaseIcon(Double.parseDouble(weatherEntity
                .getDaily().getData().get(0).getMoonPhase())));

        // The cast truncates the number shown, so 5.8 is displayed as "5", while the level text is
        // derived from the unrounded 5.8.
        int index = (int) currently.getUvIndex();
        String uv = WeatherFormatter.getUvIndexLevel(getContext(), currently.getUvIndex());
        uvIndexText.setText(index + " (" + uv + ")");
        // Builds e.g. "(Rain) 35%" from a probability of "0.35", or "35%" once trimmed when there
        // is no precipitation type. A missing probability counts as 0, and a value that does not
        // parse appends " 0" instead, giving "0%" after trimming.
        StringBuilder chanceOfRain = new StringBuilder();
        if (!WeatherFormatter.isPrecipTypeEmpty(getContext(), currently.getPrecipType())) {
            chanceOfRain.append("(");
            chanceOfRain.append(WeatherFormatter.getPrecipTypeLabel(getContext(), currently.getPrecipType()));
            chanceOfRain.append(")");
        }
        try {
            chanceOfRain.append(" ");
            String strChanceOfRain = currently.getPrecipProbability();
            if (strChanceOfRain == null) {
                strChanceOfRain = "0";
            }
            float percentChanceOfRain = Float.parseFloat(strChanceOfRain) * 100;
            chanceOfRain.append((int) percentChanceOfRain);

        } catch (NumberFormatException e) {
            chanceOfRain.append(" ").append(0);
        }
        chanceOfRain.append("%");
        chanceOfRainText.setText(chanceOfRain.toString().trim());

        // Both texts get the same rain string here.
        rainProbabilityText.setText(chanceOfRain.toString().trim());

        // Shows up to six decimals without trailing zeros: 0.25 becomes "0.25" and 2.0 becomes
        // "2".
        DecimalFormat decimalFormat = new DecimalFormat("#0.######");

        if (isFahrenheit()) {
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherFormatter.toCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherFormatter.toCelsius(currently.getApparentTemperature())) + "");
        }

        // updateWindText writes the speed into rainProbabilityText, replacing the text set just
        // above, while windText receives only the direction.
        updateWindText();
        windText.setText(WeatherFormatter.getWindDirection(currently.getWindBearing(), getContext()));
        // Only a stored value equal to "mm" (the default when nothing is stored) shows
        // millimetres; any other value shows the raw intensity in inches.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT",
                Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(decimalFormat.format(WeatherFormatter.toMillimeter(currently.getPrecipIntensity()))
                    + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity())
                    + " " + getContext().getString(R.string.unit_in));
        }
        // Stored values of mmHg, inHg and hPa each get their own conversion and label; anything
        // else, including no stored value, shows the raw value as mbar. onPressureUnitChanged
        // repeats this logic.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherFormatter.toMmHg(currently.getPressure())))
                    + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherFormatter.toInHg(currently.getPressure())))
                    + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure()))
                    + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure()))
                    + " " + getContext().getString(R.string.unit_mbar));
        }

        // Both lists need hourlyData, dailyData, timezone and offset, which are set above.
        setupHourList();
        setupDayList();
        precipTypeIcon.setImageResource(currentIcon);
        mainActivity.setHeaderImage(BackgroundResolver.resolveBackground(currently.getIcon()), isBackgroundImageHidden());
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView.getScrollY() == 0) {
                swipeRefresh.setEnabled(true);
            } else {
                swipeRefresh.setEnabled(false);
            }
        });
        // Posted so that it runs after layout, when the summary can be measured; the detail link
        // appears only if the text is cut off.
        summaryText.post(() -> {
            if (WeatherFormatter.isTextEllipsized(summaryText)) {
                currentDetailLayout.setVisibility(View.VISIBLE);
            } else {
                currentDetailLayout.setVisibility(View.GONE);
            }
        });
        // Runs after the hour adapter set in setupHourList is in place.
        scrollHourToEnd();
    }

    /**
     * Builds the wind speed in the stored unit. No stored value means km/h, and a value matching
     * none of the four named units shows the raw speed with the distance_mi label.
     */
    private void updateWindText() {
        if (currently == null) {
            return;
        }
        StringBuilder windSpeed = new StringBuilder();
        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toKmh(currently.getWindSpeed()))))
                    .append(" ").append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toMetersPerSecond(currently.getWindSpeed()))))
                    .append(" ").append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toKnots(currently.getWindSpeed()))))
                    .append(" ").append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT",
                WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windSpeed.append(String.valueOf(Math.round(WeatherFormatter.toFeetPerSecond(currently.getWindSpeed()))))
                    .append(" ").append(getContext().getString(R.string.distance_fts));
        } else {
            windSpeed.append(String.valueOf(Math.round(currently.getWindSpeed())))
                    .append(" ").append(getContext().getString(R.string.distance_mi));
        }
        rainProbabilityText.setText(windSpeed.toString());
    }

    /**
     * Rewrites the temperature views from currently and today, then rebuilds both strips because
     * their adapters and charts hold the unit flag. Before the first load it shows the defaults of
     * the empty instances.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();

        if (isFahrenheit()) {
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            unitText.setText("F");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {

            dewPointText.setText(Math.round(WeatherFormatter.toCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherFormatter.toCelsius(currently.getApparentTemperature())) + "");
            minTempText.setText(Math.round(WeatherFormatter.toCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherFormatter.toCelsius(today.getTemperatureMax())) + "");
            unitText.setText("C");

            boolean showDecimal = Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) < 10
                    & Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) > 0;

            if (showDecimal) {
                temperatureText.setText(Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) + "");
            } else {
                temperatureText.setText(Math.round(WeatherFormatter.toCelsius(currently.getTemperature())) + "");
            }
        }
        setupHourList();
        setupDayList();
    }

    /**
     * Uses the same unit rule as updateUI: only "mm" converts, anything else shows inches.
     */
    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        DecimalFormat decimalFormat = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT",
                Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(decimalFormat.format(WeatherFormatter.toMillimeter(currently.getPrecipIntensity()))
                    + " " + getContext().getString(R.string.unit_mm));
        } else {
            precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity())
                    + " " + getContext().getString(R.string.unit_in));
        }
    }

    /**
     * Same four-way choice as updateUI, defaulting to mbar.
     */
    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherFormatter.toMmHg(currently.getPressure())))
                    + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherFormatter.toInHg(currently.getPressure())))
                    + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT",
                Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure()))
                    + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure()))
                    + " " + getContext().getString(R.string.unit_mbar));
        }

    }

    /**
     * Falls back to the bg1 header only if currently has been set to null by an entity; it starts
     * as a non-null instance.
     */
    @Override
    public void onBackgroundSettingChanged() {
        super.onBackgroundSettingChanged();
        if (currently != null) {
            mainActivity.setHeaderImage(
                    BackgroundResolver.resolveBackground(currently.getIcon()),
                    isBackgroundImageHidden());
        } else {
            mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
        }

    }

    /**
     * Only the speed text depends on this unit, so nothing else is rebuilt.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindText();
    }

    /**
     * A non-null timezone marks that updateUI has run, so weatherEntity and its day 0 can be read.
     * The hour strip is rebuilt because its adapter holds the format flag; the day strip is not.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {
            if (!isTwelveHourFormat()) {
                sunriseText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime()
                        * 1000L, offset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime()
                        * 1000L, offset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunriseTime()
                        * 1000L, offset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatWithPattern(weatherEntity.getDaily().getData().get(0).getSunsetTime()
                        * 1000L, offset, "hh:mm a"));
            }
            updateClock();
            setupHourList();
        }
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        // Formats from the offset alone, not from the entity's time as updateUI does.
        dateText.setText(DateFormatter.formatDateWithWeekday(getContext(), offset));
    }

    /**
     * Only failed weather requests reset the fetcher's busy flag and the refresh state. Any error
     * code except -101 also resets the header to bg1, and a non-empty message is shown as a toast.
     */
    @Override
    public void onFailure(RequestType requestType, int error, String errorMsg) {
        WeatherFormatter.dismissLoadingDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setFetching(false);
            mainActivity.setRefreshState(true);
            if (error != -101) {
                mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
            }

            swipeRefresh.setRefreshing(false);

            if (!errorMsg.isEmpty()) {
                showToast(errorMsg);
            }
        }
        super.onFailure(requestType, error, errorMsg);

    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        super.onErrorResponse(error);
        // Unlike onFailure, this path always resets the header, whatever the request type.
        mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
        swipeRefresh.setRefreshing(false);

    }


    /**
     * Routes taps on the "more" links to the day and hour detail screens, and taps on the two
     * detail texts to dialogs. Other ids, including the recyclers, do nothing.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {

            case R.id.llMoreDay:
                // Both detail screens open only after hourly data exists; hourlyData starts empty,
                // so before the first load these taps do nothing. The drawer is locked closed
                // while the detail screen is shown.
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", offset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyDetailFragment = new HourlyDetailFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", offset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyDetailFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyDetailFragment, true);
                }
                break;
            // One dialog helper is created on first use and reused for both detail dialogs.
            case R.id.tv_detail_currently:
                if (detailPopup == null) {
                    detailPopup = new WeatherDetailDialog();
                }
                detailPopup.showCurrentlyDialog(getContext(), currently, offset, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailPopup == null) {
                    detailPopup = new WeatherDetailDialog();
                }
                // Passes the whole entity, so before the first load it passes null.
                detailPopup.showWeatherDetailDialog(getContext(), weatherEntity, currently, offset);
                break;
            default:
        }
    }

    private WeatherDetailDialog detailPopup;
    private TextView detailCurrentlyText, detailWeatherText;


    /**
     * Adapter callback that this page does not act on.
     */
    @Override
    public void onItemClicked(View view, int position) {

    }


    /**
     * Opens the hourly screen for the tapped day, but only for taps on the day-of-week row and
     * only after an entity is loaded. The position indexes the entity's daily list; an
     * out-of-range position or missing geometry is logged and ignored.
     */
    @Override
    public void onDayClicked(View view, int position, boolean isSelected) {
        if (view.getId() == R.id.rl_day_of_week) {
            try {
                if (weatherEntity != null) {
                    String addressName = address.getFormatted_address();
                    double latitude = address.getGeometry().getLocation().getLat();
                    double longitude = address.getGeometry().getLocation().getLng();
                    long time = weatherEntity.getDaily().getData().get(position).getTime();
                    mainActivity.hourlyFragment = HourlyFragment.newInstance(addressName, timezone,
                            latitude, longitude, time);
                    // For the current-location entry the hourly screen is told to force a refresh.
                    if (address.isCurrentAddress) {
                        mainActivity.hourlyFragment.setForceRefresh(true);
                    }
                    mainActivity.hourlyFragment.setDataDay(weatherEntity.getDaily().getData().get(position));
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(
                            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Adapter callback that this page does not act on.
     */
    @Override
    public void onItemAction(View view, boolean selected) {

    }


    /**
     * Shows the current time at the place, shifted by offset, e.g. "18:05" with an empty marker,
     * or "06:05" with "PM". Formatting errors are logged and leave the text as it was.
     */
    @Override
    public void updateClock() {
        // Display hour of day
        try {
            if (!isTwelveHourFormat()) {
                hourText.setText(DateFormatter.formatNowWithPattern(offset, "HH:mm"));
                hourTypeText.setText("");

            } else {
                hourText.setText(DateFormatter.formatNowWithPattern(offset, "hh:mm"));
                hourTypeText
                        .setText(DateFormatter.formatNowWithPattern(offset, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void scrollHourToEnd() {
        // The Handler binds to the main looper here, so the scroll runs after updateUI returns and
        // the adapter is in place. Whether to scroll to the last hour is decided by
        // WeatherFormatter.shouldScrollHourList.
        new Handler().post(() -> {
            if (WeatherFormatter.shouldScrollHourList(getContext())) {
                try {
                    hourRecycler.scrollToPosition(hourRecycler.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Emits one list of rounded hourly temperatures taken from the entity's full hourly data, not
     * the trimmed hourlyData; for example 71.6 becomes 72. It emits an empty list when no entity
     * is loaded. It runs on the io thread while weatherEntity is written on the main thread.
     */
    public Observable<ArrayList<Integer>>
    hourlyTemperatures() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Integer>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Integer>> e) {
                ArrayList<Integer> values = new ArrayList<>();
                if (weatherEntity != null && !weatherEntity.getHourly()
                        .getData().isEmpty()) {
                    for (DataHour dataHour : weatherEntity.getHourly()
                            .getData()) {
                        int val = (int) Math.round(dataHour.getTemperature());
                        if (!isFahrenheit()) {
                            val = (int) Math.round(WeatherFormatter.toCelsius
                                    (dataHour.getTemperature()));
                        }
                        values.add(val);
                    }
                }
                // Nothing is emitted once the subscriber has disposed.
                if (!e.isDisposed()) {
                    e.onNext(values);
                    e.onComplete();
                }
            }
        });
    }

    /**
     * Keeps at most the first 24 values and draws them; errors are ignored, so a failed build
     * leaves the chart as it was.
     */
    public io.reactivex.Observer<ArrayList<Integer>> hourlyObserver() {
        return new io.reactivex.Observer<ArrayList<Integer>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {

            }

            @Override
            public void onNext(ArrayList<Integer> value) {
                ArrayList<Integer> items = new ArrayList<>();
                for (int i = 0; i < value.size(); i++) {
                    // Caps the chart at 24 points, matching the 24 hours kept in hourlyData.
                    if (i == 24) {
                        break;
                    }
                    items.add(value.get(i));
                }
                setupHourlyChart(items);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Reads the stored entity for the place key off the main thread, then decides between showing
     * it, asking the network, or reporting no connection.
     */
    private class LoadWeatherTask
            extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String query;
        double lng, lat;

        public LoadWeatherTask(Context context, String query, double lng, double lat) {
            this.context = context;
            this.query = query;
            this.lng = lng;
            this.lat = lat;
        }

        /**
         * A stored copy less than 900,000 ms (15 minutes) old is shown only if the page shows
         * nothing yet, and otherwise just stops the spinner. An older or missing copy triggers a
         * network request when connected; when not connected, the header is reset and a toast is
         * shown.
         */
        protected void onStoredWeatherLoaded(WeatherEntity weatherEntity) {
            if (weatherEntity != null && System.currentTimeMillis()
                    - weatherEntity.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " +
                        UtilsLib.getDateTime(weatherEntity.getUpdatedTime(),
                                "dd-MM-yyyy HH:mm:ss"));
                if (HomeFragment.this.weatherEntity == null) {
                    updateUI(weatherEntity);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setRefreshState(true);
            } else {
                if (WeatherFormatter.isNetworkConnected(context)) {
                    WeatherFormatter.showLoadingDialog(context, context.getString(R.string.alert_loading_data));
                    // The place's key comes back with the answer, as onSuccess's third argument.
                    weatherRequester.setExtraInfo(query);
                    weatherRequester.requestWeather(lat, lng, 0L);
                } else {
                    mainActivity.setHeaderImage(R.drawable.bg1, isBackgroundImageHidden());
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context,
                            context.getString(R.string.network_not_found));
                }
            }
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // A missing entry comes back as null, which onStoredWeatherLoaded treats as stale.
            return ApplicationModules.getInstants()
                    .getWeatherData(context, query);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            this.onStoredWeatherLoaded(weatherEntity);
        }
    }

    /**
     * Parses a network response off the main thread, stamps it with the place name and the current
     * time, saves it under the place key and announces the update. The entity is then shown on the
     * main thread.
     */
    private class ParseWeatherTask
            extends AsyncTask<String, Void, Boolean> {

        private WeatherEntity entity = null;
        private String response;

        ParseWeatherTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            entity = WeatherFormatter.parseWeatherEntity(response);

            if (entity != null) {
                entity.setAddressFormatted(address.getFormatted_address());
                entity.setUpdatedTime(System.currentTimeMillis());
                // Save failures, such as a place without geometry, are printed and skipped; the
                // entity is still announced and shown.
                if (address != null) {
                    try {
                        String locationKey = address.getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(
                                getContext(), locationKey, entity);
                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                }
                WeatherFormatter.notifyWeatherUpdated(getContext());
            }
            // Always returns true; onParsed tells success from failure only by whether entity is
            // null.
            return true;
        }

        /**
         * A null entity, from a response that did not parse, leaves the views as they were but
         * still stops the spinner.
         */
        protected void onParsed(Boolean result) {
            if (entity != null) {
                updateUI(entity);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setRefreshState(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onParsed(result);
        }
    }

    /**
     * First step of updateAddress: reads the stored entity for the given key without a network
     * call.
     */
    private class CachedWeatherTask
            extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String key;

        public CachedWeatherTask(Context context, String key) {
            this.context = context;
            this.key = key;
        }

        /**
         * The header is set from the stored icon even when the copy is stale. A copy older than
         * 1,800,000 ms (30 minutes), or a missing one, goes to fetchWeather; a newer one is shown.
         * For example, a copy 20 minutes old is shown, while one 40 minutes old fails both this
         * check and LoadWeatherTask's 15-minute check, so it reaches the network.
         */
        protected void onCacheLoaded(WeatherEntity weatherEntity) {
            if (weatherEntity != null) {
                mainActivity.setHeaderImage(BackgroundResolver.resolveBackground(
                        weatherEntity.getCurrently().getIcon()),
                        isBackgroundImageHidden()

                );
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >
                        1800000L) {
                    fetchWeather();
                } else {
                    updateUI(weatherEntity);
                }
            } else {
                fetchWeather();
            }
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            this.onCacheLoaded(weatherEntity);
        }
    }
}
