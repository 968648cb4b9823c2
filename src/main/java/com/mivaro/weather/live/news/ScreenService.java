package com.mivaro.weather.live.news;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.utility.SharedPreference;
import com.utility.UtilsLib;

/**
 * Long-running service of the daily weather news: keeps the screen receiver registered while the
 * feature is on.
 */
public class ScreenService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so each running instance holds exactly
        // one registration.
        WeatherNewsHelper.registerScreenReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is recreated, and onCreate registers the receiver
        // again.
        return START_STICKY;
    }

    /**
     * Called on screen-on: starts GetDataService unless the news was already shown today, as the
     * dd/MM/yyyy date that WeatherNewsHelper.markShownToday stores says.
     */
    public static void onScreenOn(Context context) {
        // This must be the same format markShownToday writes. Any other text never equals the
        // stored date, and the news would start on every screen-on.
        String today = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        if (WeatherNewsHelper.isEnabled(context)
                && !today.equals(SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", ""))) {
            context.startService(new Intent(context, GetDataService.class));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registration made in onCreate.
        WeatherNewsHelper.unregisterScreenReceiver(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
