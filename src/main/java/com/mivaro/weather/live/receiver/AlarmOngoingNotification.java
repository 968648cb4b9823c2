/*
 * Receives a broadcast and starts NotificationService only when the saved KEY_NOTIFICATION_ONGOING
 * preference is true. Any exception from reading the preference or starting the service is logged
 * and swallowed, so the receiver never throws.
 */
package com.mivaro.weather.live.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.service.NotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING",context)) {
                context.startService(new Intent(context, NotificationService.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
