// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (an ad service these
// machines lack), written from the app's callers: the callbacks of a banner or interstitial load.
// The stand-in only ever calls onAdFailedToLoad (no fill).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
