// Stand-in for the Google Mobile Ads SDK (an ads service, not served): loading makes the ad
// loaded at once; showing a loaded ad opens and closes it, telling the listener, and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    String adUnitId;
    /** The loaded ad's request; null while none is loaded. */
    AdRequest request;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        request = adRequest;
        if (listener != null) {
            // This fires at once, inside loadAd; the SDK calls onAdLoaded later, after a network
            // fetch.
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return request != null;
    }

    public void show() {
        if (request == null) {
            return;
        }
        request = null;
        if (listener != null) {
            listener.onAdOpened();
            // The SDK calls onAdClosed only when the user dismisses the shown ad.
            listener.onAdClosed();
        }
    }
}
