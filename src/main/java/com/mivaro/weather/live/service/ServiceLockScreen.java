package com.mivaro.weather.live.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.mivaro.weather.live.receiver.LockScreenReceiver;

/**
 * Runs while the lock-screen setting is on. SCREEN_ON reaches only receivers registered at
 * runtime, so this service holds the LockScreenReceiver that opens the LockScreen overlay.
 */
public class ServiceLockScreen extends Service {

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        lockScreenReceiver = new LockScreenReceiver();
        // This is the single registration. onDestroy removes it.
        registerReceiver(lockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service recreated after being killed runs onCreate again and so registers the receiver
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with onCreate. Unregistering the same receiver twice throws
        // IllegalArgumentException.
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
