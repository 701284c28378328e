package com.google.android.gms.ads;

/** Stand-in for the ads SDK (not the real library): loading succeeds, showing a rewarded ad earns its reward, an interstitial closes. */
public class LoadAdError {
}
