package com.android.billingclient.api;

/** Stand-in for the store billing library (not the real one), with the members the app calls. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
