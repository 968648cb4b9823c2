/*
 * Supplies the rows of a widget's forecast list, one page of daily entries at a time. Each refresh
 * resolves the widget's saved address, reads its stored weather and turns a slice of daily data
 * into HourlyItem rows, which getViewAt then draws. The host calls onCreate, then onDataSetChanged
 * on each notify. loadItems rebuilds hourlyItems, timezone and addressName, which getViewAt reads.
 * pageIndex survives refreshes: it advances when the widget's id is in
 * WidgetPrefs.dailyNextPageWidgetIds and returns to zero when the data runs out or is missing.
 */
package com.mivaro.weather.live.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mivaro.weather.live.R;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.DataDay;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.widgets.WidgetAddressNavigator;
import com.mivaro.weather.live.widgets.WidgetPrefs;
import com.mivaro.weather.live.widgets.hourly.HourlyItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class TransparentViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Read by getViewAt but set in loadItems. Until the first load, timezone is the device zone
     * and tempUnit is "C".
     */
    private volatile int appWidgetId;
    private volatile List<HourlyItem> hourlyItems = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    private volatile String timezone = TimeZone.getDefault().getID();
    private volatile String tempUnit = "C";
    private WidgetAddressNavigator addressLoader;
    /**
     * The last row built by getViewAt, which getLoadingView also returns; it is null until the
     * first row is built.
     */
    private RemoteViews itemViews;

    private Context context;
    /**
     * Index of the five-day page being shown; loadItems keeps it within the data.
     */
    private int pageIndex = 0;

    /**
     * The widget id is INVALID_APPWIDGET_ID when the extra is absent. addressId is read only here,
     * while tempUnit is read again on every refresh.
     */
    public TransparentViewsFactory(Context applicationContext, Intent intent) {
        context = applicationContext;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetPrefs.getWidgetAddressId(context, appWidgetId);
        tempUnit = WeatherFormatter.isFahrenheit(applicationContext) ? "F" : "C";
        addressLoader = new WidgetAddressNavigator();

    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        tempUnit = WeatherFormatter.isFahrenheit(context) ? "F" : "C";
        // A pending "next" request for this widget moves to the next page
        if (WidgetPrefs.dailyNextPageWidgetIds.contains(String.valueOf(appWidgetId))) {
            // Removing the id consumes the request, so a later refresh without a new tap keeps the
            // same page.
            WidgetPrefs.dailyNextPageWidgetIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadItems();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions past the loaded rows keep the layout's own content. For example, with three
        // daily entries loadItems keeps two rows, so positions 2 to 4 get only the click intent.
        itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);

        if (position <= hourlyItems.size() - 1) {
            HourlyItem hourlyItem = hourlyItems.get(position);
            if (hourlyItem != null) {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherFormatter.formatDayName(hourlyItem.time, timezone, "EEE"));
                itemViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherFormatter.getWeatherIcon(hourlyItem.icon));

                // Any unit other than "C" shows the stored values unchanged, so stored
                // temperatures are taken as Fahrenheit.
                if (tempUnit.equals("C")) {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherFormatter.toCelsius(hourlyItem.tempMax))));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherFormatter.toCelsius(hourlyItem.tempMin))));
                } else {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourlyItem.tempMax)));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(hourlyItem.tempMin)));
                }
            } else {
                // Null rows come from the no-data branch of loadItems.
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }

        }


        // These extras are merged into the list's pending-intent template, telling the click which
        // address the row belongs to.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return itemViews;
    }

    private HourlyItem toHourlyItem(DataDay data) {
        HourlyItem hourlyItem = new HourlyItem();
        hourlyItem.icon = data.getIcon();
        // The daily time is in seconds, and formatDayName is given milliseconds, so 86400 becomes
        // 86400000.
        hourlyItem.time = data.getTime() * 1000L;
        hourlyItem.tempMin = data.getTemperatureMin();
        hourlyItem.tempMax = data.getTemperatureMax();
        return hourlyItem;
    }

    private void loadItems() {
        int position = WidgetPrefs.getWidgetAddressPosition(context, appWidgetId);
        Address address = addressLoader.loadAddress(context, position, appWidgetId);
        WeatherEntity weatherEntity = null;
        if (address != null) {
            String locationKey = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }
        // Cleared first; with no data the list ends up holding null placeholders rather than
        // staying empty.
        hourlyItems.clear();

        List<HourlyItem> _hourlyItems = new ArrayList<>();

        if (weatherEntity != null && address != null) {
            timezone = weatherEntity.getTimezone();
            addressName = address.getFormatted_address();

            // Pages of five days; wrap around to the first page once past the end
            if ((pageIndex - 1) * 5 >= weatherEntity.getDaily().getData().size() || (pageIndex * 5) >= weatherEntity.getDaily().getData().size()) {
                // With 8 daily entries, pageIndex 2 gives 10 >= 8 and resets to page 0, while
                // pageIndex 1 passes.
                pageIndex = 0;
            }

            int startPos = pageIndex * 5;
            int endPos = (pageIndex + 1) * 5;

            // The window slides back when it reaches the end. With 8 entries and pageIndex 1,
            // endPos is 10 and startPos becomes max(0, 5 - (10 - 7)) = 2.
            if (endPos >= weatherEntity.getDaily().getData().size()) {
                startPos = Math.max(0, startPos - (endPos - (weatherEntity.getDaily().getData().size() - 1)));
            }
            // The bound is inclusive, but only indexes below size - 1 are kept, so the last daily
            // entry is never used. In the example, indexes 2 to 6 give five rows; page 0 gives six
            // rows, of which getCount shows five.
            for (int i = startPos; i <= endPos; i++) {
                if (i < weatherEntity.getDaily().getData().size() - 1) {
                    _hourlyItems.add(toHourlyItem(weatherEntity.getDaily().getData().get(i)));
                }
            }


        } else {
            // Six null rows make getViewAt draw dashes.
            pageIndex = 0;
            for (int i = 0; i <= 5; i++) {
                _hourlyItems.add(null);
            }
        }

        hourlyItems.addAll(_hourlyItems);
    }


    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five, whatever loadItems produced.
        return 5;
    }


    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns null before any row is built, and null makes the host use its default loading
        // view.
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
