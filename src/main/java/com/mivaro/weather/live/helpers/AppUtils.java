/*
 * Reports whether another package is on the device: a successful PackageManager info lookup means
 * yes, and NameNotFoundException means no.
 */
package com.mivaro.weather.live.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-level checks.
 */
public class AppUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
