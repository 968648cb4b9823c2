package com.mivaro.weather.live.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen state broadcasts; a screen-on may show the daily weather news.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
      ScreenService.onScreenOn(context);
    }
  }
}
