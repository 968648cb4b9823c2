/*
 * Creates AdMob banners and interstitials with the given unit id and listener, each already sent
 * its first load request, and moves banner views into layouts.
 */
package com.mivaro.weather.live.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mivaro.weather.live.R;

/**
 * Builds the ads and starts loading them; the listener hears how the load went.
 */
public class AdHelper {

    /**
     * The load starts before the view is returned or attached, so the listener can hear about it
     * before the caller places the view.
     */
    private static AdView createAdView(Context context, String adUnitId, AdSize size, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static AdView createBannerAd(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView createLargeBannerAd(Context context, String adUnitId, AdListener listener) {
        // MEDIUM_RECTANGLE is the 300x250 size, used here as the large banner.
        return createAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    public static AdView createDefaultBannerAd(Context context, AdListener listener) {
        // Uses the main banner unit id from the string resources.
        return createBannerAd(context, context.getString(R.string.banner_id_main), listener);
    }

    public static InterstitialAd createInterstitialAd(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        // Loading starts here, so the ad can be shown only after the listener hears that it
        // loaded.
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /** Moves the ad into the container, taking it off its old parent first; null does nothing. */
    public static void attachAdView(ViewGroup container, View adView) {
        if (container == null || adView == null) return;
        // A view may have only one parent, and addView would throw if the old parent still held
        // it.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }
}
