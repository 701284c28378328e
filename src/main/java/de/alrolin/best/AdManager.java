/*
 * Keeps one rewarded ad and one interstitial ad in static fields that every method here shares.
 * showRewardedAd shows the stored rewarded ad when it is loaded, and otherwise falls back to
 * loadAndShowRewardedAd, which loads under a progress dialog and shows the ad on success.
 * preloadRewardedAd fills the same field ahead of time. maybeShowInterstitialAd checks stored
 * times and two flags before it calls loadInterstitialAd, which loads on one call and shows on a
 * later call once the ad is ready.
 */
package de.alrolin.best;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdManager {
    /**
     * The load finishes asynchronously, so the dialog is dismissed in both callbacks. A failed
     * load leaves rewardedAd set, and the next call loads that same object again.
     */
    static void loadAndShowRewardedAd(final Activity activity, final RewardedAdCallback callback) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading ads...");
        progressDialog.show();
        // One RewardedAd is kept in a static field, shared with preloadRewardedAd and
        // showRewardedAd, until it is shown: a shown ad loads no other, so the next call makes one.
        if (rewardedAd == null) {
            rewardedAd = new RewardedAd(activity,
                    "ca-app-pub-3940256099942544/5224354917");
        }
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                progressDialog.dismiss();
                if (rewardedAd.isLoaded()) {
                    rewardedAd.show(activity, callback);
                    rewardedAd = null;
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
                progressDialog.dismiss();
                de.blinkt.openvpn.p.c(activity, "Load ad failed!");
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }
    public static RewardedAd rewardedAd;
    /**
     * Starts a load only when the stored ad is not yet loaded. The success callback does nothing,
     * so the ad waits in rewardedAd until showRewardedAd uses it.
     */
    public static void preloadRewardedAd(final Activity activity) {
        if (rewardedAd == null) {
            rewardedAd = new RewardedAd(activity, "ca-app-pub-3940256099942544/5224354917");
        }
        if (!rewardedAd.isLoaded()){
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError adError) {
                    de.blinkt.openvpn.p.c(activity, "Load ad failed!");
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }
    }
    /**
     * The first call only stores a start time: one minute ahead when p.debug is set, else one hour
     * ahead (1*60*60*1000 = 3,600,000 ms). Once that time has passed and the two flags allow it,
     * later calls may load or show an interstitial.
     */
    public static void maybeShowInterstitialAd(Activity activity) {
        Context ctx = activity.getApplicationContext();
        long timeEnabled = de.blinkt.openvpn.l.c(ctx, de.blinkt.openvpn.n.INTERSTITIAL_START_KEY);
        if (timeEnabled == 0) {
            if (de.blinkt.openvpn.p.debug) {
                de.blinkt.openvpn.l.a(ctx, de.blinkt.openvpn.n.INTERSTITIAL_START_KEY,
                    System.currentTimeMillis() + (1 * 1 * 60 * 1000));
            } else {
                de.blinkt.openvpn.l.a(ctx, de.blinkt.openvpn.n.INTERSTITIAL_START_KEY,
                    System.currentTimeMillis() + (1 * 60 * 60 * 1000));
            }
        } else if (timeEnabled > 0 && timeEnabled < System.currentTimeMillis()
                && !de.blinkt.openvpn.l.a(ctx, de.blinkt.openvpn.n.F)
                && de.blinkt.openvpn.l.a(ctx, "is_show")) {
            long nextLoad = de.blinkt.openvpn.l.c(ctx, de.blinkt.openvpn.n.INTERSTITIAL_NEXT_KEY);
            // A nextLoad of 0 or in the past lets the call through. loadInterstitialAd passes now
            // + 60,000 ms for INTERSTITIAL_NEXT_KEY just before each show, so calls made during
            // that minute are skipped.
            if (nextLoad == 0 || nextLoad < System.currentTimeMillis()) {
                loadInterstitialAd(activity);
            }
        }
    }
    /**
     * The caller's callback reaches the ad in both branches, unless the fallback load fails.
     */
    public static void showRewardedAd(Activity activity, final RewardedAdCallback callback) {
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            rewardedAd.show(activity, callback);
            rewardedAd = null;
        } else {
            loadAndShowRewardedAd(activity, callback);
        }
    }
    public static InterstitialAd interstitialAd;
    public static void loadInterstitialAd(final Activity activity) {
        // The ad and its listener are built once, and the listener keeps the activity from this
        // first call for every later reload.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Reloading on close readies the next interstitial, so a later call can show
                    // it at once.
                    loadInterstitialAd(activity);
                }
            });
        }
        // When the ad is not loaded, this call only starts a load. Showing happens on a later call
        // once the ad is ready.
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            de.blinkt.openvpn.l.a(activity.getApplicationContext(), de.blinkt.openvpn.n.INTERSTITIAL_NEXT_KEY,
                    System.currentTimeMillis() + (1 * 1 * 60 * 1000));
            interstitialAd.show();
        }
    }
}
