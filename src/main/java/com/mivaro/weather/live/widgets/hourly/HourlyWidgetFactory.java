/*
 * Builds the rows of an hourly forecast list widget from weather data looked up for the widget's
 * chosen address. The host calls onCreate and onDataSetChanged, which rebuild hourItems through
 * reloadItems. It then calls getCount and getViewAt to draw rows, so the list must be rebuilt
 * before rows are read. pageIndex picks which slice of the hourly data is copied: it advances in
 * onDataSetChanged and returns to zero when the address changes, the data runs out or no data is
 * found. Display settings are reread from preferences on each data change and applied to every
 * row.
 */
package com.mivaro.weather.live.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.helpers.DateFormatter;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.DataHour;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.WidgetAddressNavigator;
import com.mivaro.weather.live.widgets.WidgetPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds one hourly widget's list from cached weather data, showing a five-item page that advances
 * each time the widget is flagged in WidgetPrefs.hourlyNextPageWidgetIds.
 */
public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Rows read by getViewAt, where null entries are placeholders drawn as dashes. The list is
     * cleared and refilled on each reloadItems call.
     */
    private volatile List<HourlyItem> hourItems = new ArrayList<>();

    /**
     * Starts as the id stored for this widget and is overwritten with the location key of each
     * resolved address. A change in it resets paging, and it is also sent as ADDRESS_ID in each
     * row's click intent.
     */
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Milliseconds passed with each hour time to DateFormatter. It keeps its prior value, 0 at
     * first, when the cached offset can't be parsed.
     */
    private volatile int timeOffset = 0;
    private volatile int appWidgetId;
    private volatile String temperatureUnit = "C";
    private volatile String timeFormat = "12h";

    private WidgetAddressNavigator locationResolver;
    /**
     * The view built by the latest getViewAt call, which getLoadingView also returns; it is null
     * until the first row is drawn.
     */
    private RemoteViews loadingView;

    /**
     * Zero-based page of five hourly entries, so page 2 starts at entry 10.
     */
    private int pageIndex = 0;

    public HourlyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        // If the intent lacks the extra, INVALID_APPWIDGET_ID is used and the preference lookups
        // run with that id.
        this.appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.addressId = WidgetPrefs.getWidgetAddressId(this.context, this.appWidgetId);

        // Boolean.parseBoolean treats anything but a case-insensitive "true", including null, as
        // false. A missing preference therefore gives 24h here and Celsius below.
        this.timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context)) ? "12h" : "24h";
        this.temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)) ? "F" : "C";

        this.locationResolver = new WidgetAddressNavigator();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A new RemoteViews is built on each call, so no setting from a previous row carries into
        // this one.
        loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_hourly_item);
        if (WidgetPrefs.isLargeResolution(context)) {
            loadingView = new RemoteViews(this.context.getPackageName(), R.layout.widget_hourly_item_s8);
        }
        // Positions at or beyond the list size keep the layout's default content but still get the
        // click intent below.
        if (position <= this.hourItems.size() - 1) {
            HourlyItem item = this.hourItems.get(position);
            if (item != null) {
                this.loadingView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherFormatter.getWeatherIcon(item.icon));

                // Celsius display converts the stored value through toCelsius before rounding,
                // while Fahrenheit shows the stored value rounded.
                if (temperatureUnit.equals("C")) {
                    this.loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherFormatter.toCelsius(item.temperatureMax))));
                } else {
                    this.loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.temperatureMax)));
                }
                if (timeFormat.equals("12h")) {
                    // "hh:mm a" gives a form like 03:00 PM and "HH:mm" gives 15:00. Both receive
                    // the millisecond time plus the location's timeOffset.
                    this.loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatWithPattern(item.time, timeOffset, "hh:mm a"));
                } else {
                    this.loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatWithPattern(item.time, timeOffset, "HH:mm"));
                }
            } else {
                // A null item clears the icon and shows dashes in both text fields.
                this.loadingView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                this.loadingView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                this.loadingView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }

        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", addressName);
        intent.putExtra("ADDRESS_ID", addressId);
        // Only extras are set here; setOnClickFillInIntent merges them into the pending-intent
        // template the collection holds for the item container.
        loadingView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);
        return this.loadingView;
    }

    private HourlyItem createHourItem(DataHour hour) {
        HourlyItem hourlyItem = new HourlyItem();
        hourlyItem.icon = hour.getIcon();
        // 1000L forces long arithmetic, so a large second count doesn't overflow int and the
        // result is a millisecond time.
        hourlyItem.time = hour.getTime() * 1000L;
        hourlyItem.temperature = hour.getTemperature();
        // An hourly entry has one temperature, so it also fills the maximum that getViewAt
        // displays.
        hourlyItem.temperatureMax = hour.getTemperature();

        return hourlyItem;
    }

    /**
     * Resolves the widget's address, then copies up to one page of hourly entries into hourItems.
     * When the address or its weather data is missing, it adds six null placeholders instead.
     */
    private void reloadItems() {
        int mAddressPos = WidgetPrefs.getWidgetAddressPosition(this.context, this.appWidgetId);
        Address address = this.locationResolver.loadAddress(context, mAddressPos, appWidgetId);

        // Clearing before the lookup means a failure below leaves only placeholders, not rows from
        // an earlier place.
        this.hourItems.clear();

        List<HourlyItem> localItems = new ArrayList<>();
        if (address != null) {
            String locationKey = WeatherFormatter.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // The lat/lng key tracks which place is shown, and showing a different place restarts
            // at page 0.
            if (!addressId.equals(locationKey)) {
                pageIndex = 0;
            }

            addressId = locationKey;
            // Weather data is looked up by the plain "lat,lng" string, not by the location key.
            String locationId = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, locationId);

            if (weatherData != null) {
                try {
                    // Offset hours become milliseconds: "5.5" gives 5.5 × 3,600,000 = 19,800,000.
                    // An unparsable value keeps the previous timeOffset.
                    this.timeOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException e) {

                }
                this.addressName = address.getFormatted_address();

                // With 20 entries, page 4 gets fromIndex 20, which is not below the size, so the
                // check below wraps to page 0.
                int fromIndex = pageIndex * 5;
                int nextPageIndex = pageIndex;

                // Wrap back to the first page once the end of the hourly data is reached
                if ((nextPageIndex - 1) * 5 >= weatherData.getHourly().getData().size() ||
                        nextPageIndex * 5 >= weatherData.getHourly().getData().size()) {
                    pageIndex = 0;
                    nextPageIndex = 0;
                    fromIndex = 0;
                }
                int toIndex = (nextPageIndex + 1) * 5;

                // Near the end, the window is shifted back so it ends at the last entry, not past
                // it, and not before the first. With 48 entries on page 9, toIndex 50 gives
                // distance 3 and fromIndex 42.
                if (toIndex >= weatherData.getHourly().getData().size()) {
                    int distance = toIndex - (((weatherData.getHourly().getData().size()) - 1));
                    fromIndex = Math.max(0, fromIndex - distance);
                }

                // The bound is inclusive, so page 0 tries indexes 0 through 5 and up to six items
                // are added, while getCount reports five.
                for (int i = fromIndex; i <= toIndex; i++) {
                    // The strict "size - 1" check leaves out the last hourly entry and any index
                    // past the end.
                    if (i < weatherData.getHourly().getData().size() - 1) {
                        HourlyItem hourlyItem = createHourItem(weatherData.getHourly().getData().get(i));
                        localItems.add(hourlyItem);
                    }
                }


            } else {
                // No weather is cached for this place, so paging resets and the rows show dashes.
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }

        this.hourItems.addAll(localItems);

    }

    /**
     * Resets paging and appends six nulls, at indexes 0 to 5, which getViewAt draws as dashes. It
     * appends rather than replaces, so hourItems must be cleared first, as reloadItems does.
     */
    public void fillPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            this.hourItems.add(null);
        }
    }

    @Override
    public void onCreate() {
        reloadItems();
    }

    @Override
    public void onDataSetChanged() {
        // Display settings are reread here, so preference changes appear on the next list refresh.
        this.timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this.context)) ? "12h" : "24h";
        this.temperatureUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this.context)) ? "F" : "C";

        //This Logic is to refresh next set of data
        if (WidgetPrefs.hourlyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {
            WidgetPrefs.hourlyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex = pageIndex + 1;
        }
        reloadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five whatever the size of hourItems; positions without an item fall through
        // getViewAt's size check.
        return 5;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids equal positions, so with a fixed count they stay stable across refreshes.
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        return loadingView;
    }
}
