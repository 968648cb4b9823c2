package com.mivaro.weather.live.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen state broadcasts; onReceive currently does nothing.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
