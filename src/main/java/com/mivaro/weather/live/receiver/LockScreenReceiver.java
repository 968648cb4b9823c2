package com.mivaro.weather.live.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mivaro.weather.live.helpers.PermissionHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.database.PreferenceHelper;
import com.mivaro.weather.live.service.LockScreen;
import com.mivaro.weather.live.service.ServiceLockScreen;
import com.utility.DebugLog;

/**
 * Stops LockScreen on every broadcast and restarts it only when the screen came on or the device
 * booted, there is a network connection, no call is ringing or active, and saved addresses exist.
 * A boot also starts ServiceLockScreen again.
 */
public class LockScreenReceiver extends BroadcastReceiver {

	/**
	 * The flags are instance fields, and they change only when phone-state permission is granted.
	 * Without that permission both stay false and never block the start.
	 */
	public volatile boolean isRinging = false;
	public volatile boolean isOffHook = false;

	@Override
	public void onReceive(Context context, Intent receivedIntent) {

		/* check user LockScreen service preference state */
		if(!PreferenceHelper.isLockScreenEnable(context)) {
			// With the preference off, the lock screen is torn down and no call state is read.
			WeatherFormatter.disableLockScreen(context);
			return;
		}else{
			/* user was enable lock screen service */
			String action = receivedIntent.getAction();
			// After a boot nothing else starts the service that hears the later SCREEN_ONs.
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) context.startService(new Intent(context, ServiceLockScreen.class));

			if(PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
				// manage incoming phone calls during locked screen
				TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Other call-state values leave both flags unchanged.
				switch (telephony.getCallState()) {
					case TelephonyManager.CALL_STATE_RINGING: {
						DebugLog.loge("CALL_STATE_RINGING");
						isRinging = true;
					}
					break;
					case TelephonyManager.CALL_STATE_OFFHOOK: {
						DebugLog.loge("CALL_STATE_OFFHOOK");
						isRinging = false;
						isOffHook = true;
					}
					break;
					case TelephonyManager.CALL_STATE_IDLE: {
						DebugLog.loge("CALL_STATE_IDLE");
						isRinging = false;
						isOffHook = false;
					}
					break;
				}
			}


			Intent lockScreenIntent = new Intent(context, LockScreen.class);

			// The service is stopped first, so the start below always gives a fresh instance.
			context.stopService(lockScreenIntent);

			// The action is dereferenced here, so a broadcast with a null action would throw.
			boolean startService= WeatherFormatter.isNetworkConnected(
					context) &&
					(action.equals(Intent.ACTION_SCREEN_ON)||action.equals(Intent.ACTION_BOOT_COMPLETED)) &&
					!isOffHook && !isRinging && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN",context);

			if (startService) {
				try {
					// Without a saved address there is no location to show, so the service is left
					// stopped.
					if (!ApplicationModules.getAddressList(context).isEmpty()) {
						context.startService(lockScreenIntent);
					}
				} catch (Exception e) {
					DebugLog.loge(e);
				}
			} else {
				WeatherFormatter.disableLockScreen(context);
			}
		}
	}

}
