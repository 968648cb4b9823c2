/*
 * Hands the widget host an HourlyWidgetFactory, created per bind request from this service and the
 * incoming intent.
 */
package com.mivaro.weather.live.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new HourlyWidgetFactory(WidgetHourlyService.this,intent);
    }
}
