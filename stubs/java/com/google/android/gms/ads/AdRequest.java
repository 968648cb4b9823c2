// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (an ad service these machines
// lack), written from the app's ad loading: an empty request built with AdRequest.Builder. Every
// load of it answers ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Answers a load with "no fill" through the listener, later on the main thread. */
    static void answerNoFill(AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
        }
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
