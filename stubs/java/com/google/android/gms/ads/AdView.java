// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (an ad service these machines
// lack), written from the app's callers: a banner view that the app places in its layouts. Every
// load answers "no fill" through the listener on the main thread, so it never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Real view throws here without size and unit ID.
        AdRequest.answerNoFill(adListener);
    }
}
