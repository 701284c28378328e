package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/** Stand-in for the ads SDK (not the real library): loading succeeds, showing a rewarded ad earns its reward, an interstitial closes. */
public class RewardedAd {
    private boolean loaded;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A shown ad is used up: it loads no other. */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        if (shown) {
            callback.onRewardedAdFailedToLoad(new LoadAdError());
            return;
        }
        loaded = true;
        callback.onRewardedAdLoaded();
    }

    /** The ad plays to its end: the viewer earns the reward, and the ad is used up. */
    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        shown = true;
        // Rewards at once; the SDK also reports the ad opening and closing.
        callback.onUserEarnedReward(new RewardItem() {
        });
    }
}
