package com.mivaro.weather.live.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivaro.weather.live.R;

/**
 * Play Store pages and sharing. Each intent gets FLAG_ACTIVITY_NEW_TASK, since the lock screen
 * service calls these too.
 */
public class StoreHelper {
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    private static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app that can open the URL, startActivity throws ActivityNotFoundException.
        context.startActivity(intent);
    }

    /** The app's store page, where the user rates it. */
    public static void openPlayStore(Context context) {
        open(context, STORE_PAGE + context.getPackageName());
    }

    public static void openMoreApps(Context context) {
        open(context, "https://play.google.com/store/apps/developer?id=Mivaro");
    }

    /** The store page of the paid version. */
    public static void openFullVersion(Context context) {
        // For example, "com.mivaro.weather.live" opens the page of "com.mivaro.weather.live.pro".
        open(context, STORE_PAGE + context.getPackageName() + ".pro");
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_PAGE + context.getPackageName());
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        // The flag goes on the chooser, since that is the intent actually started.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
