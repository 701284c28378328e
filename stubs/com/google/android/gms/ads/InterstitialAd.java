package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ads SDK (not the real library): loading succeeds, showing a rewarded ad earns its reward, an interstitial closes. */
public class InterstitialAd {
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Always succeeds at once; the SDK loads asynchronously and may fail.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        listener.onAdLoaded();
    }

    /** The ad is shown and closed at once. */
    public void show() {
        loaded = false;
        listener.onAdClosed();
    }
}
