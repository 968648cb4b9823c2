package com.mivaro.weather.live.widgets.hourly;

import android.content.Context;
import android.content.Intent;

import com.mivaro.weather.live.widgets.transparent.TransparentViewsFactory;

/**
 * The rows of a widget's daily list (widget_daily_list): five days a page, paged on
 * WidgetPrefs.dailyNextPageWidgetIds, built the same way as the transparent widget's daily rows.
 */
public class DailyRemoteViewsFactory extends TransparentViewsFactory {

    /**
     * Adds nothing, so every row comes from TransparentViewsFactory and any change there changes
     * this list too.
     */
    public DailyRemoteViewsFactory(Context context, Intent intent) {
        super(context, intent);
    }
}
