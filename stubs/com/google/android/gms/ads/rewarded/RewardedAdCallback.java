package com.google.android.gms.ads.rewarded;

/** Stand-in for the ads SDK (not the real library): loading succeeds, showing a rewarded ad earns its reward, an interstitial closes. */
public abstract class RewardedAdCallback {
    /**
     * Lacks the SDK's opened, closed and failed-to-show callbacks.
     */
    public abstract void onUserEarnedReward(RewardItem reward);
}
