/*
 * Gives the widget host a TransparentViewsFactory built from this service and the binding intent.
 */
package com.mivaro.weather.live.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TransparentViewsFactory(this, intent);
    }

}
