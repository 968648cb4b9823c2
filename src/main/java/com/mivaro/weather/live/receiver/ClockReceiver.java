/*
 * Forwards every broadcast it receives to WeatherFormatter.handleClockTick with the receiving
 * context, and does no filtering of its own.
 */
package com.mivaro.weather.live.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivaro.weather.live.helpers.WeatherFormatter;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WeatherFormatter.handleClockTick(context);
    }
}
