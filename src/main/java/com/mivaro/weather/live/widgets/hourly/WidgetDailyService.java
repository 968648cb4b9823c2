/*
 * Hands the widget host a DailyRemoteViewsFactory, built per bind from this service and its
 * intent.
 */
package com.mivaro.weather.live.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyRemoteViewsFactory(this, intent);
    }
}
