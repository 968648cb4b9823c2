/*
 * Shows the daily weather news dialog from a background service. On creation it takes the first
 * saved address and uses its cached weather if that is younger than 15 minutes; otherwise it
 * requests fresh weather. Both paths end in onSuccess, which saves the parsed result and shows
 * WeatherNewsDialog. A banner ad loads alongside, with up to two retries on other ad unit ids, and
 * the resulting view is handed to whichever dialog exists. The service is both the dialog's
 * dismiss listener and the fetcher's callback, and it stops itself on dismissal, on fetch failure
 * or on an error while preparing data.
 */
package com.mivaro.weather.live.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.android.gms.ads.AdView;
import com.mivaro.weather.live.FeatureFlags;
import com.mivaro.weather.live.R;
import com.mivaro.weather.live.database.ApplicationModules;
import com.mivaro.weather.live.helpers.AdHelper;
import com.mivaro.weather.live.helpers.WeatherFormatter;
import com.mivaro.weather.live.models.Location.Address;
import com.mivaro.weather.live.models.weather.WeatherEntity;
import com.mivaro.weather.live.request.RequestType;
import com.mivaro.weather.live.request.WeatherCallback;
import com.mivaro.weather.live.request.WeatherFetcher;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Daily weather news service
 */

public class GetDataService extends Service implements DialogInterface.OnDismissListener, WeatherCallback {

    /**
     * Set to the service itself at the start of onCreate; onSuccess returns early while it is
     * null.
     */
    private Context context;

    /**
     * First entry of the saved address list; its "lat,lng" string is the key for reading and
     * saving cached weather.
     */
    private Address currentAddress;

    private WeatherEntity cachedWeather;

    /**
     * Created only when the cache entry is missing or stale.
     */
    private WeatherFetcher weatherFetcher;

    /**
     * Failed ad loads in the current chain: 0 means the retry_0 id is in use, 1 retry_1, 2
     * retry_2; reset to 0 when a banner loads or after the third failure.
     */
    private int adRetryCount = 0;

    /**
     * Non-null only while a dialog exists; cleared in onDismiss.
     */
    private WeatherNewsDialog newsDialog;

    /**
     * Replaced on every loadAds call, so the listener and showAd work on the latest banner.
     */
    private AdView adView;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // Without a saved address there is nothing to show, so the service ends at once.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }

        try {
            currentAddress = addressList.get(0);
            // Cache key built from the coordinates, e.g. lat 21.02 and lng 105.85 give
            // "21.02,105.85".
            String address = currentAddress.getGeometry().getLocation().getLat() + "," + currentAddress.getGeometry().getLocation().getLng();
            cachedWeather = ApplicationModules.getInstants().getWeatherData(context, address);
            // The cache counts as stale when older than 60000 × 15 = 900000 ms; an entry updated
            // 16 minutes ago triggers a network request.
            if (cachedWeather == null || System.currentTimeMillis() - cachedWeather.getUpdatedTime() > 60000 * 15) {  // 15 mins
                weatherFetcher = new WeatherFetcher(RequestType.WEATHER_REQUEST, this);
                weatherFetcher.requestWeather(currentAddress.getGeometry().getLocation().getLat(),
                        currentAddress.getGeometry().getLocation().getLng(),
                        0L);
            } else {
                // Fresh cached data is serialised back to JSON so it takes the same parse, save
                // and show path in onSuccess as a network response.
                String weatherContent = new com.google.gson.Gson().toJson(cachedWeather);
                onSuccess(RequestType.WEATHER_REQUEST, weatherContent, "");
            }
        } catch (Exception e) {
            // A failure reading the address geometry or the cache ends the service before any ad
            // is requested.
            ThrowableExtension.printStackTrace(e);
            stopSelf();
            return;
        }

        // The ad load starts independently of the weather path; a dialog already shown by the
        // cached branch gets the ad view in loadAds.
        loadAds(getString(R.string.banner_medium_ad_weather_news_retry_0));
    }

    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        // Keeps a single dialog: a later success while the card is on screen does nothing.
        if (newsDialog != null && newsDialog.isShowing()) return;
        newsDialog = new WeatherNewsDialog();
        newsDialog.show(context, this);
        // adView can still be null here (ads off, offline, or not yet created); showAd ignores
        // null.
        newsDialog.showAd(adView);
    }

    /**
     * Show ads
     */
    private void loadAds(String adsId) {
        // With ads disabled or no network no banner is created, so the dialog's background is
        // never extended for an ad.
        if (!FeatureFlags.adsEnabled) {
            return;
        }

        if (!UtilsLib.isNetworkConnect(context)) {
            return;
        }

        adView = AdHelper.createLargeBannerAd(context, adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (adView != null) adView.setVisibility(View.GONE);
                DebugLog.loge("\n---\nadsId: " + adsId + "\n" + "retryadsnews: " + adRetryCount + "\n---");
                // First failure (count 0) detaches the view, sets count 1 and loads retry_1;
                // second failure loads retry_2; third failure finds count 2 and only resets it,
                // ending the chain.
                if (adRetryCount < 2) {
                    // The failed view is removed from the dialog's ad container so the next banner
                    // can be attached there.
                    if (adView != null && adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    adRetryCount++;
                    if (adRetryCount == 1) {
                        loadAds(getString(R.string.banner_medium_ad_weather_news_retry_1));
                    } else if (adRetryCount == 2) {
                        loadAds(getString(R.string.banner_medium_ad_weather_news_retry_2));
                    }
                } else {
                    adRetryCount = 0;
                }

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A successful load resets the chain, so a later failure starts again from
                // retry_1.
                adRetryCount = 0;
                if (adView != null) adView.setVisibility(View.VISIBLE);
            }
        });
        // A dialog already showing, from cached weather or before a retry, gets the new ad view.
        if (newsDialog != null) newsDialog.showAd(adView);

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (newsDialog != null) {
            // Unbinds the dialog's views before dropping it; the service then stops, as it exists
            // only for this one dialog.
            newsDialog.release();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onSuccess(RequestType requestType, String originalResponse, String content) {

        if (context == null) {
            return;
        }

        switch (requestType) {
            case WEATHER_REQUEST:
                // Empty responses are ignored.
                if (originalResponse == null || originalResponse.isEmpty()) {
                    return;
                }

                try {
                    // The parsed entity is stamped with the address text and the current time
                    // before saving, so a new start within 15 minutes reads it from cache.
                    WeatherEntity weatherEntity = WeatherFormatter.parseWeatherEntity(originalResponse);

                    // Save to cache
                    if (weatherEntity != null) {
                        weatherEntity.setAddressFormatted(currentAddress.getFormatted_address());
                        weatherEntity.setUpdatedTime(System.currentTimeMillis());

                        if (currentAddress != null) {
                            String mapKey = currentAddress.getGeometry().getLocation().getLat()
                                    + "," + currentAddress.getGeometry().getLocation().getLng();
                            ApplicationModules.getInstants().saveWeatherData(context, mapKey, weatherEntity);
                        }

                        new Thread(() -> WeatherFormatter.notifyWeatherUpdated(context)).run();

                    }
                    // Runs even when parsing returned null, because the dialog reads its weather
                    // from the cache itself.
                    showWeatherNews();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    stopSelf();
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure(RequestType requestType, int failureCode, String failureReason) {
        // Any failed request ends the service without showing a dialog.
        stopSelf();
    }

}
